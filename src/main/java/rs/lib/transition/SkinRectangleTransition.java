/*
 * Linearly blends a display container's position and size between two stored rectangles. setStart
 * and setEnd fill four-slot arrays, and each setProgress call writes the blended values to the
 * skin. Both ends should be set before the first setProgress, because unset slots stay 0.
 */
package rs.lib.transition;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.control.Control;
import rs.lib.gl.display.Box;

/**
 * Moves and resizes a skin (a box or a control) between a start and an end rectangle for a progress from 0
 * to 1.
 */
public class SkinRectangleTransition {
	private final DisplayObjectContainer mySkin;
	/**
	 * The slots hold x, y, width and height in that order, and myEnd uses the same layout.
	 */
	private final float[] myStart = new float[4];
	private final float[] myEnd = new float[4];

	public SkinRectangleTransition(DisplayObjectContainer skin) {
		mySkin = skin;
	}

	public void setStart(float x, float y, float width, float height) {
		myStart[0] = x;
		myStart[1] = y;
		myStart[2] = width;
		myStart[3] = height;
	}

	public void setEnd(float x, float y, float width, float height) {
		myEnd[0] = x;
		myEnd[1] = y;
		myEnd[2] = width;
		myEnd[3] = height;
	}

	public void setProgress(float p) {
		// Each value is start + (end - start) * p, and p is not clamped, so values outside 0..1
		// extrapolate. Example: start x 10, end x 30 and p 0.25 give 15.
		mySkin.setX(myStart[0] + (myEnd[0] - myStart[0]) * p);
		mySkin.setY(myStart[1] + (myEnd[1] - myStart[1]) * p);
		float w = myStart[2] + (myEnd[2] - myStart[2]) * p;
		float h = myStart[3] + (myEnd[3] - myStart[3]) * p;
		// Only Box and Control are resized; any other container type moves but keeps its size.
		if (mySkin instanceof Box) ((Box) mySkin).setSize(w, h);
		else if (mySkin instanceof Control) ((Control) mySkin).setSize(w, h);
	}
}
