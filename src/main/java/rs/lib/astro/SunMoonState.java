/*
 * Carries one moment's sun and moon result between the computer and its readers. The two point
 * objects are final and filled in place, never replaced; set copies values rather than sharing
 * points, leaving both states independent.
 */
package rs.lib.astro;

/**
 * Sun and moon state for a place and time, filled by {@link SunMoonStateComputer}.
 */
public class SunMoonState {
	public final AstroPoint sunPosition = new AstroPoint();
	public final AstroPoint moon = new AstroPoint();
	/**
	 * Illuminated fraction of the moon, 0..1.
	 */
	public double phase;
	public boolean isMoonGrowing;
	/**
	 * Angle of the moon's bright limb in degrees, measured from the zenith of the place.
	 */
	public double moonAngle;

	public void set(SunMoonState s) {
		sunPosition.set(s.sunPosition);
		moon.set(s.moon);
		phase = s.phase;
		isMoonGrowing = s.isMoonGrowing;
		moonAngle = s.moonAngle;
	}

	@Override
	public String toString() {
		return "sun: " + sunPosition + "\nmoon: " + moon + "\nphase=" + phase + ", growing=" + isMoonGrowing + ", moonAngle=" + moonAngle;
	}
}
