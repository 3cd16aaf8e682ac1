/*
 * Checks SunMoonStateComputer and RiseSetTime against reference values for London, Sydney and
 * Svalbard. It covers sun elevation and azimuth, rise and set hours with a local offset, the
 * no-event result during polar day, and moon phase with its growing flag. All instants are built
 * in UTC by a helper, and the tolerances absorb the rounding of the reference figures.
 */
package rs.lib.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.TimeZone;

import rs.lib.geo.GeoPoint;

/**
 * Sun and moon for known places and times (almanac values: London 21 June 2024, sunrise 04:43 and
 * sunset 21:21 BST, noon sun 61.9 degrees high in the south; full moon 22 June 2024 01:08 UTC,
 * new moon 6 June 2024 12:38 UTC).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SunMoonStateComputerTest {
	private static final GeoPoint LONDON = new GeoPoint(51.5074, -0.1278);
	private static final GeoPoint SYDNEY = new GeoPoint(-33.8688, 151.2093);

	/**
	 * The month is 1-based here and converted for Calendar; clear() zeroes seconds and
	 * milliseconds, so every instant falls on a whole minute.
	 */
	private static long utc(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}

	@Test
	public void dayOfLondonAsTheSkyShowsIt() {
		SunMoonStateComputer computer = new SunMoonStateComputer();
		// the night check the weather screens make: before sunrise, then at noon
		computer.setTime(utc(2024, 6, 21, 2, 0));
		// 02:00 UTC is 03:00 local time, before sunrise, so the sun is below the horizon.
		assertTrue(computer.getSunPosition(LONDON).elevation < 0);
		computer.setTime(utc(2024, 6, 21, 12, 0));
		SunMoonState state = computer.computeSunMoonState(LONDON);
		assertEquals(61.9, state.sunPosition.elevation, 0.3);
		// Azimuth 180 is due south, with 2.5 degrees allowed either side.
		assertEquals(180, state.sunPosition.azimuth, 2.5);

		// the day's rise and set, local time (BST, +1)
		long dayStart = utc(2024, 6, 21, 0, 0);
		RiseSetTime sun = new RiseSetTime(LONDON, dayStart, 1, RiseSetType.SUN_RISE_SET);
		// Hours are fractions: 04:43 is about 4.717, checked to within 3 minutes (0.05 h).
		assertEquals(4 + 43 / 60.0, sun.getRiseHour(), 3 / 60.0);
		assertEquals(21 + 21 / 60.0, sun.getSetHour(), 3 / 60.0);
		// local time: the local day starts at the same count of milliseconds as the GMT day
		assertEquals(dayStart + (long) (sun.getRiseHour() * 3600000L), sun.getSunrise(), 1000);
	}

	@Test
	public void southernSunStandsInTheNorthAtNoon() {
		SunMoonStateComputer computer = new SunMoonStateComputer();
		computer.setTime(utc(2024, 6, 21, 2, 0));
		AstroPoint sun = computer.getSunPosition(SYDNEY);
		assertEquals(32.7, sun.elevation, 0.5);
		// 02:00 UTC is noon in Sydney; north is 0 or 360, so both sides of the wrap are accepted.
		assertTrue(sun.azimuth > 355 || sun.azimuth < 5);
	}

	@Test
	public void polarDayHasNoRiseOrSet() {
		GeoPoint svalbard = new GeoPoint(78.22, 15.65);
		RiseSetTime t = new RiseSetTime(svalbard, utc(2024, 6, 21, 0, 0), 2, RiseSetType.SUN_RISE_SET);
		// During polar day there is no rise or set, so both times come back as 0 and the rise hour
		// as NaN.
		assertEquals(0, t.getSunrise());
		assertEquals(0, t.getSunset());
		assertTrue(Double.isNaN(t.getRiseHour()));
	}

	@Test
	public void moonPhaseFollowsTheLunarMonth() {
		SunMoonStateComputer computer = new SunMoonStateComputer();
		computer.setTime(utc(2024, 6, 22, 1, 8));
		// Phase runs from 0 at new moon to 1 at full moon, checked within 0.01.
		assertEquals(1, computer.getMoonPhaseInfo(LONDON).phase, 0.01);
		computer.setTime(utc(2024, 6, 6, 12, 38));
		assertEquals(0, computer.getMoonPhaseInfo(LONDON).phase, 0.01);
		// first quarter, 14 June: half lit and growing; last quarter, 28 June: half lit, waning
		computer.setTime(utc(2024, 6, 14, 5, 18));
		MoonPhaseInfo first = computer.getMoonPhaseInfo(LONDON);
		assertEquals(0.5, first.phase, 0.03);
		// At both quarters the phase is 0.5, so isGrowing alone tells them apart.
		assertTrue(first.isGrowing);
		computer.setTime(utc(2024, 6, 28, 21, 53));
		MoonPhaseInfo last = computer.getMoonPhaseInfo(LONDON);
		assertEquals(0.5, last.phase, 0.03);
		assertFalse(last.isGrowing);
	}
}
