package rs.lib.gl.display;

import rs.lib.AppLog;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * Defines target to add child to, optionally at the index of a certain existing anchor child
 */
public class TargetAndAnchor {
	public DisplayObjectContainer target;
	public DisplayObject anchor;
	
	public TargetAndAnchor() {
		this(null, null);
	}
	
	public TargetAndAnchor(DisplayObjectContainer target, DisplayObject anchor) {
		this.target = target;
		this.anchor = anchor;
	}

	/**
	 * Inserts the child at the anchor's index, which places it below the anchor. It falls back to
	 * appending when there is no anchor or the anchor is not a child of the target.
	 */
	public void addToTarget(DisplayObject child) {
		if (target == null) {
			AppLog.logSevere("TargetAndAnchor.add(), target missing");
			return;
		}
		
		int index = -1;
		if (anchor != null) {
			index = target.getChildren().indexOf(anchor);
		}
		if (index == -1) {
			target.addChild(child);
		}
		else {
			target.addChildAt(child, index);
		}
	}
}
