/*
 * Keeps per-day facts for the day that the host model's moment falls in: temperature range, season
 * id, sun and moon rise/set times, moon phase, week day and notable-date checks. setEnabled hooks
 * location changes and a day watcher on the moment, and both call invalidate, which marks the day
 * dirty and requests a day delta from the host. The host's later apply runs validate, which clears
 * every cached value and moves myDate to the new day start. Each getter then lazily recomputes its
 * value from myDate and the location info on first use. The season id builds on the temperature
 * range, current-weather snow and the location's season map.
 */
package yo.lib.model.location.moment;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import com.crashlytics.android.Crashlytics;
import rs.lib.AppLog;
import rs.lib.astro.MoonPhaseInfo;
import rs.lib.astro.RiseSetTime;
import rs.lib.astro.RiseSetType;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.text.Indenter;
import rs.lib.event.EventDispatcher;
import rs.lib.time.DayWatcher;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.time.TimeValue;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.climate.SeasonMapItem;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.yodata.YoNumber;

public class MomentDay {
	/**
	 * Ids accepted by isNotableDate.
	 */
	public static final int HALLOWEEN = 1;
	public static final int VALENTINE = 2;
	public static final int FOOL_DAY = 3;
	public static final int EASTER = 4;
	public static final int INDEPENDENCE_DAY = 5;
	
	/**
	 * Season returned when location info is missing or the season map has no entries.
	 */
	private static final String DEFAULT_SEASON_ID = SeasonMap.SEASON_SUMMER;

	private MomentModel myHost;
	public EventDispatcher<Event> onChange;
	private DayWatcher myDateChangeMonitor;
	/**
	 * Local start of the tracked day in milliseconds; 0 means not set yet, and getSeasonId and
	 * findTemperatureRange throw on 0.
	 */
	private long myDate;
	private RiseSetTime mySunRiseSetTime;
	private RiseSetTime mySunHumanDarkTime;
	private RiseSetTime myMoonRiseSetTime;
	private double myMoonPhase;
	private int myWeekDay;
	private String myDebugSeasonId;
	/**
	 * Kept in fields so that setEnabled(false) can remove the same listener instances it added.
	 */
	private Listener<Event> onLocationChange = event -> invalidate();
	private Listener<Event> onDateChange = event -> invalidate();
	private TemperaturePointRange myTemperatureRange = null;
	/**
	 * Separate flag because null is a valid cached result for the range.
	 */
	private boolean myIsTemperatureRangeValid = false;
	/**
	 * Null means the season has not been computed since the last validate.
	 */
	private String mySeasonId = null;

	private boolean myIsMoonGrowing = false;
	private boolean myIsValid = false;
	private boolean myIsEnabled = false;

	public MomentDay(MomentModel host) {
		myHost = host;
		onChange = new EventDispatcher<>();
	}
	
	/**
	 * Disabling first detaches the listeners before the watcher stops; myDate goes back to 0, so
	 * getSeasonId throws until the watcher and date are set up again.
	 */
	public void dispose() {
		setEnabled(false);
		if (myDateChangeMonitor != null) {
			myDateChangeMonitor.stop();
			myDateChangeMonitor = null;
			myDate = 0;
		}
	}
	
	public void setEnabled(boolean value) {
		if (myIsEnabled != value) {
			myIsEnabled = value;
			// The watcher is created once, on the first state change, and myDate starts at the
			// moment's day start.
			if (myDateChangeMonitor == null) {
				myDateChangeMonitor = new DayWatcher(myHost.moment);
				myDate = myHost.moment.getDayStart();
			}
			if (!value) {
				myHost.location.onChange.remove(onLocationChange);
				myDateChangeMonitor.onDayChange.remove(onDateChange);
			}
			else {
				myHost.location.onChange.add(onLocationChange);
				myDateChangeMonitor.onDayChange.add(onDateChange);
			}
		}
	}
	
