/*
 * Keeps one location's weather fresh by scheduling reloads and starting or joining WeatherLoadTask
 * downloads. Every path converges on validate(), which is triggered by setRequest, timer ticks,
 * task completion, screen-on and connectivity broadcasts, and offline-state changes. validate()
 * checks the cached record asynchronously. validateStep2 then either arms the timer for the next
 * update time or calls sendRequest. The retry counter and last error source are shared between
 * onWeatherTaskFinish and validateStep2 to pick backoff intervals. run(true) must be called for
 * anything to happen, and dispose() undoes it.
 */
package yo.lib.model.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

import java.net.UnknownHostException;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.defer.Controller;
import rs.lib.defer.ControllerRegistry;
import rs.lib.download.OfflineState;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeUtils;
import rs.lib.timer.RsTimer;
import rs.lib.util.ObjectUtils;

import yo.lib.model.location.Location;
import yo.lib.model.weather.cache.WeatherCacheRecord;

/**
 * Operates automatic updating of the respective weather for a given location.
 * creates a timer that triggers weather forecast reload
 * starts registered WeatherLoadTask task
 */
public class WeatherUpdater {
	/**
	 * Created lazily on the first run(true) and reused afterwards. Its delay is reset before each
	 * start, and every tick calls validate().
	 */
	private RsTimer myTimer;
	private WeatherLoadTask myWeatherLoadTask;
	private WeatherRequest myRequest;
	private Exception mySetRequestTrace;
	private Location myLocation;
	public String name;
	private boolean myIsRunning;
	/**
	 * Captured at construction. The constructor refuses to build an updater when the current
	 * thread has no controller.
	 */
	private Controller myThreadController;
	/**
	 * In seconds.  
	 * Wait intervals for LAN failures.
	 */
	private static int[] LAN_RETRY_INTERVALS = new int[]{1, 1, 5, 10, 20, 60, 60*5};
	/**
	 * In seconds.
	 * Wait intervals for server failures.
	 */
	private static int[] DEFAULT_SERVER_RETRY_INTERVALS = new int[]{5, 10, 60, 60*5, 60*15, 60*30};
	/**
	 * Wait intervals in seconds for server failures.
	 */
	public static int[] LONG_CURRENT_RETRY_INTERVALS = new int[] {
			60 * 5,
			60 * 10,
			60 * 15, 
			60 * 30};
	/**
	 * Seconds, that is 10, 20 and 40 minutes. Like the other public table, it can be passed to
	 * setServerRetryIntervals to replace the default server table.
	 */
	public static int[] LONG_FORECAST_RETRY_INTERVALS = new int[] {
			60 * 10,
			60 * 20,
			60 * 40};
	/**
	 * Results of findErrorSource. NO means the task or record carried no error at all.
	 */
	private static int ERROR_SOURCE_NO = -1;
	private static int ERROR_SOURCE_UNKNOWN = 0;
	private static int ERROR_SOURCE_LAN = 1;
	private static int ERROR_SOURCE_NO_CONNECTION = 2;
	/**
	 * Copied into every request in sendRequest. For geolocations it also routes cache checks
	 * through the best transient record.
	 */
	public boolean background = false;
	
	private long debugInitTime = 0;
	private long debugRequestsCount = 0;
	/**
	 * Watchdog: if validate() runs 50 times within one 5-second window, it throws instead of
	 * looping forever.
	 */
	private static int INFINITE_LOOP_CHECK_SECONDS = 5;
	private static int INFINITE_LOOP_CHECK_COUNT = 50;
	private long myInifiniteLoopCheckStart;
	private int myInfiniteLoopCounter;
	/**
	 * Filled by log() and reset with each new watchdog window, so it holds only the lines from the
	 * current window.
	 */
	private String myInfiniteLoopLog;
	private String debugSevereLog = "";
	
	public WeatherUpdater(Location location) {
		myInfiniteLoopLog = "";
		myThreadController = ControllerRegistry.instance.currentController();
		if (myThreadController == null) {
			throw new RuntimeException("threadController is null");
		}
		debugInitTime = System.currentTimeMillis();
		myLocation = location;
	}
	
	/**
	 * run(false) goes first so the timer, receiver and offline listener are released while the
	 * context is still reachable. Detaching from the in-flight task afterwards stops its finish
	 * from calling back into a disposed updater.
	 */
	public void dispose() {
		run(false);
		myLocation = null;
		myThreadController = null;
		if (myWeatherLoadTask != null) {
			myWeatherLoadTask.getOnFinishSignal().remove(onWeatherTaskFinish);
			myWeatherLoadTask = null;
		}
		if (AppLog.touchLogging) log("WeatherUpdater.dispose(), name=" + name);
		Engine.getInstance().mainThreadController.flush();
	}
	
