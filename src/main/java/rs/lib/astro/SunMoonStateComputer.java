/*
 * Turns a GMT time into days from J2000, computes the body's ecliptic position for that day,
 * converts it to equatorial coordinates and then, with the place's sidereal time, to azimuth and
 * elevation in degrees. The instance methods all use the stored time, so setTime must come first;
 * the static methods take the time directly and write into the caller's object, which lets
 * RiseSetTime reuse one point across many samples.
 */
package rs.lib.astro;

import rs.lib.geo.GeoPoint;

/**
 * Sun and moon positions and the moon phase for a place at a moment (GMT milliseconds).
 * Low precision formulas (about a tenth of a degree for the sun, a degree for the moon) after
 * the usual astronomical almanac series: mean anomaly, equation of centre, ecliptic to equatorial
 * coordinates, local sidereal time, then horizontal coordinates.
 * <p>
 * The computer keeps the time that {@link #setTime(long)} set; it is not thread safe.
 */
public class SunMoonStateComputer {
	private static final double RAD = Math.PI / 180;
	private static final double DAY_MS = 24 * 60 * 60 * 1000;
	private static final double J1970 = 2440587.5;
	private static final double J2000 = 2451545;
	/** Obliquity of the earth's axis. */
	private static final double E = RAD * 23.4397;
	private static final double SUN_DISTANCE_KM = 149598000;

	private long myGmt;

	public void setTime(long gmt) {
		myGmt = gmt;
	}

	public long getTime() {
		return myGmt;
	}

	public AstroPoint getSunPosition(GeoPoint p) {
		return computeSun(myGmt, p, new AstroPoint());
	}

	public AstroPoint getMoonPosition(GeoPoint p) {
		return computeMoon(myGmt, p, new AstroPoint());
	}

	public MoonPhaseInfo getMoonPhaseInfo(GeoPoint p) {
		MoonPhaseInfo info = new MoonPhaseInfo();
		computeMoonPhase(myGmt, p, info);
		return info;
	}

	public SunMoonState computeSunMoonState(GeoPoint p) {
		return computeSunMoonState(p, new SunMoonState());
	}

	public SunMoonState computeSunMoonState(GeoPoint p, SunMoonState out) {
		computeSun(myGmt, p, out.sunPosition);
		computeMoon(myGmt, p, out.moon);
		// A temporary MoonPhaseInfo is made on each call and its fields copied into out.
		MoonPhaseInfo info = new MoonPhaseInfo();
		computeMoonPhase(myGmt, p, info);
		out.phase = info.phase;
		out.isMoonGrowing = info.isGrowing;
		out.moonAngle = info.angle;
		return out;
	}

	// ---- formulas ----

	static double toDays(long gmt) {
		// Example: gmt 0 gives 2440587.5 - 2451545 = -10957.5 days.
		return gmt / DAY_MS + J1970 - J2000;
	}

	private static double rightAscension(double l, double b) {
		// Converts ecliptic longitude l and latitude b to right ascension, using the obliquity E.
		return Math.atan2(Math.sin(l) * Math.cos(E) - Math.tan(b) * Math.sin(E), Math.cos(l));
	}

	private static double declination(double l, double b) {
		return Math.asin(Math.sin(b) * Math.cos(E) + Math.cos(b) * Math.sin(E) * Math.sin(l));
	}

	private static double siderealTime(double d, double lw) {
		// lw is the west longitude in radians, the negated longitude, so places east of Greenwich
		// get a later sidereal time.
		return RAD * (280.16 + 360.9856235 * d) - lw;
	}