	/**
	 * Builds a local-time range from the forecast between gmtMin and 23:59 of the day, then widens
	 * it with the current reading if that was taken on the same local day. Returns null when the
	 * location, its info or the forecast list is missing, or when nothing applies.
	 */
	private TemperaturePointRange findTemperatureRange(long date) {
		if (date == 0) throw new IllegalStateException("date is NaN");
		if (getLocation() == null) {
			AppLog.logSevere("MomentDay.findForecastTemperatureRange(), getLocation() is null, skipped");
			return null;
		}
		if (getLocation().getInfo() == null) {
			AppLog.logSevere("MomentDay.findForecastTemperatureRange(), getLocation().getInfo() is null, skipped, id=" + getLocation().getResolvedId());
			return null;
		}
		float timeZone = getLocation().getInfo().getTimeZone();
		TemperaturePointRange showRange = null;
		long gmtNow = TimeUtils.getNow();
		ForecastWeather forecast = getLocation().weather.forecast;
		List<WeatherInterval> forecastIntervals = forecast.getForecastIntervals();
		if (forecastIntervals == null) {
			AppLog.assertFailed("MomentDay.findTemperatureRange(), date=" + date + ", locationId=" + getLocation().getResolvedId());
			return null;
		}
		boolean isToday = TimeUtils.diffDays(TimeUtils.getLocalTimeAt(timeZone), date) == 0;
		long gmtMin;
		if (isToday && forecastIntervals.size() != 0) {
			// For today, the search starts at the interval after the one containing now, so past
			// intervals are skipped; if now is in interval 2, gmtMin is the start of interval 3.
			int indexMin = forecast.findForecastPointIndexForGmt(gmtNow) + 1;
			if (indexMin >= forecastIntervals.size()) {
				String errorMessage = "indexStart is out of bounds" +
						", indexStart=" + indexMin +
						", forecastIntervals.size()=" + forecastIntervals.size() +
						", gmtNow=" + gmtNow;
				AppLog.logSevere(errorMessage);
				return null;
			}
			gmtMin = forecastIntervals.get(indexMin).getStart();
		}
		else {
			// Other days start at local midnight converted to GMT.
			gmtMin = TimeUtils.localToGmt(TimeUtils.dayStartAtOffset(date, 0), timeZone);
		}
		// the range is only taken from the forecast when its start falls before the end of the day
		long startOfFirstForecast = (long) (3.6E06F * timeZone) + gmtMin;
		long dayEnd = 86400000L + date;
		if (startOfFirstForecast <= dayEnd) {
			// 23.983334 hours is 23:59, the last minute of the local day.
			long gmtMax = TimeUtils.localToGmt(TimeUtils.dayStartAtOffset(date, 23.983334F), timeZone);
			showRange = findForecastTemperatureRangeGmtForGmtRange(gmtMin, gmtMax);
			if (showRange != null) {
				// The search runs in GMT; the result is converted to local time in place, so it
				// matches currentWeatherTime below.
				showRange.toLocalTime(timeZone);
			}
		}

		CurrentWeather current = getLocation().weather.current;
		if (current.have()) {
			long currentWeatherGmt = current.getWeather().updateTime.value;
			if (TimeUtils.isZero(currentWeatherGmt)) throw new IllegalStateException("currentWeatherGmt is NaN");
			long currentWeatherTime = TimeUtils.gmtToLocal(currentWeatherGmt, timeZone);
			if (TimeUtils.diffDays(currentWeatherTime, date) == 0) {
				float currentTemperature = current.weather.temperature.getValue();
				if (showRange == null) {
					// A single reading gives a range whose min and max are the same point.
					TimeValue p = new TimeValue(currentWeatherTime, currentTemperature);
					showRange = new TemperaturePointRange(p, p);
				}
				else {
					showRange.expand2(currentWeatherTime, currentTemperature);
				}
			}
		}
		return showRange;
	}
	
