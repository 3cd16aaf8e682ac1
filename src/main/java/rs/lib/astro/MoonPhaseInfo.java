/*
 * Holds a moon phase result as plain fields, filled by SunMoonStateComputer.computeMoonPhase and
 * copied from there into a SunMoonState.
 */
package rs.lib.astro;

/**
 * Moon phase for a moment: phase is the illuminated fraction of the disc (0 new moon, 1 full
 * moon), isGrowing is true while the moon waxes.
 */
public class MoonPhaseInfo {
	public double phase;
	public boolean isGrowing;
	/**
	 * Angle in degrees of the bright limb's midpoint, from the zenith of the place.
	 */
	public double angle;

	@Override
	public String toString() {
		return "phase=" + phase + ", isGrowing=" + isGrowing + ", angle=" + angle;
	}
}
