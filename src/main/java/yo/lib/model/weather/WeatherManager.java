/*
 * Keeps one shared instance that tracks running weather load tasks, the chosen current and
 * forecast providers and a weather cache, and broadcasts events when tasks start or finish or when
 * provider settings change. Load tasks report launch and finish, which adds them to and removes
 * them from a pool that findWeatherTask and isLoading search. Download tasks report start and
 * finish so successful request URLs are remembered for one minute, and a repeat non-manual request
 * inside that window is logged to Crashlytics. Provider changes set an invalid flag and apply()
 * turns it into a single onProviderChange event, so anyone calling invalidate() alone must call
 * apply() later. Provider ids resolve in order: explicit choice, then first-home providers when
 * enabled, then fixed defaults.
 */
package yo.lib.model.weather;

import android.os.Looper;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.event.BaseItem;
import rs.lib.event.EventDispatcher;
import rs.lib.locale.LocaleManager;
import rs.lib.json.JsonUtil;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskStartEvent;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;
import rs.lib.util.PathUtil;

import yo.lib.model.weather.cache.WeatherCache;

public final class WeatherManager extends BaseItem {

	/**
	 * When true and first-home providers exist, resolveDefaultProviderId and
	 * isClientDictatesProvider ask them before falling back to the fixed defaults.
	 */
	public boolean firstHomeProviderIsDefault = true;
	/**
	 * Null means no explicit choice; readJson turns a stored empty string into null, and
	 * setProviderId rejects "".
	 */
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private FirstHomeWeatherProviders myFirstHomeProviders;

	private static WeatherManager ourInstance = null;
	/**
	 * Guarded by synchronized(this); a task stays here from handleWeatherTaskLaunch until
	 * handleWeatherTaskFinish.
	 */
	private List<WeatherLoadTask> myTaskPool;
	private WeatherCache myCache;
	public EventDispatcher onNewTask;
	public EventDispatcher onProviderChange;
	public EventDispatcher onWeatherTaskFinish;
	/**
	 * Set by invalidate and cleared by apply, so several changes before one apply produce a single
	 * provider-change event.
	 */
	private boolean myIsInvalid;
	private String myUsaForecastProviderId = WeatherRequest.PROVIDER_NWS;
	private static final String LOG_TAG = WeatherManager.class.getSimpleName();

	public static final String[] DEBUG_CURRENT_PROVIDERS = {WeatherRequest.PROVIDER_METAR, WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_FORECA_NOWCASTING, WeatherRequest.PROVIDER_FORECA, WeatherRequest.PROVIDER_OWM};
	public static final String[] CURRENT_PROVIDERS = {WeatherRequest.PROVIDER_METAR, WeatherRequest.PROVIDER_FORECA_NOWCASTING, WeatherRequest.PROVIDER_FORECA, WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_OWM};
	public static final String[] DEBUG_FORECAST_PROVIDERS = {WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_FORECA, WeatherRequest.PROVIDER_OWM};
	public static final String[] FORECAST_PROVIDERS = {WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_FORECA, WeatherRequest.PROVIDER_OWM};
	public static final String CURRENT_PROVIDER_DEFAULT = WeatherRequest.PROVIDER_METAR;
	public static final String FORECAST_PROVIDER_DEFAULT = WeatherRequest.PROVIDER_METNO;
	private static final int DEFAULT_UPDATE_DELAY_SEC = 30 * 60;
	/**
	 * Added to the server max-age in getUpdateDelaySec, e.g. maxAge 600 gives a delay of 665
	 * seconds.
	 */
	private static final int HTTP_CACHE_CAP_SEC = 65;
	public static final String MAX_AGE = "maxAge";
	private static HashMap<String,String> ourProviderIdToShortName;
	private static HashMap<String,String> ourProviderIdToName;
	/**
	 * Successful downloads keyed by URL with citem removed; entries older than 60 seconds are
	 * pruned on the next download start, and a failed download removes entries with its key.
	 */
	private ArrayList<ServerRequestHistoryItem> mySuccessfulServerRequestHistory = new ArrayList<>();


	/**
	 * Private so instances come only from geti(); the check throws if a second instance is ever
	 * constructed.
	 */
	private WeatherManager() {
		if (ourInstance != null) {
			throw new Error("Singleton can only be accessed through Singleton.getInstance()");
		}

		myTaskPool = new ArrayList<WeatherLoadTask>();
		myCache = new WeatherCache();

		onNewTask = new EventDispatcher<TaskStartEvent>();
		onProviderChange = new EventDispatcher<WeatherManagerEvent>();
		onWeatherTaskFinish = new EventDispatcher<TaskEvent>();
	}
	