	/**
	 * True if today's current weather shows snow, or if any forecast interval in the 24 h after
	 * local myDate does. The loop stops before indexMax, and false is returned when either bound
	 * is -1 or the list is null.
	 */
	private boolean findSkySnow() {
		LocationInfo info = getLocation().getInfo();
		float timeZone = info.getTimeZone();
		ForecastWeather forecast = getLocation().weather.forecast;
		boolean isToday = TimeUtils.diffDays(TimeUtils.getLocalTimeAt(timeZone), myDate) == 0;
		if (isToday) {
			CurrentWeather current = getLocation().weather.current;
			if (current.have()) {
				if ((current.weather.sky.precipitation).isSnow()) return true;
			}
		}
		long gmtMin = TimeUtils.localToGmt(myDate, timeZone);
		int indexMin = forecast.findForecastPointIndexForGmt(gmtMin);
		int indexMax = forecast.findForecastPointIndexForGmt(gmtMin + 86400000L);
		if (indexMin == -1 || indexMax == -1) return false;

		List<WeatherInterval> forecastPoints = forecast.getForecastIntervals();
		if (forecastPoints == null) return false;
		for (int i = indexMin; i < indexMax; i++) {
			WeatherInterval p = forecastPoints.get(i);
			if (p.getWeather().sky.precipitation.isSnow())return true;
		}
		return false;
	}
	
	/**
	 * Returns a GMT range over the interpolated temperature at each end plus the temperature at
	 * each interval start between them. An index of -1 clamps that side to the first or last
	 * interval, with no end point added; if both are -1 the result is null. If gmtMin is in
	 * interval 4, its interpolated value is added and the loop starts at 5; if 4 was the last
	 * interval, only that point is returned.
	 */
	public TemperaturePointRange findForecastTemperatureRangeGmtForGmtRange(long gmtMin, long gmtMax) {
		TemperaturePointRange pointRange = new TemperaturePointRange(null, null);
		ForecastWeather forecast = getLocation().weather.forecast;
		List<WeatherInterval> forecastPoints = forecast.getForecastIntervals();
		int indexMin = forecast.findForecastPointIndexForGmt(gmtMin);
		int indexMax = forecast.findForecastPointIndexForGmt(gmtMax);
		float value;
		if (indexMin == -1 && indexMax == -1) return null;
		if (indexMin == -1) {
			indexMin = 0;
		}
		else {
			WeatherInterval p = forecastPoints.get(indexMin);
			value = findForecastTemperatureAt(gmtMin, p);
			pointRange.expand2(gmtMin, value);
			indexMin++;
			if (indexMin == forecastPoints.size()) return pointRange;
		}
		if (indexMax == -1) {
			indexMax = forecastPoints.size() - 1;
		}
		else {
			WeatherInterval p2 = forecastPoints.get(indexMax);
			value = findForecastTemperatureAt(gmtMax, p2);
			pointRange.expand2(gmtMax, value);
		}
		for (int i = indexMin; i <= indexMax; i++) {
			WeatherInterval p = forecastPoints.get(i);
			value = p.getWeather().temperature.getValue();
			pointRange.expand2(p.getStart(), value);
		}
		// Guards against an empty range, for example when no interval lies in the loop.
		if (pointRange.min == null || pointRange.max == null) {
			AppLog.assertFailed("range.min or range.max is null, range=" + pointRange);
			pointRange = null;
		}
		return pointRange;
	}


	/**
	 * Computes temperature at specified time.
	 */
	private float findForecastTemperatureAt(long gmt, WeatherInterval forecast) {
		// Linear interpolation between this interval's temperature and the next one's. With a
		// start of 12:00 at 10°, the next at 15:00 at 16°, and gmt 13:00, t is 1/3 and the result
		// is 12°. t is clamped to [0,1], with an exception logged. The last interval returns its
		// own value.
		if (forecast == null) return Float.NaN;
		WeatherInterval nextForecast = forecast.getNext();
		if (nextForecast == null) return forecast.getWeather().temperature.getValue();
		long gmtStart = forecast.getStart();
		long gmtEnd = nextForecast.getStart();
		long dt = gmtEnd - gmtStart;
		float t = (float)(gmt - gmtStart) / dt;
		if (t < 0) {
			Crashlytics.logException(new IllegalStateException("findForecastTemperatureAt() gmt < gmtStart"));
			t = 0;
		}
		else if (t > 1) {
			Crashlytics.logException(new IllegalStateException("findForecastTemperatureAt() gmt > gmtEnd"));
			t = 1;
		}

		return interpolateNumber(forecast.getWeather().temperature, nextForecast.getWeather().temperature, t);
	}

