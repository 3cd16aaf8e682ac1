package rs.lib.gl.actor;

import rs.lib.AppLog;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

public class ZOrderSorter {

	/**
	 * Selection sort on pseudoZ, highest first; children with NaN pseudoZ keep their slot. Each
	 * pass moves the largest remaining Z in front of position i.
	 */
	public static void sortChildrenByZ(DisplayObjectContainer container) {
		 int partitionCount = container.getChildren().size();
		 
		 for (int i = 0; i < partitionCount; i++) {
			 DisplayObject child = container.getChildAt(i);
			 float childZ = child.pseudoZ;
			 if (Float.isNaN(childZ)) continue;
			 
			 DisplayObject min = null;
			 float minZ = childZ;
			 for (int j = i; j < partitionCount; j++) {
				 DisplayObject child2 = container.getChildAt(j);
				 float child2Z = child2.pseudoZ;
				 // Strict comparison leaves equal Z values in their current order.
				 if (child2Z > minZ) {
					 minZ = child2Z;
					 min = child2;
				 }
			 }
			 
			 if (min != null) {
				 if (min == child) AppLog.logSevere("unexpected");
				 container.addChildAt(min, container.getChildren().indexOf(child));
			 }
		 }
		
	}

}
