/*
 * Describes a horizontal strip of landscape by two x borders and one y, with flags for which edges
 * horses can enter from and an optional transform for uneven ground. getWidth, contains and clamp
 * all work only on the x borders.
 */
package yo.lib.gl.stage.landscape.parts.horse;

import rs.lib.gl.actor.LocationTransform;

/**
 * A strip of land where horses walk, in vector units: from leftBorder to rightBorder at height y,
 * entered from the left and/or the right edge.
 */
public class HorseWalkingArea {
	public boolean leftEntrance = false;
	public boolean rightEntrance = false;
	public float leftBorder = 0;
	public float rightBorder = 0;
	public float y = 0;
	/**
	 * Maps the horses' walk onto a sloping or curved ground; null: flat.
	 */
	public LocationTransform locationTransform;

	public float getWidth() {
		return rightBorder - leftBorder;
	}

	public boolean contains(float x) {
		return x >= leftBorder && x <= rightBorder;
	}

	/**
	 * The nearest x inside the area.
	 */
	public float clamp(float x) {
		// For example, with borders 100 and 300, clamp(50) gives 100, clamp(400) gives 300 and
		// clamp(180) gives 180.
		return Math.max(leftBorder, Math.min(rightBorder, x));
	}
}
