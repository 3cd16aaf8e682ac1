/*
 * Parses a slash-separated "month.day:seasonId" text into an ordered list of dated season items,
 * then answers which season a given time falls in and which neighbouring season is nearer to it.
 * parse builds mySequence; findSeasonIndex caches the results of findSeasonIndexImpl, keyed by the
 * formatted date-time; findClosestSeasonToDate takes an index from that search and weighs the
 * seasons on either side of it. With null text no parse runs, so the sequence stays null until
 * parse is called.
 */
package yo.lib.model.location.climate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.ObjectCache;
import rs.lib.time.IsoCalendar;
import rs.lib.time.TimeUtils;
import rs.lib.time.TimeUtils2;

public class SeasonMap {

	/**
	 * Valid season ids, in the order the static block adds them; isValidSeasonId checks membership
	 * here.
	 */
	public static ArrayList<String> SEASONS = new ArrayList<String>();
	/**
	 * Display name for each season id in SEASONS.
	 */
	public static HashMap<String, String> SEASON_NAMES = new HashMap<String, String>();

	public static String SEASON_WINTER = "winter";
	public static String SEASON_SPRING = "spring";
	public static String SEASON_SUMMER = "summer";
	public static String SEASON_AUTUMN = "autumn";
	public static String SEASON_NAKED = "naked";

	static {
		SEASONS.add(SEASON_WINTER);
		SEASONS.add(SEASON_SPRING);
		SEASONS.add(SEASON_SUMMER);
		SEASONS.add(SEASON_AUTUMN);
		SEASONS.add(SEASON_NAKED);

		SEASON_NAMES.put(SEASON_WINTER, "Winter");
		SEASON_NAMES.put(SEASON_SPRING, "Spring");
		SEASON_NAMES.put(SEASON_SUMMER, "Summer");
		SEASON_NAMES.put(SEASON_AUTUMN, "Autumn");
		SEASON_NAMES.put(SEASON_NAKED, "Naked");
	}

	private List<SeasonMapItem> mySequence;
	private String myText;
	private String myName;
	/**
	 * Created lazily on the first findSeasonIndex call.
	 */
	private ObjectCache myDateToSeasonIndexCache;

	public SeasonMap(String text) {
		if (text != null)
			parse(text);
		myText = text;
	}

	/**
	 * Parses the text into a new mySequence, replacing the old one, and stores the text for
	 * getText and clone; items with a bad format or an unknown season id are logged and skipped.
	 */
	public void parse(String text) {
		myText = text;

		// items are separated by "/", each item is "month.day:seasonId"

		mySequence = new ArrayList<SeasonMapItem>();

		String[] tdateSeasonArray = text.split("/");

		String tseasonId;
		String tdateStr;
		long date;
		int itemIndex = 0;
		long previousDate = 0;
		for (int i = 0; i < tdateSeasonArray.length; i++) {
			String tdateSeasonId = tdateSeasonArray[i];

			int index = tdateSeasonId.indexOf(":");
			if (index == -1) {
				// A single item without a colon, such as "winter", is taken whole as the season id
				// and gets date 0, meaning no date.
				if (tdateSeasonArray.length == 1) {
					index = 0;
				}
				else {
					AppLog.logSevere("format error, column is missing, titem  " + tdateSeasonId);
					continue;
				}
			}

			tdateStr = null;
			if (index != 0) {
				tdateStr = tdateSeasonId.substring(0, index);
			}
			if (index != 0) {
				tseasonId = tdateSeasonId.substring(index + 1);
			}
			else {
				tseasonId = tdateSeasonId;
			}

			if (!isValidSeasonId(tseasonId)) {
				AppLog.logSevere("seasonId is invalid, value: " + tseasonId);
				continue;
			}

			if (tdateStr != null) {
				int tdateIndex = tdateStr.indexOf(".");
				if (tdateIndex == -1) {
					AppLog.logSevere("format error, dot is missing, tdate  " + tdateStr);
					continue;
				}
				int month;
				int day_of_month;
				try {
					month = Integer.valueOf(tdateStr.substring(0, tdateIndex));
					day_of_month = Integer.valueOf(tdateStr.substring(tdateIndex + 1));
				}
				catch (NumberFormatException n) {
					AppLog.logSevere("date format error, tdate  " + tdateStr);
					continue;
				}

				// The month offset is computed for a fixed year, 2013, which is not a leap year,
				// so every date falls on the same reference year whatever year it is later
				// compared against.
				int year = 2013;
				date = TimeUtils2.referenceTime + 2 * 60 * 60 * 1000L; // bias it with 2 hours
				date += TimeUtils2.daysBeforeMonth(month, year) * 24 * 60 * 60 * 1000L;
				date += (day_of_month - 1) * 24 * 60 * 60 * 1000L;

				// itemIndex is the slot just after the last dated item inserted; when the check
				// below holds it steps back one, so the new item takes the previous item's slot
				// and pushes it one place right.
				SeasonMapItem item = new SeasonMapItem(date, tseasonId);

				// a date not later than the previous one is put before the previous item
				if (previousDate != 0 && TimeUtils.diffDays(previousDate, date) >= 0) {
					itemIndex--;
				}
				mySequence.add(itemIndex, item);
				previousDate = date;
				itemIndex++;
			}
			else {
				// Undated items are appended at the end and leave itemIndex alone, so later dated
				// items are inserted before them.
				SeasonMapItem item = new SeasonMapItem(0, tseasonId);
				mySequence.add(item);
			}
		}
	}

