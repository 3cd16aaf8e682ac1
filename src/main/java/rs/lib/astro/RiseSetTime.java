/*
 * Does all the work in the constructor, so the getters only convert the stored GMT times.
 * elevation compares the body's height with the type's threshold, compute scans the day in 144
 * steps and stops once both crossings are found, and refine narrows each crossing to about a
 * second.
 */
package rs.lib.astro;

import rs.lib.geo.GeoPoint;

/**
 * Rise and set of the sun or the moon during the 24 hours that start at the given date (GMT ms),
 * found by sampling the elevation every 10 minutes and refining each crossing by bisection.
 * Times are given as local times (GMT plus the time zone), 0 when the body does not rise or set
 * that day (polar day or night, or a moon that stays up or down).
 */
public class RiseSetTime {
	private static final long HOUR_MS = 60 * 60 * 1000;
	private static final long STEP_MS = 10 * 60 * 1000;

	private final GeoPoint myPosition;
	private final long myStart;
	private final float myTimeZone;
	private final RiseSetType myType;
	private long myRiseGmt;
	private long mySetGmt;

	public RiseSetTime(GeoPoint position, long date, float timeZone, RiseSetType type) {
		myPosition = position;
		myStart = date;
		// A NaN time zone is read as GMT.
		myTimeZone = Float.isNaN(timeZone) ? 0 : timeZone;
		myType = type;
		compute();
	}

	private double elevation(long gmt, AstroPoint p) {
		if (myType == RiseSetType.MOON_RISE_SET) SunMoonStateComputer.computeMoon(gmt, myPosition, p);
		else SunMoonStateComputer.computeSun(gmt, myPosition, p);
		// Positive above the type's threshold, so a change of sign marks a crossing.
		return p.elevation - myType.elevation;
	}

	private void compute() {
		AstroPoint p = new AstroPoint();
		long t0 = myStart;
		double e0 = elevation(t0, p);
		long end = myStart + 24 * HOUR_MS;
		// Only the first rise and the first set of the day are kept.
		while (t0 < end && (myRiseGmt == 0 || mySetGmt == 0)) {
			long t1 = Math.min(t0 + STEP_MS, end);
			double e1 = elevation(t1, p);
			// A rise is a step from below the threshold to at or above it; a set is the reverse.
			if (e0 < 0 && e1 >= 0 && myRiseGmt == 0) myRiseGmt = refine(t0, t1, true, p);
			else if (e0 >= 0 && e1 < 0 && mySetGmt == 0) mySetGmt = refine(t0, t1, false, p);
			t0 = t1;
			e0 = e1;
		}
	}

	private long refine(long a, long b, boolean rising, AstroPoint p) {
		// Bisection keeps a on the side before the crossing and b on the side after it; a
		// 10-minute step needs 10 halvings to get under 1000 ms.
		while (b - a > 1000) {
			long m = (a + b) / 2;
			boolean above = elevation(m, p) >= 0;
			if (above == rising) b = m;
			else a = m;
		}
		return (a + b) / 2;
	}

	private long toLocal(long gmt) {
		if (gmt == 0) return 0;
		// Example: a time zone of 5.5 adds 5.5 * 3,600,000 = 19,800,000 ms.
		return gmt + (long) (myTimeZone * HOUR_MS);
	}

	/**
	 * Local time of the rise, 0 if there is none.
	 */
	public long getSunrise() {
		return toLocal(myRiseGmt);
	}

	/**
	 * Local time of the set, 0 if there is none.
	 */
	public long getSunset() {
		return toLocal(mySetGmt);
	}

	/**
	 * Local hour of the rise within its day (6.5 for 06:30), NaN if there is none.
	 */
	public double getRiseHour() {
		return hourOf(getSunrise());
	}

	public double getSetHour() {
		return hourOf(getSunset());
	}

	private static double hourOf(long local) {
		if (local == 0) return Double.NaN;
		long day = 24 * HOUR_MS;
		// The double modulo keeps times before the epoch inside the day: -1 hour gives 23.0.
		long inDay = ((local % day) + day) % day;
		return inDay / (double) HOUR_MS;
	}

	public RiseSetType getType() {
		return myType;
	}

	@Override
	public String toString() {
		return "type=" + myType + "\nrise=" + (myRiseGmt == 0 ? "none" : getRiseHour() + "h")
			+ "\nset=" + (mySetGmt == 0 ? "none" : getSetHour() + "h");
	}
}