	private float interpolateNumber(YoNumber n1, YoNumber n2, float t) {
		float v1 = n1.getValue();
		float v2 = n2.getValue();
		// NaN on either side gives NaN instead of a mixed value.
		if (Float.isNaN(v1) || Float.isNaN(v2)) return Float.NaN;
		return v1 + (v2 - v1) * t;
	}

	/**
	 * The location's own season id wins. Otherwise the map entry for the date is used, with these
	 * adjustments: a current snow level above 0 forces winter; a winter entry with snow level 0 or
	 * a max of at least 5 takes the closest season, and a winter closest season becomes naked; a
	 * cold range forces winter when the max is ≤ -5, or when (max ≤ -2 or min < -5) and
	 * findSkySnow reports snow. A NaN snow level fails both snow tests.
	 */
	private String findSeasonId(long date) {
		Location location = myHost.location;
		// Computed before the early returns, so the range is cached even when the season comes
		// from elsewhere.
		TemperaturePointRange tRange = getTemperatureRange();
		LocationInfo info = location.getInfo();
		if (info == null) return DEFAULT_SEASON_ID;
		String seasonId = location.getSeasonId();
		if (seasonId != null) return seasonId;
		SeasonMap seasonMap = info.getSeasonMap();

		List<SeasonMapItem> seq = seasonMap.getSequence();
		if (seq.size() == 0) {
			AppLog.logException(new RuntimeException("seq.size()=0, seasonMap=" + seasonMap));
			return DEFAULT_SEASON_ID;
		}

		int seasonIndex = seasonMap.findSeasonIndex(date);

		seasonId = seq.get(seasonIndex).seasonId;
		float snowLevel = findDateSnowLevel(date);
		if (snowLevel > 0) {
			return SeasonMap.SEASON_WINTER;
		}
		else if (SeasonMap.SEASON_WINTER.equals(seasonId) && (snowLevel == 0 || (tRange != null && tRange.max.number >= 5))) {
			SeasonMapItem closestSeason = seasonMap.findClosestSeasonToDate(seasonIndex, date);
			if (SeasonMap.SEASON_WINTER.equals(closestSeason.seasonId)) return SeasonMap.SEASON_NAKED;
			return closestSeason.seasonId;
		}
		if (tRange != null) {
			if (tRange.max.number <= -5) return SeasonMap.SEASON_WINTER;
			if (tRange.max.number <= -2 || tRange.min.number < -5) {
				if (findSkySnow()) return SeasonMap.SEASON_WINTER;
			}
		}
		return seasonId;
	}

	/**
	 * Gives the current-weather snow level only when date is the location's local today;
	 * otherwise, or without current weather, it gives NaN. When the offset is NaN, the calendar's
	 * current time is the reference instant.
	 */
	private float findDateSnowLevel(long date) {
		LocationInfo info = getLocation().getInfo();
		float timeZone = info.getTimeZone();
		Calendar c = Calendar.getInstance();
		if (!Float.isNaN(timeZone)) {
			String[] timeZoneIds = TimeZone.getAvailableIDs((int)(timeZone * 3600000L));
			if (timeZoneIds != null && timeZoneIds.length > 0) {
				c.setTimeZone(TimeZone.getTimeZone(timeZoneIds[0]));
			}
		}
		long timelessDate = Float.isNaN(timeZone) ? c.getTimeInMillis() : TimeUtils.getLocalTimeAt(timeZone);
		CurrentWeather current = getLocation().weather.current;
		if (!current.have()) return Float.NaN;
		if (TimeUtils.getDayStart(timelessDate) == TimeUtils.getDayStart(date)) {
			return current.getWeather().sky.precipitation.snow.level;
		}
		return Float.NaN;
	}
	
