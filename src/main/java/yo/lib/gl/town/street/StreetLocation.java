/*
 * A mutable point used for placing actors and as a route step. NaN coordinates and the zero
 * direction and anchor mean not fixed.
 */
package yo.lib.gl.town.street;

/**
 * A place in the town: a point (x, y, z; NaN where not fixed) on a road or a car lane, with the
 * direction an actor faces there (0: unchanged) and the anchor (1: the left end, 2: the right end
 * of its street, 0: none).
 */
public class StreetLocation {
	public String id;
	/**
	 * NaN until set; MenController's seat location never sets y.
	 */
	public float x = Float.NaN;
	public float y = Float.NaN;
	public float z = Float.NaN;
	public Road road;
	public StreetLane lane;
	public int direction = 0;
	public int anchor = 0;
	/**
	 * Something there keeps men from growing big.
	 */
	public boolean bigThreat = false;

	@Override
	public String toString() {
		return "id=" + id + ", x=" + x + ", z=" + z + ", direction=" + direction + ", anchor=" + anchor;
	}
}
