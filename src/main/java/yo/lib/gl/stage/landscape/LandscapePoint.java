/*
 * A mutable point with a plain factory and a ground factory. The ground factory marks ground
 * height with NaN.
 */
package yo.lib.gl.stage.landscape;

/**
 * A point of a landscape in vector units: x across, y up (NaN: on the ground), z into the depth.
 */
public class LandscapePoint {
	public float x;
	public float y;
	public float z;

	public LandscapePoint(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static LandscapePoint xyz(float x, float y, float z) {
		return new LandscapePoint(x, y, z);
	}

	/**
	 * A point on the ground.
	 */
	public static LandscapePoint xz(float x, float z) {
		// Because NaN never equals itself, callers must test y with Float.isNaN, not ==.
		return new LandscapePoint(x, Float.NaN, z);
	}

	@Override
	public String toString() {
		return "x=" + x + ", y=" + y + ", z=" + z;
	}
}
