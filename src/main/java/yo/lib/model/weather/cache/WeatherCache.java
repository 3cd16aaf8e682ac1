/*
 * Keeps an in-memory map of weather records keyed by location, request kind and provider, and
 * writes changed records as JSON files under the app's weather cache folder. afterWeatherDownload
 * sends each finished download to onWeatherDownloadError, which stamps an error on the record, or
 * to onWeatherDownloadSuccess, which parses current, nowcasting or forecast records and stores
 * them through updateCache and putRecord. Each change marks records save-pending, posts the
 * deferred validate step and dispatches a WeatherChangeEvent. Validate runs on the main thread: it
 * purges expired records and then starts a SaveTask. A save requested while one is running is
 * flagged and restarted when that task finishes.
 */
package yo.lib.model.weather.cache;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.thread.DeferredCall;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonDiskSaveTask;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.database.IOExecutor;
import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherLoadFromCacheTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.model.CurrentWeatherRecord;
import yo.lib.model.weather.model.ForecastWeatherRecord;

/**
 * Loads, handles and saves in cache weather data
 */
public class WeatherCache {
	public static final String CACHE_FILE_EXTENSION = ".json";
	private static final String LOG_TAG = "WeatherCache";
	/**
	 * Upper bound for the server's maxAge header; updateCache clamps larger values, e.g. 172800
	 * becomes 86400 (one day).
	 */
	private static final int MAX_AGE_LIMIT_SEC = 24 * 60 * 60;
	/**
	 * Records other than forecasts are purged once their download time is at least one day old;
	 * this is also the minimum gap between purges.
	 */
	private static long CURRENT_WEATHER_EXPIRATION_MS = 24 * 60 * 60 * 1000;
	/**
	 * Forecast records last five days, 432,000,000 ms.
	 */
	private static long FORECAST_WEATHER_EXPIRATION_MS = 5 * CURRENT_WEATHER_EXPIRATION_MS;

	/**
	 * Wall-clock time of the last completed purge; it starts at zero, so the first validate always
	 * purges.
	 */
	private long myLastPurgeGmt;

