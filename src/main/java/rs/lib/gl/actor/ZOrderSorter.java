/*
 * Reorders a container's children by pseudoZ so that larger values come earlier. Actor world z is
 * not consulted.
 */
package rs.lib.gl.actor;

import rs.lib.AppLog;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

public class ZOrderSorter {

	/**
	 * A selection pass: for each child with a non-NaN pseudoZ, the largest strictly greater value
	 * among it and the children after it is moved into its position. NaN children are never
	 * chosen.
	 */
	public static void sortChildrenByZ(DisplayObjectContainer container) {
		 int childCount = container.getChildren().size();
		 
		 for (int i = 0; i < childCount; i++) {
			 DisplayObject child = container.getChildAt(i);
			 float childZ = child.pseudoZ;
			 if (Float.isNaN(childZ)) continue;
			 
			 DisplayObject max = null;
			 float maxZ = childZ;
			 for (int j = i; j < childCount; j++) {
				 DisplayObject child2 = container.getChildAt(j);
				 float child2Z = child2.pseudoZ;
				 if (child2Z > maxZ) {
					 maxZ = child2Z;
					 max = child2;
				 }
			 }
			 
			 if (max != null) {
				 if (max == child) AppLog.logSevere("unexpected");
				 container.addChildAt(max, container.getChildren().indexOf(child));
			 }
		 }
		
	}

}