	/**
	 * Does nothing while already invalid, so one delta is requested per cycle; the moment's cache
	 * is also cleared.
	 */
	public void invalidate() {
		if (!myIsValid) return;
		myIsValid = false;
		myHost.moment.invalidateCache();
		MomentModelDelta d = myHost.requestDelta();
		d.day = true;
	}
	
	public void apply() {
		// Validation runs once until the next invalidate.
		if (myIsValid) return;
		validate();
		myIsValid = true;
	}
	
	/**
	 * Clears every lazy cache so the getters recompute for the new day. It returns early without
	 * location info and keeps the old myDate. onChange fires only when the day actually changed.
	 */
	private void validate() {
		myIsTemperatureRangeValid = false;
		mySeasonId = null;
		mySunRiseSetTime = null;
		mySunHumanDarkTime = null;
		myMoonRiseSetTime = null;
		myMoonPhase = Double.NaN;
		LocationInfo info = getLocation().getInfo();
		if (info == null) return;

		boolean changed = false;
		long date = getMoment().getDayStart();
		// diffDays keeps a time change within the same day from counting as a new date.
		if (TimeUtils.diffDays(myDate, date) != 0) {
			changed = true;
			myDate = date;
		}
		if (date == 0) {
			Crashlytics.setString("moment", "" + getMoment());
			Crashlytics.logException(new IllegalStateException("date is NaN"));
		}
		else {
			myWeekDay = TimeUtils.getDayOfWeek(date);
		}
		if (changed) onChange.dispatch(null);
	}
	
	public RiseSetTime getSunRiseSetTime() {
		LocationInfo info = getLocation().getInfo();
		if (info == null) return null;
		if (mySunRiseSetTime == null) {
			float timeZone = getLocation().getInfo().getTimeZone();
			// Sun times use the GMT instant of the local day start, while the moon times below are
			// given myDate unconverted.
			long timelessDate = TimeUtils.localToGmt(myDate, timeZone);
			mySunRiseSetTime = new RiseSetTime(info.getEarthPosition(), timelessDate, info.getTimeZone(), RiseSetType.SUN_RISE_SET);
		}
		return mySunRiseSetTime;
	}

	public RiseSetTime getSunHumanDarkTime() {
		LocationInfo info = getLocation().getInfo();
		if (info == null) return null;
		if (mySunHumanDarkTime == null) {
			float timeZone = info.getTimeZone();
			long timelessDate = TimeUtils.localToGmt(myDate, timeZone);
			mySunHumanDarkTime = new RiseSetTime(info.getEarthPosition(), timelessDate, info.getTimeZone(), RiseSetType.SUN_HUMAN_DARK);
		}
		return mySunHumanDarkTime;
	}
	
	public RiseSetTime getMoonRiseSetTime() {
		LocationInfo info = getLocation().getInfo();
		if (info == null) return null;
		if (myMoonRiseSetTime == null) {
			myMoonRiseSetTime = new RiseSetTime(info.getEarthPosition(), myDate, info.getTimeZone(), RiseSetType.MOON_RISE_SET);
		}
		return myMoonRiseSetTime;
	}
	
	/**
	 * NaN marks the phase as not computed; updateMoonPhase leaves it NaN without location info, so
	 * it is retried on the next call.
	 */
	public double getMoonPhase() {
		if (Double.isNaN(myMoonPhase)) updateMoonPhase();
		return myMoonPhase;
	}
	
	public boolean isMoonGrowing() {
		if (Double.isNaN(myMoonPhase)) updateMoonPhase();
		return myIsMoonGrowing;
	}
	
