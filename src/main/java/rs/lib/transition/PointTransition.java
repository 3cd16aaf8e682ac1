/*
 * Writes the target's x and y through two PropertyAccess handles. Each is a linear blend of its
 * start and end, which stay 0 until set.
 */
package rs.lib.transition;

import rs.lib.tween.PropertyAccess;

/**
 * Moves an object (anything with x and y setters) between a start and an end point for a
 * progress from 0 to 1.
 */
public class PointTransition {
	private final PropertyAccess myX;
	private final PropertyAccess myY;
	private float myStartX, myStartY, myEndX, myEndY;

	public PointTransition(Object target) {
		myX = new PropertyAccess(target, "x");
		myY = new PropertyAccess(target, "y");
	}

	public void setStart(float x, float y) {
		myStartX = x;
		myStartY = y;
	}

	public void setEnd(float x, float y) {
		myEndX = x;
		myEndY = y;
	}

	public void setProgress(float progress) {
		// With start (0, 0) and end (100, 50), progress 0.5 gives (50, 25). Progress is not
		// clamped, so values outside 0 to 1 go past the points.
		myX.set(myStartX + (myEndX - myStartX) * progress);
		myY.set(myStartY + (myEndY - myStartY) * progress);
	}
}
