/*
 * Computes Easter with integer arithmetic only, then turns the month and day into GMT midnight
 * millis through a cleared Calendar.
 */
package yo.lib.model.location.moment;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The date of Easter Sunday in a year, as a day start in GMT (the calendar TimeUtils reads dates in).
 */
public class EasterDateFinder {
	private EasterDateFinder() {
	}

	/**
	 * @param standard true for the Western (Gregorian) Easter, false for the Orthodox one, given
	 *                 here as a Gregorian date (valid from 1900 to 2099)
	 */
	public static long find(int year, boolean standard) {
		int month;
		int day;
		if (standard) {
			// Anonymous Gregorian algorithm (Meeus/Jones/Butcher)
			int a = year % 19;
			int b = year / 100;
			int c = year % 100;
			int d = b / 4;
			int e = b % 4;
			int f = (b + 8) / 25;
			int g = (b - f + 1) / 3;
			int h = (19 * a + b - d - g + 15) % 30;
			int i = c / 4;
			int k = c % 4;
			int l = (32 + 2 * e + 2 * i - h - k) % 7;
			int m = (a + 11 * h + 22 * l) / 451;
			// All divisions are integer divisions. For 2024: h=4, l=5 and m=0, so 123/31 = 3 and
			// 123%31+1 = 31, which gives March 31.
			month = (h + l - 7 * m + 114) / 31;
			day = ((h + l - 7 * m + 114) % 31) + 1;
		} else {
			// Meeus Julian algorithm, then 13 days from the Julian to the Gregorian calendar
			int a = year % 4;
			int b = year % 7;
			int c = year % 19;
			int d = (19 * c + 15) % 30;
			// Java's % can go negative. Since d is at most 29, adding 34 keeps the sum positive.
			int e = (2 * a + 4 * b - d + 34) % 7;
			month = (d + e + 114) / 31;
			day = ((d + e + 114) % 31) + 1;
		}
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// clear() zeroes the time fields, so the result is exactly midnight rather than the
		// current time of day.
		calendar.clear();
		// Calendar months are 0-based.
		calendar.set(year, month - 1, day);
		if (!standard) {
			// add() rolls over month ends. For 2024 the Julian April 22 becomes May 5.
			calendar.add(Calendar.DATE, 13);
		}
		return calendar.getTimeInMillis();
	}
}