	/**
	 * The pool is changed under the lock, but the event is dispatched after the lock is released,
	 * so listeners run without the manager's monitor held.
	 */
	public void handleWeatherTaskLaunch(WeatherLoadTask task) {
		synchronized(this) {
			myTaskPool.add(task);
		}
		TaskStartEvent e = new TaskStartEvent(task);
		onNewTask.dispatch(e);
	}

	/**
	 * Expected on the main thread; otherwise it only logs an assertion failure and goes on. The
	 * task leaves the pool before the cancel check, so a cancelled task is removed but dispatches
	 * no onWeatherTaskFinish, while a failed task is logged and still dispatched.
	 */
	public void handleWeatherTaskFinish(TaskEvent e) {
		WeatherLoadTask task = (WeatherLoadTask)e.getTypedTarget();
		Thread currentThread = Thread.currentThread();
		if (Looper.getMainLooper().getThread() != currentThread)
			AppLog.assertFailed("WeatherManager.onWeatherTaskFinish() not a main thread, thread=" + currentThread);
		synchronized (this) {
			int index = myTaskPool.indexOf(task);
			if (index != -1)
				myTaskPool.remove(index);
			else
				AppLog.logSevere("WeatherManager.onWeatherTaskFinish(), index not found");

			if (task.isCancelled()) return;
			if (task.getError() != null) {
				AppLog.log("WeatherManager.onWeatherTaskFinish(), error...\n" + task.getError());
			}
		}
		onWeatherTaskFinish.dispatch(e);
	}

	void handleWeatherDownloadTaskStart (WeatherDownloadTask task) {
		checkDuplicateAutoDownload(task.getUrl());
	}

	/**
	 * Cancelled downloads change nothing. Success appends a history item; a failure with an error
	 * drops every entry for the same URL key, so a retry soon after a failure is not reported as a
	 * duplicate.
	 */
	void handleWeatherDownloadTaskFinish (WeatherDownloadTask task) {
		if (task.isCancelled()) return;
		String url = task.getUrl();
		String citem = PathUtil.getParameter(url, "citem");
		// The key ignores citem, so two requests differing only in citem count as the same URL.
		String urlKey = PathUtil.removeParameter(PathUtil.normalizeUrl(url), "citem");
		if (task.isSuccess()) {
			ServerRequestHistoryItem historyItem = new ServerRequestHistoryItem();
			historyItem.timestamp = TimeUtils.getNow();
			historyItem.url = urlKey;
			historyItem.citem = citem;
			AppLog.log("WeatherManager, add successfull server request" + "\ngmt=" + TimeUtils.toDisplayString(historyItem.timestamp) + "\nurl=" + urlKey + ", citem=" + citem);
			mySuccessfulServerRequestHistory.add(historyItem);
		}
		else if (task.getError() != null) {
			Iterator<ServerRequestHistoryItem> i = mySuccessfulServerRequestHistory.iterator();
			while(i.hasNext()) {
				ServerRequestHistoryItem historyItem = i.next();
				if (ObjectUtils.equal(urlKey, historyItem.url)) i.remove();
			}
		}
	}
	
	/**
	 * Entries older than 60000 ms are removed while walking. Any remaining entry with the same
	 * key, unless the key contains "manual", sets Crashlytics keys for both requests and logs a
	 * non-fatal exception. Example: success at time t, new start of the same URL at t+30 s is
	 * reported; at t+61 s the entry is pruned and nothing is logged.
	 */
	private void checkDuplicateAutoDownload(String url) {
		String citem = PathUtil.getParameter(url, "citem");
		String urlKey = PathUtil.removeParameter(PathUtil.normalizeUrl(url), "citem");
		long now = TimeUtils.getNow();
		Iterator<ServerRequestHistoryItem> i = mySuccessfulServerRequestHistory.iterator();
		while(i.hasNext()) {
			ServerRequestHistoryItem historyItem = i.next();
			if (now - historyItem.timestamp > 60000) {
				i.remove();
				continue;
			}
			if (ObjectUtils.equal(urlKey, historyItem.url) && urlKey.indexOf("manual") == -1) {
				// marking current issue to be traced
				Crashlytics.setString("prev.timestamp", TimeUtils.toDisplayString(historyItem.timestamp));
				Crashlytics.setString("prev.url", historyItem.url);
				Crashlytics.setString("prev.citem", historyItem.citem);
				Crashlytics.setString("url", urlKey);
				Crashlytics.setString("citem", citem);
				Crashlytics.setString("gmtNow", TimeUtils.toDisplayString(now));
				Crashlytics.logException(new IllegalStateException("WeatherManager duplicate successful requests within 1 minute"));
			}

		}
	}

