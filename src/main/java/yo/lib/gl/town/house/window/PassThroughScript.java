/*
 * Slides a clip horizontally across the left/right span at a constant speed, starting and stopping
 * half the getWidth2 value beyond each edge, then finishes. A positive speed moves from myX1 to
 * myX2 and a negative one the other way. doStart places the clip and adds it to the container, and
 * doTick advances and clamps it. doFinish removes the clip unless the container is disposed.
 */
package yo.lib.gl.town.house.window;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.script.Script;

public class PassThroughScript extends Script {
	private DisplayObject myMc;
	public float left = 0f;
	public float right = 100f;
	public float speed = 1;
	private float myX1 = 0f;
	private float myX2 = 0f;
	private float myX = 0f;
	private DisplayObjectContainer myParent;

	public PassThroughScript(DisplayObjectContainer parent) {
		myParent = parent;
	}
	
	protected void doStart() {
		myX1 = left - DisplayUtil.INSTANCE.getWidth2(myMc) / 2;
		myX2 = right + DisplayUtil.INSTANCE.getWidth2(myMc) / 2;
		
		// The start edge follows the sign of speed, so the clip always travels toward the opposite
		// bound.
		myX = speed > 0 ? myX1 : myX2;

		myMc.setX(myX);
		
		myParent.addChild(myMc);
	}

	protected void doFinish() {
		if (myParent.isDisposed()) return;
		
		myParent.removeChild(myMc);
	}

	protected void doPlay(boolean value) {
		super.doPlay(value);
	}

	protected void doTick(float delta) {
		float x = myX;
		// dX = speed * delta / 1000. For example, speed 50 and delta 20 move the clip by 1.
		float dX = speed * delta / 1000;
		x += dX;
		boolean done = false;
		
		if (dX > 0) {
			// Overshoot is clamped to the end bound, and the script finishes on that same tick.
			if (x > myX2) {
				x = myX2;
				done = true;
			}
		} else {
			if (x < myX1) {
				x = myX1;
				done = true;
			}
		}
		
		myX = x;
		
		myMc.setX(x);

		if (done) {
			finish();
		}
	}
	
	public void setMc(DisplayObject mc) {
		myMc = mc;
	}
	
	public DisplayObject getMc() {
		return myMc;
	}
}