	private Listener<Event> tick = (Event e) -> {
		
		if (AppLog.touchLogging) log("WeatherUpdater.tick(), name=" + name);
		validate();
	};
	
	/**
	 * Called when the weather load task finishes.
	 */
	private Listener<Event> onWeatherTaskFinish = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (AppLog.touchLogging) log("WeatherUpdater.onWeatherTaskFinish(), name=" + name + ", request...\n" + myRequest);
			WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)event).getTypedTarget();
			Engine.getInstance().mainThreadController.flush();
			task.getOnFinishSignal().remove(this);
			myWeatherLoadTask = null;
			// A cancelled task changes no retry state. validate() simply looks again, possibly
			// joining or starting a new task.
			if (task.isCancelled()) {
				if (AppLog.touchLogging) log("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()");
				validate();
				return;
			}
			String errorId = null;
			TaskError error = task.getError();
			if (error != null) {
				errorId = error.getId();
				log("errorId=" + errorId);
			}

			int errorSource  = findErrorSource(errorId);
			// && binds tighter than ||. So a no-connection error resets the counter only when
			// connection detection is supported, because reconnecting then triggers its own retry.
			if (ERROR_SOURCE_NO == errorSource || ERROR_SOURCE_NO_CONNECTION == errorSource && myIsConnectionDetectionSupported) {
				myRetryCount = 0;
			} else {
				if (myLastErrorSource != errorSource) {
					myRetryCount = 0;
				}
				myRetryCount++;
			}
			myLastErrorSource = errorSource;
			// After a no-connection error, no revalidation happens here. The next attempt waits
			// for a connectivity broadcast, screen-on, an offline-state change or the timer.
			if (ERROR_SOURCE_NO_CONNECTION != errorSource) {
				if (AppLog.touchLogging) {
					if (ERROR_SOURCE_NO != errorSource) log("WeatherUpdater.onWeatherTaskFinish(), errorSource=" + errorSource);
				}
				validate();
			}
		}
		
	};
	
	private BroadcastReceiver myBroadcastReceived = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				if (AppLog.touchLogging) log("WeatherUpdater, onScreenOn()");
				validate();
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				onConnectivityAction(context);
			}
		}
		
	};
	
	private Listener<Event> onInternetAccessLockChange = (Event e) -> {

		log("WeatherUpdater.onInternetAccessLockChange()");
		validate();
	};

	/**
	 * Source of the previous failure. When the source changes, both this class's handlers restart
	 * the retry count.
	 */
	private int myLastErrorSource = ERROR_SOURCE_NO;
	private int myRetryCount = 0;
	/**
	 * Stored by reference and used for every non-LAN error. Index 0 is always read, so it must not
	 * be empty.
	 */
	private int myServerRetryIntervals[] = DEFAULT_SERVER_RETRY_INTERVALS;
	private boolean myIsConnected = false;
	/**
	 * When false, myIsConnected is pinned to true and every connectivity broadcast resets retries
	 * and revalidates.
	 */
	private boolean myIsConnectionDetectionSupported = true;
	
	/**
	 * The myIsRunning guard keeps register/unregister and add/remove calls paired. A repeated call
	 * returns after the flush without touching the receiver.
	 */
	public void run(boolean running) {
		if (AppLog.touchLogging) log("WeatherUpdater.validate(), run(), b=" + running + ", name=" + name);
		Context context = Engine.getInstance().getContext();
		Engine.getInstance().mainThreadController.flush();
		if (myIsRunning == running) {
			return;
		}
		myIsRunning = running;
		if (!myIsRunning) {
			myTimer.stop();
			myTimer.getTickSignal().remove(tick);
			context.unregisterReceiver(myBroadcastReceived);
			OfflineState.changeSignal.remove(onInternetAccessLockChange);
		} else {
			if (myTimer == null) {
				myTimer = new RsTimer(1000);
				myTimer.setName("WeatherUpdater/" + name);
			}
			// The tick listener is added on each start and removed on each stop, so it never
			// accumulates.
			myTimer.getTickSignal().add(tick);
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			context.registerReceiver(myBroadcastReceived, filter);
			myIsConnected = Engine.getInstance().isNetworkAvailable();
			if (!myIsConnectionDetectionSupported) {
				myIsConnected = true;
			}
			OfflineState.changeSignal.add(onInternetAccessLockChange);
			// Validation runs only after all listeners are attached, so a state change during the
			// first check is not missed.
			validate();
		}
		
	}
	
	/**
	 * Used only for background geolocation updates. If the best transient record is already
	 * updated, the timer is armed from that record's download time. Otherwise the original cached
	 * record goes through validateStep2.
	 */
	private class OnBestWeatherRecordReady implements WeatherCacheRecord.Callback {
		
		private WeatherCacheRecord record;
		
		public OnBestWeatherRecordReady(WeatherCacheRecord record) {
			this.record = record;
		}

		@Override
		public void run(WeatherCacheRecord bestWeatherRecord) {
			// A null location means dispose() has already run, so a late callback does nothing.
			if (myLocation == null) {
				return;
			}
			long gmtNow = TimeUtils.getNow();
			if (AppLog.touchLogging) log("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=" + bestWeatherRecord);
			
			if (bestWeatherRecord != null && bestWeatherRecord.isUpdated()) {
				long  downloadTime = bestWeatherRecord.getDownloadTimeAsDate();
				if (downloadTime == 0) {
					throw new IllegalStateException("downloadTime is NaN");
				}
				long nextUpdateTime = downloadTime + WeatherManager.getUpdateDelaySec(bestWeatherRecord.getExpireAgeSec()) * 1000L;
				// Example: nextUpdateTime 10:30 and now 10:10 give a delay of 1,200,000 ms. A
				// nextUpdateTime already in the past falls back to 5 minutes.
				long delay = nextUpdateTime - gmtNow;
				if (AppLog.touchLogging) {
					log("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=" + delay / 1000 +  " sec, bestWeatherRecord.locationId=" + bestWeatherRecord.getLocationId());
					// A negative delay is reported here when touch logging is on. The 5-minute
					// fallback below applies either way.
					if (delay < 0) {
						Crashlytics.setLong("delay", delay);
						Crashlytics.setString("gmtNow", TimeUtils.toDisplayString(gmtNow));
						Crashlytics.setString("downloadTime", TimeUtils.toDisplayString(downloadTime));
						Crashlytics.setString("nextUpdateTime", TimeUtils.toDisplayString(nextUpdateTime));
						Crashlytics.setLong("bestWeatherRecord.getExpireAgeSec()", bestWeatherRecord.getExpireAgeSec());
						Crashlytics.logException(new IllegalStateException("WeatherUpdater, delay < 0"));
						delay = 60 * 5 * 1000;
					}
				}
				if (delay < 0) {
					delay = 60 * 5 * 1000;
				}
				myTimer.setDelay(delay);
				myTimer.start();
			} else {
				validateStep2(record);
			}
		}
		
	}
	
	/**
	 * Receives the cache record for myRequest and decides which scheduling path applies.
	 */
	private class OnCacheRecordReady implements WeatherCacheRecord.Callback {
		
		public OnCacheRecordReady() {
		}

		@Override
		public void run(WeatherCacheRecord aRecord) {
			if (myLocation == null) {
				return;
			}
			if (AppLog.touchLogging) log("WeatherUpdater.OnCacheRecordReady()");
			if (myLocation.isGeoLocation() && background) {
				// validate background updates for geolocations
				myLocation.getManager().findBestTransientWeatherRecord(true, myRequest.getRequestId(), new OnBestWeatherRecordReady(aRecord));
			} else {
				validateStep2(aRecord);
			}
		}
		
	}
	
	/**
	 * Runs the watchdog first. It then bails out when not running, offline or without a request.
	 * Next it joins any matching task already in flight. Only then does it ask the cache for a
	 * record, and the answer continues in OnCacheRecordReady.
	 */
	private void validate() {
		if (AppLog.touchLogging) log("validate(), request...\n" + myRequest);
		
		long ms = System.currentTimeMillis();
		long dms = ms - myInifiniteLoopCheckStart;
		// A negative difference means the wall clock moved backwards. That also starts a fresh
		// window rather than counting against the old one.
		if (dms > INFINITE_LOOP_CHECK_SECONDS * 1000 || dms < 0) {
			if (AppLog.touchLogging) log("myInifiniteLoopCheckStart reset, name=" + name);
			myInifiniteLoopCheckStart = ms;
			myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
			myInfiniteLoopLog = "";
		} else {
			myInfiniteLoopCounter--;
			if (AppLog.touchLogging) log("c=" + myInfiniteLoopCounter + ", myInifiniteLoopCheckStart=" + TimeUtils.toDisplayString(myInifiniteLoopCheckStart) + ", ms=" + ms);
			if (myInfiniteLoopCounter == 0) {
				Crashlytics.setString("name", name);
				Crashlytics.setString("myRequest", "" + myRequest);
				Crashlytics.setString("myInifiniteLoopCheckStart", TimeUtils.toDisplayString(myInifiniteLoopCheckStart));
				Crashlytics.setLong("ms", ms);
				String log = myInfiniteLoopLog;
				// Keeps only the last 1018 characters, prefixed with "[cut]". For a 1500-character
				// log, the offset is 482 and characters 482 to 1499 are kept.
				if (log.length() > 1018) {
					int cutOffset = Math.max(0, log.length() - 1018);
					log = "[cut]" + log.substring(cutOffset, cutOffset + 1018);
				}
				Crashlytics.setString("loopLog", log);
				throw new RuntimeException("Infinite loop");
			}
		}
		Engine.getInstance().mainThreadController.flush();
		
		if (AppLog.touchLogging) log("WeatherUpdater.validate(), name=" + name + ", running=" + myIsRunning + ", name=" + name + ", myWeatherLoadTask=" + myWeatherLoadTask);
		// skip if not running
		if (!myIsRunning) {
			if (AppLog.touchLogging) log("skip a");
			return;
		}
		// skip while offline
		if (OfflineState.isOffline()) {
			return;
		}
		if (myRequest == null) {
			if (AppLog.touchLogging) log("skip c");
			return;
		}
		
		// The timer is stopped before rescheduling. After this point, a request either joins a
		// task or ends in the cache callbacks, which restart the timer or send a request.
		myTimer.stop();
		// skip if loading is in progress
		if (myWeatherLoadTask != null) {
			if (AppLog.touchLogging) log("skip d");
			return;
		}
		String providerId = null;
		
		String locationId = myRequest.getLocationId();
		String requestId = myRequest.getRequestId();
		providerId = myRequest.getProviderId();
		// Joining a task another updater already started for the same location, request and
		// provider avoids a duplicate download.
		WeatherLoadTask task = WeatherManager.geti().findWeatherTask(locationId, requestId, providerId);
		if (task != null) {
			// sign in on current loading task completion
			if (task.isFinished()) {
				// Finished tasks are expected to have left the manager's registry, so finding one
				// here is a broken invariant.
				throw new IllegalStateException("Task is already finished");
			}
			task.getOnFinishSignal().add(onWeatherTaskFinish);
			myWeatherLoadTask = task;
			if (AppLog.touchLogging) log("skip e");
			return;
		}
		WeatherManager.geti().getCache().asyncRequestRecord(myRequest, new OnCacheRecordReady());
	}
	
	/**
	 * Turns the cached record into a next update time: a retry backoff after an error, or the
	 * manager's update delay after a success. It then arms the timer or downloads immediately.
	 */
	private void validateStep2(WeatherCacheRecord record) {
		String locationId = myRequest.getLocationId();
		String requestId = myRequest.getRequestId();
		String providerId = myRequest.getProviderId();
		
		long nextUpdateTime = 0L;
		long gmtNow = TimeUtils.getNow();
		long httpCacheAgeSec = 0L;
		long downloadTime = 0L;
		if (AppLog.touchLogging) {
			if (record == null) log("record is null");
			else log("record.getDownloadTime()=" + record.getDownloadTime());
		}
		// Reset on every check. It is set to true only on paths where the local cache must be
		// bypassed.
		myRequest.ignoreLocalCache = false;
		if (record != null && record.getDownloadTime() != null) {
			httpCacheAgeSec = record.getExpireAgeSec();
			String cacheProviderId = record.getProviderId();
			String cacheStationId = record.getStationId();
			// The record came from a different provider or station than the request now resolves
			// to, so its timing is irrelevant and fresh data is fetched.
			if (!ObjectUtils.equal(cacheProviderId, myRequest.resolveServerProviderId()) || !ObjectUtils.equal(cacheStationId, myRequest.getStationId())) {
				if (AppLog.touchLogging) log("before sendRequest(), cacheProviderId=" + cacheProviderId + ", myRequest.providerId=" + myRequest.getProviderId() +
						", cacheStationId=" + cacheStationId + ", myRequest.stationId=" + myRequest.getStationId());
				myRequest.ignoreLocalCache = true;
				sendRequest();
				return;
			}
			downloadTime = record.getDownloadTimeAsDate();
			if (downloadTime == 0) {
				// A missing download time is treated as now, so the next update is scheduled
				// relative to this check.
				downloadTime = TimeUtils.getNow();
				log("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
			}
			TaskError error = record.getError();
			if (error != null) {
				log("WeatherUpdater, locationId=" + locationId + ", requestId=" + requestId + ", node.error...\n" + error);
				String errorId = error.getId();
				// retry
				int intervalSec = 0;
				int errorSource = findErrorSource(errorId);
				if (myLastErrorSource != errorSource) {
					myRetryCount = 0;
					myLastErrorSource = errorSource;
				}
				int[] retryIntervals = myServerRetryIntervals;
				if (errorSource == ERROR_SOURCE_LAN) {
					retryIntervals = LAN_RETRY_INTERVALS;
				}
				if (myRetryCount == 0) {
					intervalSec = retryIntervals[0]; 
				} else {
					// Index is the retry count minus one, clamped to the last entry. LAN with
					// count 3 uses index 2, giving 5 s. LAN with count 10 clamps to index 6,
					// giving 300 s. A count of 0 also uses the first entry.
					int n = myRetryCount - 1 > retryIntervals.length - 1 ? retryIntervals.length - 1 : myRetryCount - 1;
					intervalSec = retryIntervals[n];
				}
				log("WeatherUpdater, RETRY. myRetryCount=" + myRetryCount + ", intervalSec=" + intervalSec + ", name=" + name + ", lastTime=" + downloadTime);
				// The backoff is measured from the failed attempt's download time, not from now.
				nextUpdateTime = downloadTime + (intervalSec * 1000L);
			} else {
				// A download time in the future cannot be trusted for scheduling, so the data is
				// refetched while bypassing the local cache.
				if (downloadTime > gmtNow) {
					log("before sendRequest(), downloadTime.getTime() > gmtNow.getTime(), downloadTime=" + TimeUtils.toDisplayString(downloadTime) +
							", gmtNow=" + TimeUtils.toDisplayString(gmtNow) + 
							", record.downloadTime=" + record.getDownloadTime() + ", locationId=" + locationId + ", requestId=" + requestId);
					myRequest.ignoreLocalCache = true;
					sendRequest();
					return;
				}
				long updateDelay = WeatherManager.getUpdateDelaySec(httpCacheAgeSec);
				nextUpdateTime = downloadTime + (updateDelay * 1000L);
			}
		}
		
		// Zero means there is no usable record or download time, so loading starts at once.
		if (nextUpdateTime == 0L) {
			if (AppLog.touchLogging) log("WeatherUpdater.validate(), nextUpdateTime is null, before sendRequest()");
			sendRequest();
		} else {
			long delay = nextUpdateTime - gmtNow;
			if (AppLog.touchLogging) {
				log("WeatherUpdater.validate(), name=" + name + ", delay=" + (delay / 1000 / 60) + " min, delay=" + delay + ", nextUpdateTime=" + TimeUtils.toDisplayString(nextUpdateTime) + ", gmt=" +
						TimeUtils.formatDateTime(TimeUtils.getNow()) + ", downloadTime=" + 
						TimeUtils.toDisplayString(downloadTime) +
						", downloadTimeText=" + record.getDownloadTime() + ", httpCacheAgeSec=" + httpCacheAgeSec);
			}
			// An overdue update bypasses the local cache so that the stale record is not returned
			// again.
			if (delay <= 0) {
				log("delay <= 0, sendRequest(), delay=" + delay);
				if (AppLog.touchLogging) log("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=" + delay);
				myRequest.ignoreLocalCache = true;
				sendRequest();
			} else {
				myTimer.setDelay(delay);
				myTimer.start();
			}
		}
	}
	
	
	/**
	 * Stamps the background flag and client item onto the request. The finish listener is attached
	 * before start() so completion is never missed, and myWeatherLoadTask makes validate() skip
	 * while the load runs.
	 */
	private void sendRequest() {
		if (AppLog.touchLogging) log("WeatherUpdater.sendRequest(), name=" + name + ", request...\n" + myRequest + ", retryCount=" + myRetryCount);
		debugRequestsCount++;
		myRequest.background = background;
		myRequest.clientItem = myLocation.clientItem;
		WeatherLoadTask task = new WeatherLoadTask(myRequest);
		task.setName(task.getName() + ", from " + "WeatherUpdater.sendRequest()" + ", thread=" + Thread.currentThread());
		myWeatherLoadTask = task;
		myWeatherLoadTask.getOnFinishSignal().add(onWeatherTaskFinish);
		try {
			task.start();
		} catch (OutOfMemoryError e) {
			// The lifetime is shown in hours, computed as milliseconds divided by 3,600,000.
			throw new RuntimeException("Looks like too many download threads, requestCount=" + debugRequestsCount + 
					", lifeTime=" + ((System.currentTimeMillis() - debugInitTime) / 3600000.0) + " hours\n" +
					"caused by " + ObjectUtils.stackTraceToString(e));
		}
	}
	
	/**
	 * Maps a task error id to a retry category. Only an UnknownHostException id counts as LAN, and
	 * "noConnection" counts as no connection. Any other id is unknown.
	 */
	private int findErrorSource(String errorId) {
		if (errorId == null) {
			return ERROR_SOURCE_NO;
		} else if (ObjectUtils.equal(errorId, UnknownHostException.class.getName())) {
			return ERROR_SOURCE_LAN;
		} else if (ObjectUtils.equal(errorId, "noConnection")) {
			return ERROR_SOURCE_NO_CONNECTION;
		} else {
			return ERROR_SOURCE_UNKNOWN;
		}
	}
	
	/**
	 * The call trace is captured on the caller's thread, but the change is applied on the main
	 * thread. Retries and the watchdog restart only when location, provider or station differ. A
	 * request with the same identity keeps its backoff progress.
	 */
	public void setRequest(WeatherRequest request) {
		mySetRequestTrace = new Exception();
		Engine.getInstance().mainThreadController.callSoon(() -> {
			if (myRequest == null || !ObjectUtils.equal(myRequest.getLocationId(), request.getLocationId()) || 
					!ObjectUtils.equal(myRequest.getProviderId(), request.getProviderId())
					|| !ObjectUtils.equal(myRequest.getStationId(), request.getStationId())
					) {
				
				myRetryCount = 0;
				
				// for task chains watchdog
				myInifiniteLoopCheckStart = System.currentTimeMillis();
				myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
				if (AppLog.touchLogging) AppLog.log("setRequest(), myInifiniteLoopCheckStart=" + TimeUtils.toDisplayString(myInifiniteLoopCheckStart) + ", myInfiniteLoopCounter=" + myInfiniteLoopCounter);
			}
			myRequest = request;
			if (AppLog.touchLogging) log("WeatherUpdater.setRequest(), main thread, locationId=" + request.getLocationId());
			validate();
			
			return null;
		});
	}
	
	
	public void setServerRetryIntervals(int[] serverRetryIntervals) {
		myServerRetryIntervals = serverRetryIntervals;		
	}
	
	/**
	 * When detection is unsupported, each broadcast retries right away. Otherwise only a real
	 * change in connected state triggers a check.
	 */
	private void onConnectivityAction(Context context) {
		if (!myIsConnectionDetectionSupported) {
			myRetryCount = 0;
			if (AppLog.touchLogging) log("WeatherUpdater.onConnectivityAction(), not supported");
			validate();
			return;
		}
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		if (myIsConnected != isConnected) {
			if (AppLog.touchLogging) {
				log("WeatherUpdater.onConnectivityAction(), connected=" + isConnected + ", name=" + name + ", activeNetwork=" + activeNetwork + ", extraInfo=" + (activeNetwork != null ? activeNetwork.getExtraInfo() : null));
			}
			myIsConnected = isConnected;
			if (isConnected) {
				// A fresh connection resets the count, so the next failure starts from the first
				// backoff interval.
				myRetryCount = 0;
			}
			log("WeatherUpdater.onConnectivityAction(), end");
			validate();
		}
	}
	
	/**
	 * Only updates the connection state. It does not trigger validate(), so the new setting takes
	 * effect at the next check.
	 */
	public void setConnectionDetectionSupported(boolean value) {
		if (myIsConnectionDetectionSupported == value) {
			return;
		}
		myIsConnectionDetectionSupported = value;
		if (value) {
			myIsConnected = Engine.getInstance().isNetworkAvailable();
		} else {
			myIsConnected = true;
		}
	}
	
	private void log(String s) {
		AppLog.log(s);
		StringBuffer b = new StringBuffer();
		long ms = TimeUtils.getLocalTimeNow();
		// Each line is prefixed with local time plus the millisecond remainder, so entries in the
		// loop log can be ordered within a second.
		b.append(TimeUtils.formatTime(ms)).append(".").append(ms % 1000).append(" ").append(s).append("\n");
		
		myInfiniteLoopLog += b;
	}
    
}