	/**
	 * Returns the first pooled task matching location and request id; a null providerId matches
	 * any provider. A pooled task without a request throws.
	 */
	public synchronized WeatherLoadTask findWeatherTask (String locationId, String requestId, String providerId) {
		for(Task2 t: myTaskPool) {
			WeatherLoadTask wlt = (WeatherLoadTask)t;
			WeatherRequest request = wlt.getRequest();
			if (request == null) throw new RuntimeException("request is null, task=" + t);
			if (!request.getLocationId().equals(locationId)) continue;
			if (!request.getRequestId().equals(requestId)) continue;
			if (providerId != null) {
				String taskProviderId = request.getProviderId();
				if (!providerId.equals(taskProviderId)) continue;
			}
			return (WeatherLoadTask)t;
		}
		return null;
	}

	public boolean isLoading(String locationId, String requestId, String providerId) {
		return findWeatherTask(locationId, requestId, providerId) != null;
	}

	public synchronized WeatherCache getCache() {
		return myCache;
	}

	/**
	 * Null is allowed and means fall back to defaults; an unknown request id throws. Setting the
	 * same value returns with no event, otherwise the change is applied at once and
	 * onProviderChange is dispatched outside the lock.
	 */
	public void setProviderId(final String requestId, final String id) {
		if ("".equals(id)) {
			throw new IllegalArgumentException("id cannot be an empty String");
		}
		synchronized(this) {
			if (WeatherRequest.CURRENT.equals(requestId)) {
				if (ObjectUtils.equal(myCurrentProviderId, id)) return;
				myCurrentProviderId = id;
			}
			else if (WeatherRequest.FORECAST.equals(requestId)) {
				if (ObjectUtils.equal(myForecastProviderId, id)) return;
				myForecastProviderId = id;
			}
			else {
				throw new IllegalArgumentException("Unexpected requestId=" + requestId);
			}
		}
		invalidate();
		apply();
	}

	/**
	 * Nowcasting always gives the fixed nowcasting provider; current and forecast return null when
	 * nothing was chosen explicitly.
	 */
	public synchronized String getProviderId(String requestId) {
		String providerId;
		if (ObjectUtils.equal(requestId, WeatherRequest.CURRENT)) providerId = myCurrentProviderId;
		else if (ObjectUtils.equal(requestId, WeatherRequest.FORECAST)) providerId = myForecastProviderId;
		else if (ObjectUtils.equal(requestId, WeatherRequest.NOWCASTING)) providerId = WeatherRequest.PROVIDER_FORECA_NOWCASTING;
		else throw new IllegalArgumentException("Unexpected requestId=" + requestId);
		return providerId;
	}

	/**
	 * True when an explicit provider is set, or when enabled first-home providers supply one for
	 * this request id.
	 */
	public boolean isClientDictatesProvider(String requestId) {
		String providerId = getProviderId(requestId);
		if (providerId != null) return true;

		if (firstHomeProviderIsDefault && myFirstHomeProviders != null) {
			providerId = myFirstHomeProviders.getProvider(requestId);
		}
		return providerId != null;
	}

	/**
	 * Explicit choice first, then first-home, then the fixed defaults, so the result is never null
	 * for request ids getProviderId accepts.
	 */
	public synchronized String resolveProviderId(String requestId) {
		String id = getProviderId(requestId);
		if (id == null) id = resolveDefaultProviderId(requestId);
		return id;
	}

	public void setUsaForecastProviderId(String value) {
		synchronized(this) {
			if (ObjectUtils.equal(myUsaForecastProviderId, value)) return;
			myUsaForecastProviderId = value;
		}
		invalidate();
		apply();
	}

	public synchronized String getUsaForecastProviderId() {
		return myUsaForecastProviderId;
	}
	
	/**
	 * -1 means the server gave no max-age; then the 1800-second default is used. Example: maxAge
	 * 300 gives 365.
	 */
	public static long getUpdateDelaySec(long maxAgeSec) {
		long delaySec;
		if (maxAgeSec != -1 && maxAgeSec != -1)
			delaySec = maxAgeSec + HTTP_CACHE_CAP_SEC;
		else
			delaySec = DEFAULT_UPDATE_DELAY_SEC;
		return delaySec;
	}

	/**
	 * A null providerId names the fixed default for the request id, not the first-home provider.
	 */
	public String getProviderName(String requestId, String providerId) {
		if (providerId == null) {
			providerId = getDefaultProviderId(requestId);
			return getProviderName(providerId);
		}
		else {
			return getProviderName(providerId);
		}
	}

