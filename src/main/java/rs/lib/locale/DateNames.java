/*
 * Builds translated day and month names lazily through LocaleManager.translate, so the locale must
 * be set before the first call. Short forms are cut from the long lists, while two-letter day
 * names come from their own translations. Every getter and clearCache synchronize on the class.
 * clearCache drops every list so the next call rebuilds it for the current locale.
 */
package rs.lib.locale;

import java.util.ArrayList;
import java.util.List;

import rs.lib.core.BuildFlags;

public class DateNames {

	/**
	 * English keys in index order, Sunday and January first; each translated list keeps these
	 * indices.
	 */
	static private String[] englishDayNames = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
	static private String[] englishMonthNames = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November",
			"December" };
	static private String[] englishTwoLetterDays = { "Su", "Mo", "Tu", "We", "Th", "Fr", "Sa" };

	static private String sampleMonthShort = "May";
	static private String sampleMonthLong = "December";
	static public String sampleDayShort = "Wed";
	static public String sampleDayLong = "Wednesday";

	static private List<String> shortMonthCache;

	public static List<String> shortDayNames;

	private static List<String> longMonthCache;

	public static List<String> dayNames;

	public static List<String> twoLetterDayNames;

	public synchronized static List<String> getLongMonthNames() {
		if (longMonthCache != null) {
			return longMonthCache;
		}

		longMonthCache = new ArrayList<String>();
        int len = englishMonthNames.length;
		for (int i = 0; i < len; i++) {
			String s = LocaleManager.translate(englishMonthNames[i]);
			longMonthCache.add(s);
		}

		return longMonthCache;
	}

	/**
	 * Builds the long list first, then keeps at most three characters of each name: "September"
	 * becomes "Sep" and "May" stays as it is.
	 */
	public synchronized static List<String> getShortMonthNames() {
		List<String> longMonths = getLongMonthNames();
		if (shortMonthCache != null) {
			return shortMonthCache;
		}
		shortMonthCache = new ArrayList<String>();
		for (String s : longMonths) {
			if (s.length() > 3) {
				s = s.substring(0, 3);
			}
			shortMonthCache.add(s);
		}
		if (shortMonthCache.size() == 0) {
			throw new RuntimeException("ourShortMonthNames.size() is 0, ourLongMonthNames.size()=" + longMonths.size() + ", locale=" + LocaleManager.getLocale());
		}
		return shortMonthCache;
	}

	public synchronized static List<String> getLongDayNames() {
		if (dayNames != null) {
			return dayNames;
		}
		dayNames = new ArrayList<String>();
        int len = englishDayNames.length;
		for (int i = 0; i < len; i++) {
			String s = LocaleManager.translate(englishDayNames[i]);
			dayNames.add(s);
		}
		return dayNames;
	}

	/**
	 * Each entry is the first three characters of the long name, with no length check, so a
	 * translated day name shorter than three characters makes substring throw.
	 */
	public synchronized static List<String> getShortDayNames() {
		getLongDayNames();

		if (shortDayNames != null) {
			return shortDayNames;
		}
		shortDayNames = new ArrayList<String>();
		for (String s : dayNames) {
			String shortName = s.substring(0, 3);
			shortDayNames.add(shortName);
		}
		return shortDayNames;
	}

	/**
	 * Throws when profiling is on and no locale was set. A null entry is replaced by the first two
	 * characters of the short day name at the same index, which is why the short list is built
	 * first.
	 */
	public synchronized static List<String> getTwoLetterDayNames() {
		if (BuildFlags.profilingEnabled && !LocaleManager.isInitialized()) {
			throw new RuntimeException("RsLocale is not set");
		}
		getShortDayNames();
		if (twoLetterDayNames != null) {
			return twoLetterDayNames;
		}
		twoLetterDayNames = new ArrayList<String>();
        int len = englishTwoLetterDays.length;
		for (int i = 0; i < len; i++) {
			String s = LocaleManager.translate(englishTwoLetterDays[i]);
			twoLetterDayNames.add(s);
		}
		for (int i = 0; i < shortDayNames.size(); i++) {
			String shortName = shortDayNames.get(i);
			if (twoLetterDayNames.get(i) == null) {
				String twoLetter = shortName.substring(0, 2);
				twoLetterDayNames.set(i, twoLetter);
			}
		}

		return twoLetterDayNames;
	}

	public synchronized static void clearCache() {
		shortDayNames = null;
		shortMonthCache = null;
		dayNames = null;
		longMonthCache = null;
		twoLetterDayNames = null;
	}

}