	public int findSeasonIndex(long time) {
		if (myDateToSeasonIndexCache == null) {
			myDateToSeasonIndexCache = new ObjectCache(2);
		}
		ObjectCache cache = myDateToSeasonIndexCache;

		String dateString = TimeUtils.formatDateTime(time);
		float sequenceIndex = Float.NaN;
		Object object = cache.get(dateString);
		if (object != null && object instanceof Float) {
			sequenceIndex = (Float)object;
		}
		// NaN means a cache miss; the NaN that an empty sequence yields is also stored, but it
		// reads back as a miss and is recomputed, and casting NaN to int gives 0.
		if (Float.isNaN(sequenceIndex)) {
			sequenceIndex = findSeasonIndexImpl(time);
			if (cache.size() > 2) {
				cache.trim();
			}
			cache.put(dateString, sequenceIndex);
		}

		return (int)sequenceIndex;
	}

	/**
	 * Stops at the first item for which compareDates(time, item.date) is negative and returns the
	 * index before it, wrapping. With four items, stopping at i=0 gives (0-1+4)%4 = 3, stopping at
	 * i=2 gives 1, and no stop gives 3.
	 */
	private float findSeasonIndexImpl(long time) {
		List<SeasonMapItem> sequence = mySequence;
		if (sequence.size() == 0) {
			String errorMessage = "SeasonMap.findSeasonIndex(), " + "season sequence is empty";
			AppLog.logSevere(errorMessage);
			return Float.NaN;
		}
		int result;
		for (int i = 0; i < sequence.size(); i++) {
			SeasonMapItem item = sequence.get(i);
			if (TimeUtils.compareDates(time, item.date, false) < 0) return (i - 1 + sequence.size()) % sequence.size();
		}
		result = sequence.size() - 1;
		return result;
	}

	public int findSeasonIndexForId(String seasonId) {
		List<SeasonMapItem> sequence = mySequence;
		for (int i = 0; i < sequence.size(); i++) {
			SeasonMapItem item = sequence.get(i);
			// The == test lets a null seasonId match an item whose id is also null; returns -1
			// when nothing matches.
			if (item.seasonId == seasonId || (seasonId != null && seasonId.equals(item.seasonId))) return i;
		}
		return -1;
	}