	public String resolveDefaultProviderId(String requestId) {
		String id = null;
		if (myFirstHomeProviders != null && firstHomeProviderIsDefault) {
			id = myFirstHomeProviders.getProvider(requestId);
		}
		if (id == null) {
			id = getDefaultProviderId(requestId);
		}
		return id;
	}

	/**
	 * Any request id other than CURRENT, including NOWCASTING, yields the forecast default.
	 */
	public String getDefaultProviderId(String requestId) {
		String providerId;

		if (requestId.equals(WeatherRequest.CURRENT)) providerId = CURRENT_PROVIDER_DEFAULT;
		else providerId = FORECAST_PROVIDER_DEFAULT;
		
		return providerId;
	}

	/**
	 * Short names exist only for OWM and NWS; other ids use the full name, which is null for
	 * unknown ids.
	 */
	public static String getShortProviderName(String id) {
		if (ourProviderIdToShortName == null) {
			ourProviderIdToShortName = new HashMap<String, String>();
			ourProviderIdToShortName.put(WeatherRequest.PROVIDER_OWM, "OWM");
			ourProviderIdToShortName.put(WeatherRequest.PROVIDER_NWS, "NWS");
		}
		String name = ourProviderIdToShortName.get(id);
		if (name == null) name = getProviderName(id);
		return name;
	}

	/**
	 * The empty id maps to the translated "Default"; the name table is built on first use and
	 * unknown ids return null.
	 */
	public static String getProviderName(String id) {
		String name;
		if ("".equals(id)) {
			name = LocaleManager.translate("Default");
		} else {
			if (ourProviderIdToName == null) {
				ourProviderIdToName = new HashMap<String, String>();
				ourProviderIdToName.put(WeatherRequest.PROVIDER_METAR, "METAR");
				ourProviderIdToName.put(WeatherRequest.PROVIDER_METNO, "met.no");
				ourProviderIdToName.put(WeatherRequest.PROVIDER_OWM, "Open Weather Map");
				ourProviderIdToName.put(WeatherRequest.PROVIDER_NWS, "National Weather Service");
				ourProviderIdToName.put(WeatherRequest.PROVIDER_FORECA, "Foreca");
				ourProviderIdToName.put(WeatherRequest.PROVIDER_FORECA_NOWCASTING, "Nowcasting");
			}
			name = ourProviderIdToName.get(id);
		}
		return name;
	}

	public FirstHomeWeatherProviders getFirstHomeWeatherProviders() {
		return myFirstHomeProviders;
	}

	/**
	 * Replaces the first-home providers and marks the manager invalid without dispatching;
	 * listeners see the change only after apply().
	 */
	public FirstHomeWeatherProviders createFirstHomeWeatherProviders(String json) {
		myFirstHomeProviders = new FirstHomeWeatherProviders(this, json);
		invalidate();
		return myFirstHomeProviders;
	}

	public synchronized static WeatherManager geti() {
		if (ourInstance == null) {
			ourInstance = new WeatherManager();
		}
		return ourInstance;
	}

	/**
	 * Empty stored ids read back as null; reading neither invalidates nor dispatches an event.
	 */
	public void readJson (JSONObject jo) {
		String providerId;

		providerId = JsonUtil.getString(jo, "currentProviderId");
		myCurrentProviderId = "".equals(providerId) ? null : providerId;
		providerId = JsonUtil.getString(jo, "forecastProviderId");
		myForecastProviderId = "".equals(providerId) ? null : providerId;

		JSONObject firstHomeProvidersJo = JsonUtil.getObject(jo, "firstHomeProviders");
		myFirstHomeProviders = FirstHomeWeatherProviders.buildFromJson(this, firstHomeProvidersJo);
	}

	/**
	 * The first-home section is written only when first-home providers exist.
	 */
	public void writeJson (JSONObject jo) {
		JsonUtil.putString(jo, "currentProviderId", myCurrentProviderId);
		JsonUtil.putString(jo, "forecastProviderId", myForecastProviderId);

		if (myFirstHomeProviders != null) {
			JSONObject firstHomeProvidersJo = JsonUtil.getObject(jo, "firstHomeProviders", true);
			myFirstHomeProviders.writeJson(firstHomeProvidersJo);
		}
	}

	public void invalidate () {
		myIsInvalid = true;
	}

	/**
	 * Does nothing unless invalidate ran since the last apply, so one change batch yields one
	 * event.
	 */
	public void apply() {
		if (!myIsInvalid) {
			return;
		}
		myIsInvalid = false;
		WeatherManagerEvent e = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
		onProviderChange.dispatch(e);
	}
	
	public static class ServerRequestHistoryItem {
		/**
		 * Milliseconds from TimeUtils.getNow, compared against the 60000 ms window.
		 */
		long timestamp = 0;
		String url;
		String citem;
	}

}
