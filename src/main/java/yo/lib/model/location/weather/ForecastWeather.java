/*
 * Keeps a location's forecast as one time-ordered list of WeatherInterval objects, with an
 * optional run of 15-minute "nowcasting" intervals placed ahead of the longterm "forecast" record
 * read from the weather cache. Cache changes, provider changes, location changes and the setters
 * call update(). On the next main-thread frame, update() starts a CacheEntitiesRequestTask, and
 * that task's finish callback feeds threadUpdate(). threadUpdate() rebuilds the ranges, the merged
 * list and an hour grid, then dispatches onChange. Lookups by GMT use arithmetic: times inside the
 * nowcasting range map to an index in 15-minute steps, and later times go through the hour grid. A
 * timer flags the data expired 14 hours after the longterm update time, and dispose() detaches the
 * listeners the constructor registered with WeatherManager.
 */
package yo.lib.model.location.weather;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.TaskError;
import rs.lib.collect.CollectionUtils;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.defer.Controller;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskStartEvent;
import rs.lib.task.WrapperTask;
import rs.lib.time.DateRange;
import rs.lib.time.TimeUtils;
import rs.lib.timer.RsTimer;
import rs.lib.util.ObjectUtils;
import rs.lib.Engine;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadFromCacheTask;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.ForecastWeatherRecord;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.SmartVisibility;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.yodata.YoNumber;

public final class ForecastWeather {
	private static final String LOG_TAG = "ForecastWeather";
	private WeatherLink myWeatherLink;
	private String myLastResponseProviderId;
	private String myUserPageUrl;
	private java.util.List<WeatherInterval> myForecastIntervals;
	/**
	 * Maps each whole hour, counted from the first longterm interval kept after nowcasting, to an
	 * index in myForecastIntervals; null until buildHourGrid runs with a longterm record.
	 */
	private java.util.List<Long> myHourGrid;
	private DateRange myGmtRange;
	private DateRange myLongtermGmtRange;
	/**
	 * Range covered by the nowcasting intervals, which sit at the front of myForecastIntervals;
	 * null when there is no nowcasting record.
	 */
	private DateRange myNowcastingGmtRange;
	private long myLongtermUpdateTime;
	private long myFinishTime;
	/**
	 * 50400 seconds is 14 hours of longterm data age before isExpired() turns true.
	 */
	private static final long EXPIRATION_AGE_SEC = 50400L;
	/**
	 * Each nowcasting interval must be exactly 15 minutes (900000 ms); fillNowcasting rejects the
	 * whole record otherwise, and findFpIndexInNowcasting divides by this length.
	 */
	private static final int INTERVAL_MINUTE_COUNT = 15;
	private boolean myIsDisposed;
	private RsTimer myExpirationTimer;
	public Listener<Event> onLocationInfoReady = (event) -> {
	};
	public EventDispatcher onChange;
	private boolean myIsAutoUpdate = false;

	private WeatherUpdater myAutoUpdater;
	private boolean myIsExpired = false;
	private String myProviderId;
	/**
	 * Scratch number reused by findTemperatureForGmt to avoid an allocation per call, so each call
	 * overwrites it.
	 */
	private YoNumber myTempYoNumber = new YoNumber();
	/**
	 * Index of the last nowcasting interval in myForecastIntervals, or -1 when none; buildHourGrid
	 * starts right after it.
	 */
	private int myNowcastingEndIndex;
	public EventDispatcher onNewTask;


