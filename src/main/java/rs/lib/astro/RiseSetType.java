/*
 * Each constant carries the elevation threshold that RiseSetTime subtracts from the computed
 * elevation, so a rise or set is where that difference changes sign.
 */
package rs.lib.astro;

/**
 * What a {@link RiseSetTime} looks for: the sun crossing the horizon, the sun crossing the depth
 * below the horizon where people switch lights on (civil twilight), or the moon crossing the
 * horizon.
 */
public enum RiseSetType {
	SUN_RISE_SET(-0.833),
	SUN_HUMAN_DARK(-6),
	MOON_RISE_SET(0.133);

	/**
	 * Elevation of the body's centre, in degrees, at the moment of rise or set.
	 */
	public final double elevation;

	RiseSetType(double elevation) {
		this.elevation = elevation;
	}
}