	/**
	 * Takes the phase and growth at local midnight of myDate, converted to GMT, from the
	 * location's shared sun/moon computer.
	 */
	private void updateMoonPhase() {
		LocationInfo info = getLocation().getInfo();
		if (info == null) return;
		long date = TimeUtils.getDayStart(myDate);
		long gmt = TimeUtils.localToGmt(date, info.getTimeZone());
		SunMoonStateComputer sunMoonComputer = getLocation().requestSunMoonStateComputer();
		sunMoonComputer.setTime(gmt);
		MoonPhaseInfo moonPhaseInfo = sunMoonComputer.getMoonPhaseInfo(info.getEarthPosition());
		myMoonPhase = moonPhaseInfo.phase;
		myIsMoonGrowing = moonPhaseInfo.isGrowing;
	}
	
	public TemperaturePointRange getTemperatureRange() {
		// The flag is set before computing, so a null result is not recomputed on every call.
		if (!myIsTemperatureRangeValid) {
			myIsTemperatureRangeValid = true;
			myTemperatureRange = findTemperatureRange(myDate);
		}
		return myTemperatureRange;
	}
	
	public String getSeasonId() {
		// The debug override bypasses the cache and all computation.
		if (myDebugSeasonId != null) return myDebugSeasonId;
		if (mySeasonId == null) {
			if (TimeUtils.isZero(myDate)) {
				Crashlytics.setBool("location.isDisposed()", myHost.location.isDisposed());
				throw new IllegalStateException("myDate is NaN");
			}
			mySeasonId = findSeasonId(myDate);
		}
		return mySeasonId;
	}
	
	private Moment getMoment() {
		return myHost.moment;
	}
	
	private Location getLocation() {
		return myHost.location;
	}
	
	public void setDebugSeasonId(String seasonId) {
		// Reference comparison: an equal string held in a different instance still invalidates.
		if (myDebugSeasonId == seasonId) return;
		myDebugSeasonId = seasonId;
		invalidate();
	}
	
	public boolean isWeekend() {
		// True for week day values 6 and 0.
		return myWeekDay == 6 || myWeekDay == 0;
	}
	
	public long getDate() {
		return myDate;
	}
	
	public int getWeekDay() {
		return myWeekDay;
	}
	
	/**
	 * Windows: Halloween is Oct 29–Nov 1; Valentine is Feb 12–14; Fool day is Apr 1; Independence
	 * day matches month and day only, and is false when no date is set; Easter runs from 3 days
	 * before through the day after, with orthodox countries using the other date calculation.
	 * Unknown ids give false.
	 */
	public boolean isNotableDate(int dateId) {
		boolean result = false;
		int d = TimeUtils.getDayOfMonth(myDate);
		int m = TimeUtils.getMonth(myDate);
		switch(dateId) {
			case HALLOWEEN:
				result = m == Calendar.OCTOBER && d >= 29 || m == Calendar.NOVEMBER && d == 1;
				break;
			case VALENTINE:
				result = m == Calendar.FEBRUARY && d >= 12 && d <= 14;
				break;
			case FOOL_DAY:
				result = m == Calendar.APRIL && d == 1;
				break;
			case INDEPENDENCE_DAY:
				long date = myHost.location.getInfo().getIndependenceDate();
				if(TimeUtils.isZero(date)) return false;
				result = m == TimeUtils.getMonth(date) && d == TimeUtils.getDayOfMonth(date);
				break;
			case EASTER:
				long t = TimeUtils.getDayNumber(myDate);
				boolean standardEasterDate = !myHost.location.getInfo().isOrthodoxCountry();
				long easterDay = TimeUtils.getDayNumber(EasterDateFinder.find(TimeUtils.getYear(myDate), standardEasterDate));
				result = t <= easterDay + 1 && t >= easterDay - 3;
				break;
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		// Calling the getters here fills their caches as a side effect.
		b.append("temperature range  ").append(getTemperatureRange()).append("\n");
		b.append("seasonId=").append(getSeasonId());
		if(getSunRiseSetTime() != null) {
			b.append("\nSun...\n").append(Indenter.instance.indent(getSunRiseSetTime().toString()));
		}
		if(getMoonRiseSetTime() != null) {
			b.append("\nMoon...\n").append(Indenter.instance.indent(getMoonRiseSetTime().toString()));
		}
		return b.toString();
	}

}