	/**
	 * Work posted by each change. Purging first drops expired records before getEntitiesForSaving
	 * collects from the map, so they are not written.
	 */
	private final Runnable onValidate = () -> {
		purgeEntities();
		save();
	};
	/**
	 * Set when save() is called while a task runs; the finish listener then starts one follow-up
	 * save covering everything marked since.
	 */
	private boolean myIsSavePending;
	private Task2 myRunningSaveTask;
	/**
	 * Runs when the current SaveTask finishes. It detaches itself, then either starts one more
	 * SaveTask for records marked pending meanwhile and re-registers on it, or clears
	 * myRunningSaveTask so the next save() starts fresh. Several save() calls during one run
	 * collapse into a single restart.
	 */
	private Listener<Event> onSaveTaskFinish = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			AppLog.log("WeatherCache.onSaveTaskFinish()");
			myRunningSaveTask.getOnFinishSignal().remove(this);
			if (myIsSavePending) {
				myIsSavePending = false;
				log("restarting save task ...");
				myRunningSaveTask = new SaveTask(getEntitiesForSaving());
				myRunningSaveTask.setName("myRunningSaveTask");
				myRunningSaveTask.getOnFinishSignal().add(this);
				try {
					myRunningSaveTask.start();
				}
				catch (OutOfMemoryError e) {
					// If the follow-up task cannot start for lack of memory, it is dropped so
					// myRunningSaveTask does not stay set and block later saves.
					AppLog.analyticsAssertAction("WeatherCache, myRunningSaveTask.start(), OutOfMemory");
					myRunningSaveTask.getOnFinishSignal().remove(this);
					myRunningSaveTask = null;
				}
			} else {
				myRunningSaveTask = null;
			}
		}
	};

	/**
	 * Receives a WeatherChangeEvent after each download result, each single-argument putRecord,
	 * and each putRecord call with fire set.
	 */
	public EventDispatcher onWeatherChange = new EventDispatcher<WeatherChangeEvent>();

	/**
	 * Receives a TaskEvent of the start type, targeting the SaveTask, when a save begins.
	 */
	public EventDispatcher onSaveTaskLaunch = new EventDispatcher<TaskEvent>();

	private String path = null;

	/**
	 * Keys come from createCacheKey. Iterating a ConcurrentHashMap while purgeEntities removes
	 * entries does not throw, since its key set iterator is weakly consistent.
	 */
	private Map<String, WeatherCacheRecord> myRecordMap = new ConcurrentHashMap<>();
	/**
	 * Posts onValidate to the engine's main thread controller.
	 */
	private final DeferredCall myValidateAction = new DeferredCall(onValidate, "WeatherCache.validate", Engine.getInstance().mainThreadController);

	private void purgeEntities() {
		ObjectUtils.assertMainThread();
		long purgeInterval = CURRENT_WEATHER_EXPIRATION_MS;
		// Purges at most once per CURRENT_WEATHER_EXPIRATION_MS; a validate within a day of the
		// last purge only saves.
		if (System.currentTimeMillis() - myLastPurgeGmt < purgeInterval) {
			return;
		}
		AppLog.logFormattedIfDebug(LOG_TAG, "purgeEntities: ");
		int purgedCount = 0;
		for (String id : myRecordMap.keySet()) {
			WeatherCacheRecord entity = myRecordMap.get(id);

			long term = CURRENT_WEATHER_EXPIRATION_MS;
			// Request id "forecast" gets the five-day term, and other ids such as current and
			// nowcasting get one day. For example, a current record downloaded 25 hours ago is
			// removed, while a forecast of the same age is kept.
			if ("forecast".equals(entity.getRequestId())) {
				term = FORECAST_WEATHER_EXPIRATION_MS;
			}
			if (System.currentTimeMillis() - entity.getDownloadTimeAsDate() >= term) {
				AppLog.logFormattedIfDebug(LOG_TAG, "purgeEntities: purging %s", id);
				myRecordMap.remove(id);
				purgedCount++;
			}
		}
		myLastPurgeGmt = System.currentTimeMillis();
		AppLog.logFormatted(LOG_TAG, "purgeEntities: purged %d. Record count %d", purgedCount, myRecordMap.size());
	}

	private void save () {
		AppLog.logTagged(LOG_TAG, "WeatherCache.save()");
		if (!Engine.getInstance().isMainThread()) {
			throw new RuntimeException("Not main thread");
		}
		// Only one SaveTask runs at a time; a second request just flags the pending restart.
		if (myRunningSaveTask != null) {
			log("save: Attemt to save while saving");
			myIsSavePending = true;
			return;
		}
		// Only records flagged save-pending are written, so each save writes just what changed
		// since the last collection.
		myRunningSaveTask = new SaveTask(getEntitiesForSaving());
		myRunningSaveTask.setName("myRunningSaveTask");
		myRunningSaveTask.getOnFinishSignal().add(onSaveTaskFinish);
		try {
			myRunningSaveTask.start();
		}
		catch (OutOfMemoryError e) {
			// On OutOfMemoryError the task is abandoned so myRunningSaveTask does not block later
			// saves.
			myRunningSaveTask.getOnFinishSignal().remove(onSaveTaskFinish);
			myRunningSaveTask = null;
		}
	}
	
	/**
	 * Collects records flagged save-pending and clears each flag as it goes, so a record changed
	 * again after this call is picked up by the next save.
	 */
	private List<WeatherCacheRecord> getEntitiesForSaving() {
		Map<String, WeatherCacheRecord> from = myRecordMap;
		List<WeatherCacheRecord> result = new ArrayList<WeatherCacheRecord>(from.size());
		for (String id: from.keySet()) {
			WeatherCacheRecord record = from.get(id);
			if (record.isSavePending()) {
				result.add(from.get(id));
				record.setSavePending(false);
			}
		}
		log("getUpdatedEntities: total=%d, updated=%d", from.size(), result.size());
		return result;
	}
	
	/**
	 * Removes the entry under the key built from the record's location, request and provider ids;
	 * nothing happens if no entry has that key.
	 */
	public void removeRecord(WeatherCacheRecord record) {
		log("removeRecord: %s", record);
		myRecordMap.remove(createCacheKey(record));
	}
	
	/**
	 * Cancelled tasks are ignored before the main-thread check. A task error takes precedence over
	 * the response. A null response with no error throws when profiling is enabled and is
	 * otherwise only reported. A response without a "weather" object is logged to Crashlytics and
	 * leaves the cache unchanged.
	 */
	public void afterWeatherDownload(WeatherDownloadTask task) {
		if (task.isCancelled()) {
			return;
		}
		if (!Engine.getInstance().isMainThread()) {
			throw new RuntimeException("Not main thread");
		}
		WeatherRequest request = task.getRequest();
		String locationId = request.getLocationId();
		String requestId = request.getRequestId();
		String providerId = request.getProviderId();
		JSONObject response = task.getJson();
		if (AppLog.touchLogging) {
			AppLog.log("WeatherCache.update(), locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId);
		}
		TaskError error = task.getError();
		if (error != null) {
			onWeatherDownloadError(task);
		} else if (response == null) {
			String details = "url=" + task.getUrl() + ", error=" + error + ", task.cancelled=" + task.isCancelled();
			if (BuildFlags.profilingEnabled) {
				throw new RuntimeException("WeatherCache.update(), response is null\n" + details);
			}
			else {
				AppLog.logAnalyticsAssert("WeatherCache.update(), response is null", details);
			}
		} else {
			JSONObject weather = JsonUtil.getObject(response, "weather");
			if (weather == null) {
				String details = "weather is null, response...\n" + (response != null ? response.toString() : "null")
						+ ", response.data...\n"
						+ task.debugGetData() + "\n"
						+ "url=" + task.getUrl();
				Crashlytics.logException(new IllegalStateException(details));
			}
			else {
				onWeatherDownloadSuccess(request, response);
			}
		}
	}

	/**
	 * Gets or creates the record for the request and stamps the error, the download time and the
	 * requested station on it, then marks it for saving, schedules validate and notifies
	 * listeners.
	 */
	private void onWeatherDownloadError(WeatherDownloadTask task) {
		WeatherRequest request = task.getRequest();
		TaskError error = task.getError();
		long now = TimeUtils.getNow();
		WeatherCacheRecord record = getRecord(request, true);
		record.setError(error);
		record.setDownloadTime(now);
		record.setStationId(request.getStationId());
		record.setSavePending(true);
		myValidateAction.postCallback();
		WeatherChangeEvent e = new WeatherChangeEvent(request.getLocationId(), request.getRequestId(), request.getProviderId());
		onWeatherChange.dispatch(e);
	}

	/**
	 * The server's provider id is required and throws if absent; for current requests the server
	 * station is also read. updateServerLocationInfo runs before resolveServerProviderId is
	 * called, so the provider id used in record keys is read after the location info update.
	 */
	public void onWeatherDownloadSuccess(WeatherRequest request, JSONObject response) {
		String requestId = request.getRequestId();
		String locationId = request.getLocationId();
		JSONObject weatherJson = JsonUtil.getObject(response, "weather");
		JSONObject serverProviderJson = JsonUtil.getObject(weatherJson, "provider");
		String serverProviderId = JsonUtil.getString(serverProviderJson, "id");
		StationInfo serverStationInfo = null;
		if (ObjectUtils.equal(requestId, "current")) {
			JSONObject serverStationJson = JsonUtil.getObject(weatherJson, "station");
			serverStationInfo = StationInfo.fromJson(serverStationJson);
		}
		if (serverProviderId == null) {
			Crashlytics.setString("request", request.toString());
			throw new IllegalStateException("serverProviderId is null");
		}
		updateServerLocationInfo(request, serverProviderId, serverStationInfo);
		String providerId = request.resolveServerProviderId();

		String normalizedLocationId = LocationUtil.normalizeId(request.getLocationId());
		// A current response may also carry a "nowcasting" object, which is stored as a separate
		// record under request id "nowcasting" with the same location and requested provider.
		if ("current".equals(requestId)) {
			CurrentWeatherRecord entity = new CurrentWeatherRecord(normalizedLocationId, requestId, providerId);
			entity.readWeatherJson(weatherJson);
			updateCache(request, response, entity);
			JSONObject nowcastingJson = JsonUtil.getObject(response, "nowcasting");
			boolean nowcasting = nowcastingJson != null;
			if (nowcasting) {
				WeatherRequest nowcastingRequest = new WeatherRequest(locationId, "nowcasting");
				nowcastingRequest.setProviderId(request.getProviderId());
				ForecastWeatherRecord nowcastingRecord = new ForecastWeatherRecord(normalizedLocationId, "nowcasting", providerId);
				nowcastingRecord.readNowcastingJson(weatherJson, nowcastingJson);
				updateCache(nowcastingRequest, response, nowcastingRecord);
			}
		} else if ("forecast".equals(requestId)) {
			ForecastWeatherRecord entity = new ForecastWeatherRecord(normalizedLocationId, requestId, providerId);
			entity.readForecastJson(weatherJson);
			long fwUpdate = entity.getUpdateTime();
			long now = TimeUtils.getNow();
			// Forecasts whose update time is more than two days (172,800,000 ms) behind now are
			// still cached, but reported.
			if (now - fwUpdate > 2 * 24 * 60 * 60 * 1000) {
				AppLog.analyticsAssertAction("ForecastWeatherRecord update time is older than 2 days, updateTime=" + fwUpdate + ", gmt=" + now);
			}
			updateCache(request, response, entity);
		} else {
			// Only "current" and "forecast" requests are accepted.
			throw new IllegalArgumentException("Unknown request type " + requestId);
		}
		myValidateAction.postCallback();
		// The event carries the provider id reported by the server, not the resolved one used in
		// the key.
		WeatherChangeEvent e = new WeatherChangeEvent(locationId, requestId, serverProviderId);
		onWeatherChange.dispatch(e);
	}

	/**
	 * Stores the parsed record and stamps its timestamps, expiry and station. Without an
	 * httpHeaders object nothing is stored. If reading maxAge throws NumberFormatException, the
	 * expiry stays -1.
	 */
	private void updateCache(WeatherRequest request, JSONObject response, WeatherCacheRecord entity) {
		long gmt = TimeUtils.getNow();
		JSONObject httpHeaders = JsonUtil.getObject(response, "httpHeaders");
		if (httpHeaders == null) {
			AppLog.logSevere("WeatherCache.this.fillResponse(), httpHeaders missing");
			return;
		}
		int maxAgeSec = -1;
		try {
			maxAgeSec = JsonUtil.getInt(httpHeaders, "maxAge");
		} catch (NumberFormatException e) {
			AppLog.logSevere("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing");
		}
		if (maxAgeSec > MAX_AGE_LIMIT_SEC) {
			AppLog.logAnalyticsAssert("WeatherCache, maxAgeSec is too large", "maxAgeSec=" + maxAgeSec);
			maxAgeSec = MAX_AGE_LIMIT_SEC;
		}
		if (AppLog.touchLogging) {
			AppLog.log("WeatherCache.update(), before record.setDownloadTime(), locationId=" + request.getLocationId() + ", requestId=" + request.getRequestId() + ", providerId=" + request.getProviderId() + ", gmt=" + gmt + ", gmt.toString()=" + WeatherCacheRecord.downloadTimeToString(gmt));
		}

		// Stored without write or fire: the fields below, savePending included, are set on the
		// stored object afterwards, and the caller posts validate and dispatches the event once.
		putRecord(request, entity, false, false);
		entity.setError(null);
		entity.setSuccessfulDownloadTime(gmt);
		entity.setExpireAgeSec(maxAgeSec);
		entity.setDownloadTime(gmt);
		entity.setStationId(request.getStationId());
		entity.setSavePending(true);
	}

	/**
	 * Stores the record under the key of normalized location, request and resolved provider,
	 * replacing any previous entry. write marks it save-pending and schedules validate; fire
	 * dispatches a change event.
	 */
	public WeatherCacheRecord putRecord(WeatherRequest request, WeatherCacheRecord entity, boolean write, boolean fire) {
		ObjectUtils.assertMainThread();
		String providerId = request.resolveServerProviderId();
		String locationId = LocationUtil.normalizeId(request.getLocationId());
		String key = createCacheKey(LocationUtil.normalizeId(locationId), request.getRequestId(), providerId);
		myRecordMap.put(key, entity);
		if (write) {
			entity.setSavePending(true);
			myValidateAction.postCallback();
		}
		if (fire) {
			WeatherChangeEvent e = new WeatherChangeEvent(locationId, request.getRequestId(), providerId);
			onWeatherChange.dispatch(e);
		}
		return entity;
	}

	/**
	 * Keys by the record's own ids rather than a request; it always fires a change event and never
	 * schedules a save.
	 */
	public void putRecord(WeatherCacheRecord record) {
		ObjectUtils.assertMainThread();
		String key = createCacheKey(LocationUtil.normalizeId(record.getLocationId()), record.getRequestId(), record.getProviderId());
		myRecordMap.put(key, record);
		WeatherChangeEvent e = new WeatherChangeEvent(record.getLocationId(), record.getRequestId(), record.getProviderId());
		onWeatherChange.dispatch(e);
	}

	/**
	 * Records the server's provider, and for current requests its station, in the location's
	 * server info, but only where the request did not set them itself. When serverInfo then
	 * reports isInvalid, it is applied and the location info is applied with a server delta. A
	 * location missing from LocationInfoCollection is only reported.
	 */
	private void updateServerLocationInfo(WeatherRequest request, String serverProviderId, StationInfo serverStationInfo) {
		String locationId = request.getLocationId();
		String requestId = request.getRequestId();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info == null) {
			AppLog.analyticsAssertAction("WeatherManager.updateLocationInfo(), info missing, id=" + locationId);
			return;
		}
		ServerLocationInfo serverInfo = info.getServerInfo();
		if (ObjectUtils.equal("current", requestId)) {
			if (request.getProviderId() == null) {
				serverInfo.setProviderId("current", serverProviderId);
			}
			if (request.getStationId() == null) {
				serverInfo.setStationInfo(serverStationInfo);
			}
		}
		else if (ObjectUtils.equal("forecast", requestId)) {
			if (request.getProviderId() == null) {
				serverInfo.setProviderId("forecast", serverProviderId);
			}
		}
		if (serverInfo.isInvalid()) {
			if (AppLog.touchLogging) {
				AppLog.log("WeatherCache.updateServerLocationInfo(), before serverInfo.apply(), locationId=" + locationId);
			}
			serverInfo.apply();
			info.requestDelta().server = true;
			info.apply();
		}
	}

	/**
	 * Builds a JSON node holding the exception's class name and message; any exception from put is
	 * rethrown unchecked.
	 */
	private JSONObject createErrorNode(Exception e) {
		JSONObject result = new JSONObject();
		try {
			result.put("id", e.getClass().getName());
			result.put("message", e.getMessage());
		} catch (Exception e2) {
			throw new RuntimeException(e2);
		}
		return result;
	}
	
	/**
	 * The key uses the normalized location id, as putRecord does. With create set, a
	 * missing record is built from the request and stored.
	 */
	public WeatherCacheRecord getRecord(WeatherRequest request, boolean create) {
		String providerId = request.resolveServerProviderId();
		if (!Engine.getInstance().isMainThread()) {
			throw new RuntimeException("Not main thread");
		}
		String key = createCacheKey(LocationUtil.normalizeId(request.getLocationId()), request.getRequestId(), providerId);
		Map<String, WeatherCacheRecord> map = myRecordMap;
		WeatherCacheRecord out;
		if (map.containsKey(key)) {
			out = map.get(key);
		} else {
			out = map.get(key);
			if (out == null && create) {
				// A new record comes from WeatherLoadFromCacheTask.buildCacheRecord and is stored
				// without being marked for saving.
				out = WeatherLoadFromCacheTask.buildCacheRecord(request);
				map.put(key, out);
			}
		}
		return out;
	}
	
	/**
	 * Loads through a WeatherLoadFromCacheTask and passes the task's record to callback when it
	 * finishes. A null callback is allowed; a null request throws.
	 */
	public void asyncRequestRecord(WeatherRequest request, WeatherCacheRecord.Callback callback) {
		if (request == null) {
			throw new IllegalStateException("request is null");
		}
		WeatherLoadFromCacheTask task = new WeatherLoadFromCacheTask(request);
		task.setOnFinishCallback(finished -> {
			WeatherCacheRecord record = task.getRecord();
			if (callback != null) {
				callback.run(record);
			}
		});
		task.start();
	}

	public static final String createCacheFileName(WeatherCacheRecord record) {
		return createCacheFileName(record.getLocationId(), record.getRequestId(), record.getProviderId());
	}

	/**
	 * The name is the cache key with "gn:" removed, plus ".json". For example, location "gn:123",
	 * request "current" and provider "x" give key "gn:123_current_x" and file
	 * "123_current_x.json". replace removes every occurrence, not only the leading one.
	 */
	public static final String createCacheFileName(String locationId, String requestId, String providerId) {
		String result = createCacheKey(locationId, requestId, providerId);
		if (result.startsWith("gn:")) {
			result = result.replace("gn:", "");
		}
		result += CACHE_FILE_EXTENSION;
		return result;
	}

	/**
	 * A "weather" subfolder of the app's cache directory; this method does not create it.
	 */
	public static File getCacheDir(Context context) {
		return new File(context.getCacheDir(), "weather");
	}

	private String createCacheKey(WeatherCacheRecord record) {
		return createCacheKey(record.getLocationId(), record.getRequestId(), record.getProviderId());
	}

	/**
	 * Joins ids with underscores and omits the provider part when it is null, so ("a", "current",
	 * null) gives "a_current".
	 */
	public static String createCacheKey(String locationId, String requestId, String providerId) {
		String result = locationId + "_" + requestId;
		if (providerId != null) {
			result += "_" + providerId;
		}
		return result;
	}

	private void log(String message, Object... args) {
		AppLog.logFormattedIfDebug(LOG_TAG, message, args);
	}

	/**
	 * Names the location, request kind and provider that changed; its event type is "change".
	 */
	public static class WeatherChangeEvent extends Event {
		public String locationId;
		public String requestId;
		public String providerId;
		public WeatherChangeEvent (String locationId, String requestId, String providerId) {
			super("change");
			this.locationId = locationId;
			this.requestId = requestId;
			this.providerId = providerId;
		}
	}

	/**
	 * Writes each given record to its cache file through a child JsonDiskSaveTask on the IO
	 * executor. Each record's JSON is built in the constructor, so the files hold the records as
	 * they were when the task was created.
	 */
	private class SaveTask extends CompositeTask {
		private final List<WeatherCacheRecord> myEntities;
		public SaveTask(List<WeatherCacheRecord> entities) {
			myEntities = entities;
			Context context = Engine.getInstance().getContext();
			for (int i = 0; i < myEntities.size(); i++) {
				WeatherCacheRecord record = myEntities.get(i);
				File file = new File(WeatherCache.getCacheDir(context), createCacheFileName(record));
				// Creates the weather folder, if needed, before any write.
				file.getParentFile().mkdirs();
				JsonDiskSaveTask task = new JsonDiskSaveTask(file.getAbsolutePath(), record.toJson());
				task.setExecutor(IOExecutor.geti().getExecutor());
				add(task);
			}
		}

		@Override
		protected void doStart() {
			TaskEvent e = new TaskEvent(TaskEvent.EVENT_TYPES.getStartType());
			e.setTarget(this);
			onSaveTaskLaunch.dispatch(e);
			super.doStart();
		}
	}
}
