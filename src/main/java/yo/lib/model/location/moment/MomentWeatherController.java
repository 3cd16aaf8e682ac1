/*
 * Keeps a moment model's MomentWeather in step with its location's current and forecast weather.
 * Changes to the location, the moment, the debug weather or the day limit call invalidate, which
 * clears the valid flag and marks the host's delta as weather-changed. apply then runs validate
 * once: it syncs the live timer, chooses current weather, forecast weather or a blend of the two
 * for the moment's time, overlays debug values and applies the result. While a live moment uses
 * "foreca-nowcasting", the manager's shared live timer re-checks the nowcasting interval on each
 * tick. dispose sets myWeather to null, which is the state isDisposed tests.
 */
package yo.lib.model.location.moment;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.TaskError;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;
import rs.lib.timer.RsTimer;

import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.MomentWeatherOriginal;
import yo.lib.model.weather.model.part.Clouds;
import yo.lib.model.weather.model.part.Wind;

public class MomentWeatherController {
	public static final String MAIN_ACTIVITY_LOCATION_NAME = "main moment model";
	/**
	 * Current weather younger than 15 minutes is used as it is, instead of a nowcasting forecast
	 * interval.
	 */
	private static final long NOWCASTING_EXPIRATION_AGE_MS = 15*60*1000;
	private MomentModel myHost;
	private MomentWeather myWeather;
	private boolean myIsValid = false;
	private boolean myIsEnabled = false;
	private MomentWeather myDebugWeather;
	/**
	 * -1 means no limit. Otherwise the weather is flagged limited once the moment is this many
	 * days or more past local now.
	 */
	private int myLimitedDaysCount = -1;
	private WeatherInterval myLastLiveNowcastingInterval;
	
	public MomentWeatherController(MomentModel host, MomentWeather weather) {
		myHost = host;
		myWeather = weather;
	}
	
	/**
	 * Disabling first removes the location and moment listeners. Nulling myWeather afterwards
	 * makes isDisposed true, so deferred callSoon work and late events return early.
	 */
	public void dispose() {
		setEnabled(false);
		myWeather = null;
		if (myDebugWeather != null) {
			myDebugWeather.onChange.remove(onDebugWeatherChange);
			myDebugWeather = null;
		}
		RsTimer timer = myHost.location.getManager().getLiveTimer();
		if (timer.getTickSignal().contains(onLiveTick)) timer.getTickSignal().remove(onLiveTick);
		myLastLiveNowcastingInterval = null;
	}
	
