package rs.lib.transition;

import rs.lib.gl.control.Control;

/**
 * Moves and resizes a control's skin between a start and an end rectangle for a progress from 0
 * to 1.
 */
public class SkinRectangleTransition {
	private final Control mySkin;
	private final float[] myStart = new float[4];
	private final float[] myEnd = new float[4];

	public SkinRectangleTransition(Control skin) {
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
		mySkin.setX(myStart[0] + (myEnd[0] - myStart[0]) * p);
		mySkin.setY(myStart[1] + (myEnd[1] - myStart[1]) * p);
		mySkin.setSize(myStart[2] + (myEnd[2] - myStart[2]) * p, myStart[3] + (myEnd[3] - myStart[3]) * p);
	}
}
