/*
 * Holds one sky position as plain mutable fields that the sun and moon computations fill in place;
 * set copies both angles from another point, so the two stay separate objects.
 */
package rs.lib.astro;

/**
 * Position of a body in the sky of a place: azimuth in degrees from north through east (0..360),
 * elevation in degrees above the horizon (negative below it).
 */
public class AstroPoint {
	public double azimuth;
	public double elevation;

	public AstroPoint() {
	}

	public AstroPoint(double azimuth, double elevation) {
		this.azimuth = azimuth;
		this.elevation = elevation;
	}

	public void set(AstroPoint p) {
		azimuth = p.azimuth;
		elevation = p.elevation;
	}

	@Override
	public String toString() {
		return "azimuth=" + azimuth + ", elevation=" + elevation;
	}
}