	/**
	 * Re-announces load tasks that belong to this forecast on onNewTask, wrapped in a WrapperTask.
	 * The request fields are read before deferring, and ownership is checked after the switch
	 * through myThreadController.
	 */
	private Listener<Event> onLoadTaskLaunch = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (myIsDisposed) {
				return;
			}
			final WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)event).getTypedTarget();
			final WeatherRequest request = task.getRequest();
			final String locationId  = request.getLocationId();
			final String requestId = request.getRequestId();
			myThreadController.callSoon(new Function0<Unit>() {
				@Override
				public Unit invoke() {
					if (myIsDisposed) {
						return null;
					}
					WrapperTask t = new WrapperTask(task, "ForecastWeather, onLocationLaunch(), ThreadSwitchTask");
					if (getResolvedId() == null) {
						return null;
					}
					// Only the location's resolved id with request id "forecast" counts;
					// nowcasting or other locations' tasks are ignored.
					boolean isOurs = (ObjectUtils.equal(locationId, getResolvedId()) && requestId.equals("forecast"));
					if (!isOurs) {
						return null;
					}
					TaskStartEvent e = new TaskStartEvent(t);
					onNewTask.dispatch(e);
					return null;
				}
			});
		}
	};
	/**
	 * A cache write for this location's "forecast" request rebuilds the intervals; events without
	 * a location or request id are dropped before the thread switch.
	 */
	private Listener<Event> onWeatherChange = new Listener<Event>() {
		@Override
		public void onEvent(Event baseEvent) {
			final WeatherCache.WeatherChangeEvent e = (WeatherCache.WeatherChangeEvent)baseEvent;
			final String locationId = e.locationId;
			final String requestId = e.requestId;
			if (locationId == null || requestId == null) {
				return;
			}
			myThreadController.callSoon(new Function0<Unit>() {
				@Override
				public Unit invoke() {
					boolean isOurs = locationId.equals(getResolvedId()) && requestId.equals("forecast");
					if (!isOurs) {
						return null;
					}
					update();
					return null;
				}
			});
		}
	};

	private Controller myThreadController;
	/**
	 * On a global provider change, rebuilds the auto-updater request so it uses the new provider,
	 * re-reads the cache, schedules a non-forced reload for the next frame and notifies listeners
	 * at once.
	 */
	private Listener<Event> onGlobalProviderChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			myThreadController.callSoon(new Function0<Unit>() {
				@Override
				public Unit invoke() {
					if (myIsDisposed) {
						return null;
					}
					String locationId = myLocation.getId();
					if (locationId == null) {
						return null;
					}
					WeatherRequest request = createRequest();
					myAutoUpdater.setRequest(request);
					update();
					
					// call delayed reload
					Engine.getInstance().mainThreadController.callNextFrame(() -> {
						if (myIsDisposed) {
							return null;
						}
						reload(false);
						return null;
					});
					
					DataEvent e = new DataEvent(rs.lib.core.event.Event.Companion.getChange(), new Object());
					onChange.dispatch(e);
					return null;
				}
			});
		}
	};
	/**
	 * Fired by myExpirationTimer once the delay set in updateExpired has passed.
	 */
	private Listener<Event> tickExpired = (event) ->  {
		setExpired(true);
	};
	/**
	 * The task is captured before myEntitiesRequestTask is cleared, because threadUpdate runs a
	 * frame later and may see a newer task in the field by then.
	 */
	private Task2.OnFinishListener onEntitiesRequestTaskFinish = new Task2.OnFinishListener() {
		@Override
		public void onFinish(final TaskEvent e) {
			final CacheEntitiesRequestTask task = myEntitiesRequestTask;
			if (task == null) throw new IllegalStateException("task is null");
			myThreadController.callNextFrame(() -> {
				if (!myIsDisposed) {
					threadUpdate(task);
				}
				return null;
			});
			myEntitiesRequestTask = null;
		}
	};
	private CacheEntitiesRequestTask myEntitiesRequestTask;
	/**
	 * Builds the request through the location's manager with the current myProviderId and copies
	 * the location's clientItem onto it.
	 */
	public WeatherRequest createRequest(String weatherRecordId, String requestId) {
		WeatherRequest r = myLocation.getManager().createWeatherRequest(weatherRecordId, requestId, myProviderId);
		r.clientItem = myLocation.clientItem;
		return r;
	}

	private Location myLocation;

	public TaskError error;

	public JSONObject myDebugJson;
	
	/**
	 * Registers with WeatherManager's task, cache and provider signals; these hold a reference
	 * until dispose() removes them.
	 */
	public ForecastWeather(Location location) {
		myLocation = location;
		myThreadController = location.getThreadController();
		setForecastIntervals(new java.util.ArrayList<WeatherInterval>());
		
		myAutoUpdater = new WeatherUpdater(location);
		myAutoUpdater.name = "forecast/" + myLocation.name;
		
		myWeatherLink = new WeatherLink();


		onNewTask = new EventDispatcher<>();
		WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
		
		WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange);
		WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);

		// Delay is replaced in updateExpired before each start.
		myExpirationTimer = new RsTimer(1000L, 1);
		myExpirationTimer.getTickSignal().add(tickExpired);

		onChange = new EventDispatcher<>();
	}
	
	/**
	 * Cancels any pending cache read, so its finish callback does not fire, and detaches every
	 * listener. The auto-updater, location and controller are released a frame later, so callbacks
	 * already queued for that frame still find them; update() and the other callbacks test
	 * myLocation or myIsDisposed.
	 */
	public void dispose() {
		myIsDisposed = true;
		if (myEntitiesRequestTask != null) {
			myEntitiesRequestTask.cancel();
			myEntitiesRequestTask = null;
		}
		WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
		WeatherManager.geti().getCache().onWeatherChange.remove(onWeatherChange);
		WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);
		
		myExpirationTimer.getTickSignal().remove(tickExpired);
		myExpirationTimer.stop();
		myExpirationTimer = null;

		setForecastIntervals(null);

		Engine.getInstance().mainThreadController.callNextFrame(() -> {
			myAutoUpdater.dispose();
			myAutoUpdater = null;
			myLocation = null;
			myThreadController = null;
			return null;
		});
	}
	
	/**
	 * Gives the auto-updater a request for the location's current id, then re-reads the cache.
	 */
	public void onLocationChange() {
		WeatherRequest request = createRequest();
		myAutoUpdater.setRequest(request);
		update();
	}

	public java.util.List<WeatherInterval> getForecastIntervals() {
		return myForecastIntervals;
	}
	
	public void setForecastIntervals(java.util.List<WeatherInterval> value) {
		myForecastIntervals = value;
	}
	
	
	/**
	 * Returns an existing load task for the resolved id, "forecast" and provider if one is
	 * running, otherwise starts a new one. forced=true skips the local and server caches and marks
	 * the request manual. Returns null when no YoServer instance exists.
	 */
	public WeatherLoadTask reload(boolean forced) {
		if (YoServer.geti() == null) {
			return null;
		}
		WeatherRequest request = createRequest();
		request.ignoreLocalCache = forced;
		request.ignoreServerCache = forced;
		request.manual = forced;
		WeatherManager wm = WeatherManager.geti();
		WeatherLoadTask task = wm.findWeatherTask(getResolvedId(), "forecast", request.getProviderId());
		if (task == null) {
			task = new WeatherLoadTask(request);
			task.start();
		}

		return task;
	}
	
	public WeatherRequest createRequest() {
		return createRequest(myLocation.getId(), "forecast");
	}
		
	/**
	 * Resets the expired flag and re-arms the timer from the longterm update time. Example:
	 * updated 1 hour ago gives age 3600, ttl 50400-3600=46800, and a delay of 46801000 ms. An age
	 * already past 50400 s marks it expired at once; a zero update time or a future one (negative
	 * age) leaves it unexpired with no timer.
	 */
	private void updateExpired() {
		setExpired(false);
		myExpirationTimer.stop();
		if (myLongtermUpdateTime == 0) {
			return;
		}
		long now = TimeUtils.getNow();
		final long age = (long)((now - myLongtermUpdateTime)/1000.0f);
		if (age < 0) {
			return;
		}
		long ttl = EXPIRATION_AGE_SEC - age;
		if (ttl < 0) {
			setExpired(true);
			return;
		}
		myExpirationTimer.setDelay(ttl * 1000 + 1000);
		myExpirationTimer.setResetOnStart(1);
		myExpirationTimer.start();
	}
	
	/**
	 * Dispatches onChange only when the flag actually flips.
	 */
	public void setExpired(boolean value) {
		if (myIsExpired == value) {
			return;
		}
		myIsExpired = value;
		DataEvent e = new DataEvent(rs.lib.core.event.Event.Companion.getChange(), new Object());
		onChange.dispatch(e);
	}

	public boolean isExpired() {
		return myIsExpired;
	}

	/**
	 * Deferred to the next main-thread frame so bursts of triggers collapse into cache reads on
	 * that thread. The myLocation null check covers a dispose() that has already released the
	 * location.
	 */
	private void update() {
		Engine.getInstance().mainThreadController.callNextFrame(() -> {
			if (myLocation == null) {
				return null;
			}
			mainUpdate();
			return null;
		});

	}

	/**
	 * Any earlier cache read is cancelled, so only the latest request reaches threadUpdate.
	 */
	private void mainUpdate() {
		if (myEntitiesRequestTask != null) {
			myEntitiesRequestTask.cancel();
			myEntitiesRequestTask = null;
		}
		myEntitiesRequestTask = new CacheEntitiesRequestTask();
		myEntitiesRequestTask.setOnFinishCallback(onEntitiesRequestTaskFinish);
		myEntitiesRequestTask.start();
	}

	/**
	 * Clears every derived value before rebuilding, so a missing record leaves an empty forecast
	 * rather than stale data. Order matters: readLongterm sets the longterm ranges that
	 * fillNowcasting merges against, and buildHourGrid needs myNowcastingEndIndex from
	 * fillNowcasting to skip the nowcasting prefix. onChange fires in every case.
	 */
	private void threadUpdate(CacheEntitiesRequestTask task) {
		myGmtRange = null;
		myNowcastingGmtRange = null;
		myLongtermGmtRange = null;
		myHourGrid = null;
		error = null;
		myFinishTime = 0;
		setForecastIntervals(new java.util.ArrayList<WeatherInterval>());
		myNowcastingEndIndex = -1;

		if (task.nowcastingRecord == null && task.longtermRecord == null) {
			DataEvent e = new DataEvent(rs.lib.core.event.Event.Companion.getChange(), new Object());
			onChange.dispatch(e);
			return;
		}
		if (task.longtermRecord != null) {
			readLongterm(task.longtermRecord);
		}
		if (task.nowcastingRecord != null) {
			fillNowcasting(task.nowcastingRecord);
		}
		if (task.longtermRecord != null) {
			buildHourGrid();
		}

		DataEvent e = new DataEvent(rs.lib.core.event.Event.Companion.getChange(), new Object());
		onChange.dispatch(e);
	}


	/**
	 * Validates the nowcasting intervals and prepends them to the longterm list. Any interval that
	 * is not 15 minutes long, or does not start at the previous one's end, drops the whole
	 * nowcasting record and leaves the longterm data as it was.
	 */
	private void fillNowcasting(WeatherCacheRecord nowcastingRecord) {

		java.util.List<WeatherInterval> intervals = ((ForecastWeatherRecord) nowcastingRecord).intervals;
		if (intervals.size() == 0) {
			AppLog.recordException(new IllegalStateException("nowcastingIntervals is empty"));
			return;
		}

		WeatherInterval first = intervals.get(0);
		WeatherInterval last = intervals.get(intervals.size() - 1);
		if (TimeUtils.isZero(first.getStart()) || TimeUtils.isZero(last.getEnd())) {
			AppLog.recordException(new IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"));
			return;
		}

		CurrentWeather currentWeather = myLocation.weather.current;

		// visibility patch
		SmartVisibility currentVisibility = currentWeather.getWeather().visibility;

		WeatherInterval prev = null;
		for(WeatherInterval i: intervals) {
			long length = i.getEnd() - i.getStart();
			if (length != INTERVAL_MINUTE_COUNT * 60 * 1000L) {
				Crashlytics.setString("request", createRequest().toString());
				Crashlytics.setString("start", TimeUtils.formatDateTime(i.getStart()));
				Crashlytics.setString("end", TimeUtils.formatDateTime(i.getEnd()));
				Crashlytics.setLong("lengthMs", length);
				Crashlytics.setString("request", createRequest().toString());
				AppLog.recordException(new IllegalStateException("Unexpected length of nowcasting interval, skipped"));
				return;
			}
			if (prev != null && i.getStart() != prev.getEnd()) {
				Crashlytics.setString("request", createRequest().toString());
				Crashlytics.setString("start", TimeUtils.formatDateTime(i.getStart()));
				Crashlytics.setString("end", TimeUtils.formatDateTime(i.getEnd()));
				Crashlytics.setLong("lengthMs", length);
				AppLog.recordException(new IllegalStateException("Nowcasting interval start does't match previous end"));
				return;
			}
			prev = i;
			// add visibility
			SmartVisibility visibility = i.getWeather().visibility;
			// Intervals without raw visibility that start no more than an hour after the current
			// weather's update time, or before it, borrow the current visibility.
			if (currentVisibility.isProvided() && !visibility.raw.isProvided() && i.getStart() - currentWeather.getUpdateTime() <= 60 * 60 * 1000) {
				visibility.set(currentVisibility);
			}
		}
		myNowcastingGmtRange = new DateRange(first.getStart(), last.getEnd());
		myNowcastingEndIndex = intervals.size() - 1;
		
		// merge nowcasting into forecast array
		if (myLongtermGmtRange == null) {
			myGmtRange = myNowcastingGmtRange;
			setForecastIntervals(intervals);
			return;
		}
		// Keeps longterm intervals that end at or after the nowcasting end. One that straddles it
		// is copied and its start moved. Example: nowcasting ends 10:00 and longterm 09:00-12:00
		// becomes 10:00-12:00; myLongtermGmtRange.start also moves to 10:00, so hour-grid lookups
		// count from there.
		java.util.ArrayList<WeatherInterval> list = new java.util.ArrayList<>(intervals);
		for (WeatherInterval interval: myForecastIntervals ) {
			if (interval.getEnd() >= last.getEnd()) {
				if (interval.getStart() < last.getEnd()) {
					// the longterm interval overlaps the nowcasting end, cut its start
					interval = new WeatherInterval(interval);
					interval.requestId = "forecast";
					interval.updateTime = myLongtermUpdateTime;
					interval.setStart(last.getEnd());
					myLongtermGmtRange.start = last.getEnd();
				}
				list.add(interval);
			}
		}
		setForecastIntervals(list);
	}

	/**
	 * Errors are kept even when the record also carries weather. The list is assigned from the
	 * record directly. An empty list or zero start/end stops before the ranges are set, so no hour
	 * grid is built from it later.
	 */
	private void readLongterm(WeatherCacheRecord longtermRecord) {
		TaskError e = longtermRecord.getError();
		if (e != null) {
			error = e;
		}
		
		ForecastWeatherRecord record = (ForecastWeatherRecord)longtermRecord;
		if (record.isWeatherLoaded()) {
			myLastResponseProviderId = record.providerId;
			myWeatherLink = record.link;
			myUserPageUrl = record.link.getUrl();
			myForecastIntervals = record.intervals;
			if (myForecastIntervals.size() == 0) {
				AppLog.logSevere("myForecastIntervals are empty, skipped");
				return;
			}
			myFinishTime = record.finish;
			
			WeatherInterval first = myForecastIntervals.get(0);
			WeatherInterval last = myForecastIntervals.get(myForecastIntervals.size() - 1);
			
			if (first.getStart() == 0 || last.getEnd() == 0) {
				Crashlytics.logException(new IllegalStateException("ForecastWeather.update(), start or end time is missing"));
				return;
			}

			myLongtermGmtRange = new DateRange(first.getStart(), last.getEnd());
			myGmtRange = new DateRange(first.getStart(), last.getEnd());
			myLongtermUpdateTime = record.getUpdateTime();
			updateExpired();
		}
	}

	/**
	 * Fills one grid entry per hour that each interval covers. Example: index 4 runs 10:00-13:00
	 * and index 5 runs 13:00-16:00, giving [4,4,4,5,5,5]. A mismatch between an interval's hour
	 * offset and the grid length is logged but filling goes on. An interval of more than 100 hours
	 * adds no entries and throws only when profiling is enabled.
	 */
	private void buildHourGrid() {
		
		int forecastPointCount = myForecastIntervals.size();
		// With nowcasting present, the grid starts at the first longterm interval after the merged
		// prefix.
		int startIndex = myNowcastingEndIndex != -1 ? myNowcastingEndIndex + 1 : 0;
		if (myForecastIntervals.size() == 0 || startIndex >= myForecastIntervals.size()) {
			return;
		}
		
		myHourGrid = new java.util.ArrayList<Long>();

		long firstHour = TimeUtils.getHoursSinceEpoch(myForecastIntervals.get(startIndex).getStart());
		
		// More than 500 points is treated as corrupt data and aborts the grid build with an
		// exception.
		if (forecastPointCount > 500 || forecastPointCount < 0) {
			throw new IllegalStateException("forecastPointCount is too big, value=" + forecastPointCount);
		}
		
		
		for (int i = startIndex; i < forecastPointCount; i++) {
			WeatherInterval fp = myForecastIntervals.get(i);
			long from = fp.getStart();
			long to = fp.getEnd();
			
			if (from > to) {
				Crashlytics.setString("from", TimeUtils.toDisplayString(from));
				Crashlytics.setString("to", TimeUtils.toDisplayString(to));
				Crashlytics.setString("request", createRequest().toString());
				AppLog.recordException(new IllegalStateException("forecast interval, from > to"));
				return;
			}

			long fromHoursSinceEpoch = TimeUtils.getHoursSinceEpoch(from);
			long nhours = TimeUtils.getHoursSinceEpoch(to) - fromHoursSinceEpoch;

			long expectedHourIndex = (fromHoursSinceEpoch - firstHour);
			
			if (expectedHourIndex != myHourGrid.size()) {
				Crashlytics.setLong("expectedHourIndex", expectedHourIndex);
				Crashlytics.setInt("grid.length", myHourGrid.size());
				Crashlytics.setString("request", createRequest().toString());
				AppLog.recordException(new IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"));
			}

			if (nhours > 100) {
				Crashlytics.setLong("nhours", nhours);
				Crashlytics.setString("from", TimeUtils.formatDateTime(from));
				Crashlytics.setString("to", TimeUtils.formatDateTime(to));
				Crashlytics.setString("location", myLocation.getId());
				Crashlytics.setString("name", myLocation.getInfo().getName());
				IllegalStateException e = new IllegalStateException("nhours is too big");
				if (BuildFlags.profilingEnabled) {
					throw e;
				} else {
					AppLog.recordException(e);
				}
			} else {
				pushPointIndexToGrid(myHourGrid, nhours, i);
			}
		}
	}
	
	
	private void pushPointIndexToGrid(java.util.List<Long> grid, long numberOfPoints, long pointIndex) {
		for (int i = 0; i < numberOfPoints; i++) {
			grid.add(pointIndex);
		}
	}
	
	public WeatherInterval findForecastIntervalForGmt(long gmt) {
		int index = findForecastPointIndexForGmt(gmt);
		return index == -1 ? null : myForecastIntervals.get(index);
	}
	
	/**
	 * Keeps intervals that overlap the span: each must end after fromTime and start no later than
	 * untilTime.
	 */
	public java.util.List<WeatherInterval> findForecastIntervals(final long fromTime, final long untilTime) {
		return CollectionUtils.filter(myForecastIntervals, new CollectionUtils.Predicate<WeatherInterval>() {

			@Override
			protected boolean condition() {
				return item.getEnd() > fromTime && item.getStart() <= untilTime;
			}
		});
	}
	
	/**
	 * Linearly blends toward the next interval's temperature by position within this one. Example:
	 * 12:00-15:00 at 13:00 gives fraction 1/3. Returns NaN when no interval covers gmt, and the
	 * bare temperature for an interval with no next one.
	 */
	public float findTemperatureForGmt(long gmt) {
		WeatherInterval interval = findForecastIntervalForGmt(gmt);
		if (interval == null) {
			return Float.NaN;
		}
		MomentWeather mw = interval.getWeather();
		YoNumber number = myTempYoNumber;
		number.setValue(mw.temperature.getValue());
		if (interval.getNext() != null) {
			float fraction = (float)(gmt - interval.getStart()) / (interval.getEnd() - interval.getStart());
			number.interpolate(interval.getNext().getWeather().temperature, fraction);
		}
		return number.value;
	}
	
	public MomentWeather findWeatherForGmt(long gmt) {
		WeatherInterval fp = findForecastIntervalForGmt(gmt);
		return fp == null ? null : fp.getWeather();
	}
	
	/**
	 * Returns -1 for gmt 0. The nowcasting range is tried first; a result beyond the list size is
	 * logged and the hour grid is used instead.
	 */
	public int findForecastPointIndexForGmt(long gmt) {
		if (gmt == 0) {
			return -1;
		}
		int result = -1;
		
		if (myNowcastingGmtRange != null) {
			
			result = findFpIndexInNowcasting(gmt);
			if (result > myForecastIntervals.size() - 1) {
				Crashlytics.setString("gmt", TimeUtils.formatDateTime(gmt));
				Crashlytics.setInt("result", result);
				Crashlytics.setInt("myForecastIntervals.size()", myForecastIntervals.size());
				Crashlytics.setString("myForecastIntervals[0]", myForecastIntervals.get(0).toString());
				Crashlytics.setString("myForecastIntervals[size - 1]", myForecastIntervals.get(myForecastIntervals.size() - 1).toString());
				Crashlytics.setString("myNowcastingGmtRange", myNowcastingGmtRange != null ? myNowcastingGmtRange.toString() : null);
				Crashlytics.logException(new IllegalStateException("Nowcasting index out of range"));
			}
			else if (result != -1) {
				return result;
			}
		}

		result = findFpIndexInHourGrid(gmt);

		return result;
	}
	
	private int findFpIndexInHourGrid(long gmt) {
		int result = -1;
		if (myLongtermGmtRange == null || myHourGrid == null) {
			return result;
		}

		// The longterm start is floored to a whole hour so grid indices line up. Example: start
		// 10:20, gmt 12:05 gives (12:05-10:00) = 2.08 h, so grid index 2.
		long gmtAtBeginningOfHour = (myLongtermGmtRange.start / (1000 * 60 * 60)) * (1000 * 60 * 60);
		
		int gridIndex = (int)Math.floor((gmt - gmtAtBeginningOfHour) / 1000.0f / 60.0f / 60.0f);
		if (gridIndex >= 0 && gridIndex <= myHourGrid.size() - 1) {
			return myHourGrid.get(gridIndex).intValue();
		}
		return result;
	}

	/**
	 * Example: 37 minutes after the range start gives 2220000 / 900000 = 2; this is also a valid
	 * index in the merged list because nowcasting intervals come first.
	 */
	private int findFpIndexInNowcasting(long gmt) {
		if (gmt >= myNowcastingGmtRange.start && gmt < myNowcastingGmtRange.end) {
			return (int)((gmt - myNowcastingGmtRange.start) / (INTERVAL_MINUTE_COUNT * 60 * 1000L));
		}
		return -1;
	}
	
	public boolean have() {
		return myForecastIntervals.size() != 0;
	}

	public long getLongtermUpdateTime() {
		return myLongtermUpdateTime;
	}
	
	public String resolveProviderId() {
		return myLocation.resolveProviderId("forecast");
	}
	
	public String getUserPageUrl() {
		return myUserPageUrl;
	}

	
	
	public DateRange getGmtRange() {
		return myGmtRange;
	}
	
	public long getFinishTime() {
		return myFinishTime;
	}

	private String getResolvedId() {
		return myLocation.getResolvedId();
	}
	
	/**
	 * Only a change of value is scheduled; the updater may already be released by dispose() when
	 * the frame runs.
	 */
	public void setAutoUpdate(final boolean value) {
		if (myIsAutoUpdate == value) {
			return;
		}
		myIsAutoUpdate = value;
		Engine.getInstance().mainThreadController.callNextFrame(() -> {
			WeatherUpdater autoUpdater = myAutoUpdater;
			if (autoUpdater != null) {
				autoUpdater.run(value);
			}
			return null;
		});
	}
	
	public WeatherUpdater getAutoUpdater() {
		return myAutoUpdater;
	}

	/**
	 * A non-null debug JSON replaces the cached longterm record on the next update.
	 */
	public void setDebugJson(JSONObject json) {
		myDebugJson = json;
		update();
	}

	/**
	 * Counts forecast days in the location's local time, using the record finish time when set,
	 * otherwise the range end. An end at or before 15:00 does not count its own day. Example:
	 * diffDays of 2 gives 3 days; a negative result is clamped to 0.
	 */
	public int findForecastDayCount() {
		if (myGmtRange == null) {
			return 0;
		}

        long finish = getFinishTime();
		long endMillis = TimeUtils.gmtToLocal(finish != 0 ? finish : myGmtRange.end, myLocation.getInfo().getTimeZone());

		long todayMillis = createTodayDate();

        int hour = TimeUtils.getHour(endMillis);
        if (hour <= 15) {
            endMillis -= 86400000L; // subtract a day
        }

		int daysDiff = Math.max(0, (int)TimeUtils.diffDays(endMillis, todayMillis) + 1);
		return daysDiff;
	}

	/**
	 * When the forecast start and today's local time differ by more than 5 days, the local time of
	 * the forecast start is used as "today" instead. Debug mode or missing data always uses the
	 * local time now.
	 */
	public long createTodayDate() {
		float timeZone = myLocation.getInfo().getTimeZone();
		long todayMillis = TimeUtils.getLocalTimeAt(timeZone);
		if (myGmtRange == null || BuildFlags.debugMode) {
			return todayMillis;
		}
		long rangeMillis = TimeUtils.gmtToLocal(myGmtRange.start, timeZone);
		long daysDiff = TimeUtils.diffDays(rangeMillis, todayMillis);
		if (daysDiff > 5) {
			AppLog.assertFailed("Date is setWrong on computer probably");
			return rangeMillis;
		}
		return todayMillis;
	}
	
	public boolean isDebugJson() {
		return myDebugJson != null;
	}

	public String getDataProviderId() {
		return 	myLastResponseProviderId;
	}

	public WeatherLink getWeatherLink() {
		return myWeatherLink;
	}

	public DateRange getLongTermGmtRange() {
		return myLongtermGmtRange;
	}

	public DateRange getNowcastingGmtRange() {
		return myNowcastingGmtRange;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("provider=" + myLastResponseProviderId + "\n" + "expired=" + isExpired() + "\n");
		for (int i = 0; i < myForecastIntervals.size(); i++) {
			WeatherInterval interval = myForecastIntervals.get(i);
			builder.append(i).append("  ").append(interval.toStringShallow()).append("\n\n");
		}
		return builder.toString();
	}

	/**
	 * A new provider id only matters for the next cache read, which update() starts.
	 */
	public void setProviderId(String providerId) {
		if (ObjectUtils.equal(myProviderId, providerId)) {
			return;
		}
		myProviderId = providerId;
		update();
	}

	public String toStringFirstPoint() {
		if (!have()) {
			return "no";
		}
		String result = "provider=" + myLastResponseProviderId + "\nexpired=" + isExpired();
		if (myForecastIntervals.size() != 0) {
			result += "\nfirst point\n" + myForecastIntervals.get(0).toString();
		}
		return result;
	}
	
	/**
	 * Reads the longterm record, and the nowcasting record when the providers allow it, from the
	 * cache. It stores clones in its public fields and calls finish() after both steps are done.
	 */
	private class CacheEntitiesRequestTask extends Task2 {

		public WeatherCacheRecord longtermRecord;
		public WeatherCacheRecord nowcastingRecord;
		

		@Override
		protected void doStart() {
			LocationManager locationManager = myLocation.getManager();
			// Geo-locations use the best transient record from the location manager instead of a
			// cache lookup by request.
			if (myLocation.isGeoLocation()) {
				locationManager.findBestTransientWeatherRecord(true, "forecast", (record) -> {
					onLongtermWeatherRecordReady(record);
				});
			}
			else {
				WeatherCache cache = WeatherManager.geti().getCache();
				WeatherRequest request = createRequest();
				cache.asyncRequestRecord(request, (record) -> {
					onLongtermWeatherRecordReady(record);
				});
			}
		}

		private void onLongtermWeatherRecordReady(WeatherCacheRecord record) {
			if (getMyIsDisposed() || isCancelled()) {
				return;
			}
			if (myDebugJson != null) {
				AppLog.log("myDebugJson is not null");
				record = new ForecastWeatherRecord("debug","debug","debug");
				record.readWeatherJson(myDebugJson);
			}
			// The nowcasting lookup uses the record's own location id when a record exists,
			// otherwise the resolved id.
			longtermRecord = null;
			String locationId = myLocation.getResolvedId();
			if (record != null) {
				longtermRecord = WeatherCacheRecord.clone(record);
				locationId = record.getLocationId();
			}
			String currentProviderId = myLocation.getProviderId("current");
			String forecastProviderId = myLocation.getProviderId("forecast");
			// Nowcasting is only requested when the current provider is "foreca-nowcasting" or the
			// forecast provider is "foreca"; otherwise the task finishes with the longterm record
			// alone.
			if (!"foreca-nowcasting".equals(currentProviderId) && !"foreca".equals(forecastProviderId)) {
				finish();
				return;
			}
			requestNowcastingRecord(locationId);
		}

		/**
		 * Reads the "nowcasting" request from the cache only. A record without loaded weather
		 * leaves nowcastingRecord null, and finish() still runs so threadUpdate is reached.
		 */
		private void requestNowcastingRecord(String locationId) {
			WeatherRequest request = createRequest(locationId, "nowcasting");
			final WeatherLoadFromCacheTask task = new WeatherLoadFromCacheTask(request);
			task.setOnFinishCallback((e) -> {
				if (isCancelled()) {
					return;
				}
				WeatherCacheRecord record = task.getRecord();
				if (record.isWeatherLoaded()) {
					nowcastingRecord = WeatherCacheRecord.clone(record);
				}
				finish();
			});
			task.start();
		}

	}
	
}