	/**
	 * Returns a copy, never the stored item: one item gives that item itself, so index must be 0;
	 * two give the item before index; more give whichever of the items before and after index is
	 * fewer days from time, with a tie going to the next one. An empty sequence gives null.
	 */
	public SeasonMapItem findClosestSeasonToDate(int index, long time) {
		List<SeasonMapItem> seasons = getSequence();
		if (seasons == null) {
			AppLog.logSevere("season sequence is missing");
		}
		SeasonMapItem currentSeason = null;
		if (seasons.size() == 0) {
			AppLog.logSevere("season sequence is empty");
		}
		else if (seasons.size() == 1) {
			currentSeason = new SeasonMapItem(seasons.get(index));
		}
		else {
			int previousSeasonIndex = (index - 1 + seasons.size()) % seasons.size();
			SeasonMapItem previousSeason = new SeasonMapItem(seasons.get(previousSeasonIndex));
			currentSeason = previousSeason;
			if (seasons.size() != 2) {
				int nextSeasonIndex = (index + 1) % seasons.size();
				SeasonMapItem nextSeason = new SeasonMapItem(seasons.get(nextSeasonIndex));

				Calendar calendar = IsoCalendar.getThreadCalendar();

				calendar.setTimeInMillis(previousSeason.date);
				int previousSeason_day = calendar.get(Calendar.DAY_OF_MONTH);
				int previousSeason_month = calendar.get(Calendar.MONTH);
				calendar.setTimeInMillis(nextSeason.date);
				int nextSeason_day = calendar.get(Calendar.DAY_OF_MONTH);
				int nextSeason_month = calendar.get(Calendar.MONTH);
				calendar.setTimeInMillis(time);

				// The month and day of time are replaced, so prevDelta measures from the previous
				// season's start date; if that point is still ahead of
				// time, it is moved back a year.
				calendar.set(Calendar.MONTH, previousSeason_month);
				calendar.set(Calendar.DAY_OF_MONTH, previousSeason_day);
				long prevDelta = TimeUtils.diffDays(time, calendar.getTimeInMillis());
				if (prevDelta < 0) {
					calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
					prevDelta = TimeUtils.diffDays(time, calendar.getTimeInMillis());
				}
				// Out-of-range deltas are only reported; the comparison still uses them.
				if (prevDelta < 0 || prevDelta > 366) com.crashlytics.android.Crashlytics.logException(new java.lang.IllegalStateException("unexpected prevDelta value, prevDelta=" + prevDelta));

				calendar.set(Calendar.MONTH, nextSeason_month);
				calendar.set(Calendar.DAY_OF_MONTH, nextSeason_day);

				// The calendar still holds time's time of day and whatever year the previous step
				// left, so a negative result is moved a year forward.
				long nextDelta = TimeUtils.diffDays(calendar.getTimeInMillis(), time);
				if (nextDelta < 0) {
					calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
					nextDelta = TimeUtils.diffDays(calendar.getTimeInMillis(), time);
				}
				if (nextDelta < 0 || nextDelta > 366) {
					AppLog.logSevere("unexpected nextDelta value, nextDelta=" + nextDelta);
				}
				if (prevDelta < nextDelta) {
					currentSeason = previousSeason;
				}
				else {
					currentSeason = nextSeason;
				}
			}
		}
		return currentSeason;
	}

	public String getText() {
		return myText;
	}

	public List<SeasonMapItem> getSequence() {
		return mySequence;
	}

	public String getName() {
		return myName;
	}

	public void setName(String name) {
		myName = name;
	}

	@Override
	public SeasonMap clone() {
		return new SeasonMap(myText);
	}

	public static Boolean isValidSeasonId(String seasonId) {
		// A null id is not in SEASONS, so it gives false.
		return SEASONS.contains(seasonId);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		// Because the name makes the builder non-empty, the first item is also preceded by "/": a
		// name "X" gives "X, /03.01:spring/...", with no name "03.01:spring/...".
		if (myName != null) {
			result.append(myName).append(", ");
		}
		for (SeasonMapItem item : mySequence) {
			if (result.length() != 0) result.append("/");
			result.append(item.toString());
		}
		return result.toString();
	}
}