	private static double azimuth(double h, double phi, double dec) {
		// Measured from south, which toAzimuthFromNorth turns round to north.
		return Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(phi) - Math.tan(dec) * Math.cos(phi));
	}

	private static double altitude(double h, double phi, double dec) {
		return Math.asin(Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(h));
	}

	/** Returns {declination, right ascension} of the sun, radians. */
	private static double[] sunCoords(double d) {
		double m = RAD * (357.5291 + 0.98560028 * d);
		double c = RAD * (1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m));
		double perihelion = RAD * 102.9372;
		// The sun's ecliptic longitude; its ecliptic latitude is taken as 0 below.
		double l = m + c + perihelion + Math.PI;
		return new double[] {declination(l, 0), rightAscension(l, 0)};
	}

	/** Returns {declination, right ascension, distance km} of the moon. */
	private static double[] moonCoords(double d) {
		double l = RAD * (218.316 + 13.176396 * d);
		double m = RAD * (134.963 + 13.064993 * d);
		double f = RAD * (93.272 + 13.229350 * d);
		double lon = l + RAD * 6.289 * Math.sin(m);
		double lat = RAD * 5.128 * Math.sin(f);
		// Distance in km, used by the phase computation together with SUN_DISTANCE_KM.
		double dist = 385001 - 20905 * Math.cos(m);
		return new double[] {declination(lon, lat), rightAscension(lon, lat), dist};
	}

	private static double toAzimuthFromNorth(double southAzimuth) {
		// Example: due south, 0 rad, becomes 180, and -PI / 2 becomes 90.
		double a = southAzimuth / RAD + 180;
		a %= 360;
		if (a < 0) a += 360;
		return a;
	}

	static AstroPoint computeSun(long gmt, GeoPoint p, AstroPoint out) {
		double lw = RAD * -p.getLongitude();
		double phi = RAD * p.getLatitude();
		double d = toDays(gmt);
		double[] c = sunCoords(d);
		double h = siderealTime(d, lw) - c[1];
		out.azimuth = toAzimuthFromNorth(azimuth(h, phi, c[0]));
		out.elevation = altitude(h, phi, c[0]) / RAD;
		return out;
	}

	static AstroPoint computeMoon(long gmt, GeoPoint p, AstroPoint out) {
		double lw = RAD * -p.getLongitude();
		double phi = RAD * p.getLatitude();
		double d = toDays(gmt);
		double[] c = moonCoords(d);
		double h = siderealTime(d, lw) - c[1];
		double alt = altitude(h, phi, c[0]);
		// atmospheric refraction lifts the moon near the horizon
		double a = Math.max(alt, 0);
		alt += 0.0002967 / Math.tan(a + 0.00312536 / (a + 0.08901179));
		out.azimuth = toAzimuthFromNorth(azimuth(h, phi, c[0]));
		out.elevation = alt / RAD;
		return out;
	}

	static void computeMoonPhase(long gmt, GeoPoint p, MoonPhaseInfo out) {
		double d = toDays(gmt);
		double[] s = sunCoords(d);
		double[] m = moonCoords(d);
		// phi is the angle between sun and moon seen from the earth, from the spherical law of
		// cosines on their equatorial coordinates.
		double phi = Math.acos(Math.sin(s[0]) * Math.sin(m[0]) + Math.cos(s[0]) * Math.cos(m[0]) * Math.cos(s[1] - m[1]));
		// inc is the phase angle at the moon, from the triangle of earth, moon and sun with both
		// distances.
		double inc = Math.atan2(SUN_DISTANCE_KM * Math.sin(phi), m[2] - SUN_DISTANCE_KM * Math.cos(phi));
		double angle = Math.atan2(Math.cos(s[0]) * Math.sin(s[1] - m[1]),
			Math.sin(s[0]) * Math.cos(m[0]) - Math.cos(s[0]) * Math.sin(m[0]) * Math.cos(s[1] - m[1]));
		// Example: inc 0 gives 1 (full), inc PI / 2 gives 0.5, and inc PI gives 0 (new).
		out.phase = (1 + Math.cos(inc)) / 2;
		// the bright limb points east (angle < 0) while the moon waxes
		out.isGrowing = angle < 0;
		double parallactic = 0;
		// Without a place the parallactic correction is skipped, and the angle is not turned
		// towards the place's zenith.
		if (p != null) {
			double lw = RAD * -p.getLongitude();
			double lat = RAD * p.getLatitude();
			double h = siderealTime(d, lw) - m[1];
			// The moon's parallactic angle, which turns the equatorial limb angle into one
			// measured from the zenith.
			parallactic = Math.atan2(Math.sin(h), Math.tan(lat) * Math.cos(m[0]) - Math.sin(m[0]) * Math.cos(h));
		}
		out.angle = (angle - parallactic) / RAD;
	}
}