	/**
	 * Does nothing if the value is unchanged. It throws when the location has no weather, and by
	 * then myIsEnabled has already been updated. Enabling subscribes to changes and invalidates,
	 * so the next apply computes the weather.
	 */
	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		if (myHost.location.weather == null) throw new RuntimeException("myHost.location.weather is null");
		if (!value) {
			myHost.location.onChange.remove(onLocationChange);
			myHost.moment.onChange.remove(onMomentChange);
		}
		else {
			myHost.location.onChange.add(onLocationChange);
			myHost.moment.onChange.add(onMomentChange);
			invalidate();
		}
	}
	
	private Listener onLocationChange = new Listener<Event>() {
		public void onEvent(Event event) {
			invalidate();
		}
	};
	
	private Listener onMomentChange = new Listener<Event>() {
		public void onEvent(Event event) {
			if (isDisposed()) {
				Crashlytics.logException(new IllegalStateException("MomentWeatherController already disposed"));
				return;
			}
			// A moment change also flags the moment part of the delta before marking the weather
			// stale.
			myHost.requestDelta().moment = true;
			invalidate();
		}
	};
	
	/**
	 * Defers the work: it only marks the weather stale, and the recalculation happens on the next
	 * apply. If requestDelta returns null, myIsValid is already false, but the weather flag is not
	 * set.
	 */
	public void invalidate() {
		if (isDisposed()) {
			Crashlytics.logException(new IllegalStateException("MomentWeatherController already disposed"));
			return;
		}
		myHost.location.getThreadController().flush();
		myIsValid = false;
		MomentModelDelta delta = myHost.requestDelta();
		if (delta == null) {
			AppLog.logSevere("MomentWeatherController, delta is null");
			return;
		}
		delta.weather = true;
	}
	
	/**
	 * Recomputes at most once per invalidation. Further calls do nothing until invalidate runs
	 * again.
	 */
	public void apply() {
		if (!myIsValid) {
			validate();
			myIsValid = true;
		}
	}
	
	/**
	 * Debug overrides run after the weather is chosen, so their values win. myWeather.apply runs
	 * last, on the combined result.
	 */
	private void validate() {
		updateLiveTimer();
		updateWeather();
		debugOverrideWeather();
		myWeather.apply();
	}
	
	private void updateWeather() {
		// The original-weather record is reset on every pass. Only fillOriginal fills it again, on
		// paths that show forecast data in place of current weather.
		myWeather.originalWeather.clear();
		if (myHost.moment.isLive()) {
			updateLiveWeather();
			return;
		}
		LocationWeather w = myHost.location.weather;
		long momentTime = myHost.moment.getTime();
		long now = TimeUtils.getNow();
		
		// min is local now in the moment's time zone, and max is the moment's local time. With a
		// limit of 3, a moment 4 days ahead is flagged limited.
		long min = TimeUtils.getLocalTimeAt(myHost.moment.getTimeZone());
		long max = myHost.moment.getLocalTime();
		myWeather.setLimited(myLimitedDaysCount != -1 && TimeUtils.diffDays(max, min) >= myLimitedDaysCount);
		
		// Hours from now to the moment. A moment 90 minutes ahead gives 1.5, and a past moment
		// gives a negative value.
		float diffHours = (momentTime - now) / 1000f / 60f / 60f;
		if (diffHours <= 0) {
			if (Math.abs(diffHours) < MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS) {
				// time is in the past but so little it can be viewed as current
				reflectCurrent();
			}
			else {
				// time is far in the past
				myWeather.clear(); // clear to say there is no info
			}
		}
		else {
			ForecastWeather forecast = w.forecast;
			WeatherInterval nearestInterval = forecast.findForecastIntervalForGmt(momentTime);
			float liveRadius = MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS;
			float liveTransitionTime = MomentWeather.DEFAULT_CLOUD_TRANSITION_TIME_HOURS;
			if (Math.abs(diffHours) < liveRadius) {
				if (nearestInterval == null) {
					updateLiveWeather();
				}
				else {
					// For the "foreca" provider, moments more than 0.5 hours ahead use the
					// forecast directly, and nearer ones blend over the window [now, now+30 min].
					// Other providers show live weather until radius (liveRadius minus the
					// transition time), then blend between time0 and time1.
					boolean isForeca = "foreca".equals(forecast.getDataProviderId());
					float radius = liveRadius - liveTransitionTime;
					long time0 = (long)(now + radius * 60 * 60 * 1000);
					long time1 = (long)(now + liveRadius * 60 * 60 * 1000);
					if (isForeca) {
						if (diffHours > 0.5) {
							reflectForecast(momentTime, nearestInterval);
							return;
						}
						// blend from current weather into the forecast over the next 30 minutes
						time0 = now;
						time1 = (long)(now + 30 * 60 * 1000f);
					}
					else {
						if (diffHours < radius) {
							updateLiveWeather();
							return;
						}
					}
					// t is the moment's fraction of the way through [time0, time1]. For example,
					// with foreca and a moment 15 minutes ahead, t = 15/30 = 0.5 and the window
					// length passed on is 30 minutes. Both branches keep t within 0 to 1.
					float t = (float) (momentTime - time0) / (time1 - time0);
					interpolateBetweenCurrentAndForecast(t, nearestInterval, (long)((time1 - time0) / (1000.0 * 60.0)));
				}
			}
			else {
				// Here the moment is beyond the live radius in the future. If it also falls before
				// the first forecast interval and no interval covers it, live weather is shown
				// instead of clearing.
				WeatherInterval firstForecastInterval = w.forecast.getForecastIntervals().size() != 0 ? w.forecast.getForecastIntervals().get(0) : null;
				boolean isMomentInPast = firstForecastInterval != null && momentTime < firstForecastInterval.getStart();
				if (nearestInterval == null && firstForecastInterval != null && isMomentInPast) {
					updateLiveWeather();
				}
				else {
					// interesting case when momentTime is far in the future
					if (!forecast.have()) myWeather.clear(); // no forecast information
					else if (nearestInterval == null) {
						myWeather.clear(); // no interval found
					}
					else {
						reflectForecast(momentTime, nearestInterval);
					}
				}
			}
		}
	}

	/**
	 * Expired current weather is replaced by the forecast interval covering now. Fresh
	 * "foreca-nowcasting" data may be replaced by a nowcasting interval. Otherwise current weather
	 * is shown.
	 */
	private void updateLiveWeather() {
		CurrentWeather c = myHost.location.weather.current;
		boolean isCurrentWeatherExpired = c.isExpired();
		if (isCurrentWeatherExpired) {
			updateLiveWeatherFromForecast();
			return;
		}

		boolean isForecaNowcasting = "foreca-nowcasting".equals(c.getLastResponseProviderId());
		if (isForecaNowcasting) {
			WeatherInterval interval = findLiveNowcastingInterval();
			if (interval != null) {
				reflectLiveNowcasting(interval);
				return;
			}
		}

		reflectCurrent();
	}

	private void reflectLiveNowcasting(WeatherInterval interval) {
		fillOriginal(myHost.location.weather.current);
		long time = TimeUtils.getNow();
		reflectForecast(time, interval);
	}

	/**
	 * Returns null while current weather is under 15 minutes old (negative ages count as 0), when
	 * the forecast provider is not "foreca", when no interval covers now, or when current weather
	 * is under an hour old and the interval is longer than 30 minutes. At age 40 minutes, a
	 * 60-minute interval gives null and a 15-minute interval is returned.
	 */
	private WeatherInterval findLiveNowcastingInterval() {
		LocationWeather lw = this.myHost.location.weather;
		CurrentWeather c = lw.current;
		long gmt = TimeUtils.getNow();
		long age = gmt - c.getUpdateTime();
		if (MAIN_ACTIVITY_LOCATION_NAME.equals(this.myHost.getName())) AppLog.log("live-nowcasting, current.min=" + (age / 1000 / 60));
		if (age < 0) age = 0;
		WeatherInterval result = null;
		if (age < NOWCASTING_EXPIRATION_AGE_MS) return null;

		ForecastWeather fw = lw.forecast;
		String providerId = fw.resolveProviderId();
		if (!"foreca".equals(providerId)) return null;
		WeatherInterval interval = fw.findForecastIntervalForGmt(gmt);
		if (interval == null) return null;
		long duration = interval.getEnd() - interval.getStart();
		if (age < 60 * 60 * 1000 && duration > 30 * 60 * 1000) return null;
		result = interval;
		return result;
	}

	private void updateLiveWeatherFromForecast() {
		LocationWeather lw = myHost.location.weather;
		CurrentWeather c = lw.current;
		long now = TimeUtils.getNow();
		WeatherInterval interval = lw.forecast.findForecastIntervalForGmt(now);
		if (interval == null) {
			reflectCurrent();
		}
		else {
			fillOriginal(c);
			reflectForecast(now, interval);
		}
	}
	
	/**
	 * updateLiveWeather first fills myWeather with live content. The forecast interval's weather
	 * is then blended in by t.
	 */
	private void interpolateBetweenCurrentAndForecast(float t, WeatherInterval interval, long intervalLength) {
		updateLiveWeather();
		MomentWeather targetWeather = myWeather;
		MomentWeather sourceWeather = interval.getWeather();
		interpolateWeather(t, targetWeather, sourceWeather, intervalLength);
	}

	private void reflectCurrent() {
		CurrentWeather c = myHost.location.weather.current;
		myWeather.setContent(c.getWeather());
		myWeather.setExpired(c.isExpired());
		myWeather.setSource("current");
		myWeather.providerId = c.getLastResponseProviderId();
		myWeather.link = c.getWeatherLink();
	}

	/**
	 * Copies the interval's weather. If a next interval exists, it then blends toward that next
	 * interval's weather by how far momentTime is into this one. For an interval from 12:00 to
	 * 15:00 and a moment at 13:30, t is 0.5 and the length is 180 minutes.
	 */
	private void reflectForecast(long momentTime, WeatherInterval interval) {
		ForecastWeather f = myHost.location.weather.forecast;
		if (MAIN_ACTIVITY_LOCATION_NAME.equals(this.myHost.getName())) {
			AppLog.log(
					"Live weather reported from forecast, provider=" + f.resolveProviderId() +
							", client=" + this.myHost.location.name + "\n" +
							"Forecast interval...\n" +
							"start=" + TimeUtils.formatDateTime(interval.getStart()) + "\n" +
							"end=" + TimeUtils.formatDateTime(interval.getEnd()) +
							"\n\n"
			);
		}
		LocationWeather w = myHost.location.weather;
		TaskError e = f.error;
		if (e != null) myWeather.setError(e);
		myWeather.setContent(interval.getWeather());
		myWeather.apply();
		myWeather.setExpired(false);
		long updateTime = interval.updateTime;
		// When the interval has no update time, the forecast's long-term update time is used
		// instead, and the gap is logged.
		if (TimeUtils.isZero(updateTime)) {
			Crashlytics.logException(new IllegalStateException("updateTime missing"));
			updateTime = f.getLongtermUpdateTime();
		}
		myWeather.updateTime.value = updateTime;
		if (interval.requestId == null) {
			Crashlytics.logException(new IllegalStateException("requestId missing"));
		}
		myWeather.setSource(interval.requestId);
		myWeather.providerId = f.getDataProviderId();
		myWeather.link = f.getWeatherLink();
		
		if (interval.getNext() != null) {
			long intervalLength = (interval.getEnd() - interval.getStart());
			float t = (float) (momentTime - interval.getStart()) / intervalLength;
			MomentWeather targetWeather = myWeather;
			MomentWeather sourceWeather = interval.getNext().getWeather(); 
			interpolateWeather(t, targetWeather, sourceWeather, intervalLength / (1000 * 60));
		}
	}

	private void interpolateWeather(float t, MomentWeather targetWeather, MomentWeather sourceWeather, long cloudsDurationMinutes) {
		targetWeather.temperature.interpolate(sourceWeather.temperature, t);

		Wind w0 = targetWeather.wind;
		Wind w1 = sourceWeather.wind;
		w0.speed.interpolate(w1.speed, t);
		w0.gustsSpeed.interpolate(w1.gustsSpeed, t);
		w0.direction.interpolate(w1.direction, t);

		targetWeather.pressure.interpolate(sourceWeather.pressure, t);
		targetWeather.humidity.interpolate(sourceWeather.humidity, t);

		// clouds and visibility change only during the last 40 minutes of the interval
		float ct = ((long)(cloudsDurationMinutes * t) - (cloudsDurationMinutes - 40f)) / 40f;
		// ct rises from 0 to 1 over the last 40 minutes of cloudsDurationMinutes. For a duration
		// of 180: t=0.9 gives (162-140)/40 = 0.55, while t=0.5 gives a negative value and leaves
		// visibility and clouds unchanged. Durations under 40 minutes start with ct above 0, and
		// ct is capped at 1.
		if (ct > 1) ct = 1f;
		if (ct >= 0f) {
			targetWeather.visibility.interpolate(sourceWeather.visibility, ct);
			Clouds sc = targetWeather.sky.clouds;
			Clouds sc1 = sourceWeather.sky.clouds;
			// The target keeps its own clouds. A transition phase and the next clouds are recorded
			// only when the two cloud values differ.
			if (!ObjectUtils.equal(sc.getValue(), sc1.getValue())) {
				targetWeather.sky.setCloudsTransitionPhase(ct);
				targetWeather.sky.cloudsNext.setString(sc1);
			}
		}
	}

	/**
	 * Records the current weather's source, error, availability, expiry and update time next to
	 * the forecast-based content shown in myWeather.
	 */
	private void fillOriginal(CurrentWeather c) {
		MomentWeatherOriginal o = myWeather.originalWeather;
		o.source = "current";
		o.error = c.weather.getError();
		o.have = c.have();
		o.expired = c.isExpired();
		o.updateTime = c.getUpdateTime();
	}

	/**
	 * The tick listener is subscribed only while the moment is live and the provider is
	 * "foreca-nowcasting". The contains check prevents adding it twice.
	 */
	private void updateLiveTimer() {
		String pid = myHost.location.weather.current.getLastResponseProviderId();
		boolean isNeeded = myHost.moment.isLive() && "foreca-nowcasting".equals(pid);

		RsTimer timer = myHost.location.getManager().getLiveTimer();
		boolean isNow = timer.getTickSignal().contains(onLiveTick);
		if (isNeeded != isNow) {
			if (isNeeded) timer.getTickSignal().add(onLiveTick);
			else timer.getTickSignal().remove(onLiveTick);
		}
	}

	/**
	 * The work runs later through callSoon. It re-checks disposal and the nowcasting condition
	 * there, because either can change before it runs.
	 */
	private Listener<Event> onLiveTick = new Listener<Event>() {
		public void onEvent(Event event) {
			if (MAIN_ACTIVITY_LOCATION_NAME.equals(myHost.getName())) AppLog.log("MomentWeatherController.onLiveTick(), name=" + myHost.getName());
			myHost.location.getThreadController().callSoon(() -> {
				if (isDisposed()) return null;
				String pid = myHost.location.weather.current.getLastResponseProviderId();
				boolean isNowcasting = myHost.moment.isLive() && "foreca-nowcasting".equals(pid);
				if (isNowcasting) {
					WeatherInterval lastInterval = myLastLiveNowcastingInterval;
					WeatherInterval interval = findLiveNowcastingInterval();
					if (lastInterval != interval) {
						reflectLiveNowcasting(interval);
					}
				}
				return null;
			});
		}
	};

	/**
	 * Changes to the debug weather re-invalidate on the thread controller's queue rather than
	 * directly.
	 */
	private Listener onDebugWeatherChange = new Listener() {
		public void onEvent(Object event) {
			myHost.location.getThreadController().callSoon(() -> {
				invalidate();
				return null;
			});
		}
	};
	
	/**
	 * Each field the debug weather provides overwrites the target's field. Debug precipitation
	 * also clears visibility. A debug thunderstorm sets the description to "Thunderstorm", and if
	 * the thunderstorm is present it forces overcast clouds.
	 */
	private void debugOverrideWeather() {
		if (myDebugWeather == null) return;
		MomentWeather targetWeather = myWeather;
		MomentWeather sw = myDebugWeather; 
		if (sw.have) targetWeather.have = true; 
		if (sw.temperature.isProvided()) {
			targetWeather.temperature.setNumber(sw.temperature);
		}
		if (sw.sky.clouds.getValue() != null) {
			targetWeather.sky.clouds.setString(sw.sky.clouds);
		}
		if (sw.sky.precipitation.isProvided()) {
			targetWeather.sky.precipitation.setContent(sw.sky.precipitation);
			targetWeather.visibility.clear();
		}
		if (sw.sky.thunderstorm.isProvided()) {
			targetWeather.sky.thunderstorm.setContent(sw.sky.thunderstorm);
			targetWeather.sky.description.setValue("Thunderstorm");
			if (sw.sky.thunderstorm.have()) {
				targetWeather.sky.clouds.setValue("overcast");
			}
		}
		if (sw.wind.speed.isProvided()) {
			targetWeather.wind.speed.setNumber(sw.wind.speed);
			targetWeather.wind.speed.calm = sw.wind.speed.calm;
			targetWeather.wind.gustsSpeed.setNumber(sw.wind.gustsSpeed);
		}
		if (sw.wind.direction.isProvided()) {
			targetWeather.wind.direction.setNumber(sw.wind.direction);
			targetWeather.wind.direction.variable = sw.wind.direction.variable;
		}
		if (sw.visibility.isProvided()) {
			targetWeather.visibility.set(sw.visibility);
		}
		if (sw.humidity.isProvided()) {
			targetWeather.humidity.setNumber(sw.humidity);
		}
	}
	
	/**
	 * Passing null drops the override from the next apply onward. A non-null value is subscribed
	 * so that its edits trigger recalculation.
	 */
	public void setDebugWeather(MomentWeather value) {
		myDebugWeather = value;
		if (value != null) {
			value.onChange.add(onDebugWeatherChange);
		}
		invalidate();
	}
	
	/**
	 * Creates an empty debug weather on first access and subscribes to it, so later edits to it
	 * trigger recalculation.
	 */
	public MomentWeather getDebugWeather() {
		if (myDebugWeather == null) {
			myDebugWeather = new MomentWeather();
			myDebugWeather.onChange.add(onDebugWeatherChange);
		}
		return myDebugWeather;
	}
	
	/**
	 * Ignores an unchanged value. The invalidation is queued through callSoon rather than run
	 * immediately.
	 */
	public void setLimitedDaysCount(final int value) {
		if (myLimitedDaysCount == value) return;
		myLimitedDaysCount = value;
		myHost.location.getThreadController().callSoon(() -> {
			invalidate();
			return null;
		});
		
	}
	
	/**
	 * Only dispose sets myWeather to null.
	 */
	private boolean isDisposed() {
		return myWeather == null;
	}
}
