/*
 * Holds the metadata of one cached weather download (location, request kind, provider, attempt and
 * success times, provider expire age, last error and station) and leaves the weather payload to
 * subclasses through createCopy, doReadWeatherJson and writeWeatherJson. readJson and writeJson
 * turn the record into one JSON object and back, with the payload nested under KEY_WEATHER only
 * when it is loaded. isExpired and isUpdated both measure from the successful download time.
 * isExpired checks it against a fixed age for each request kind, and isUpdated checks it against
 * the provider expire age after WeatherManager adjusts it. clone builds the subclass instance
 * through createCopy and then copies the metadata onto it.
 */
package yo.lib.model.weather.cache;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.ErrorJson;
import rs.lib.TaskError;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

import yo.lib.model.weather.WeatherManager;

public abstract class WeatherCacheRecord implements Cloneable {
	public interface Callback {
		void run(WeatherCacheRecord record);
	}

	/**
	 * Protected so subclasses share the payload key; writeJson nests the payload under it, and
	 * readJson uses its presence to set myIsWeatherLoaded.
	 */
	protected static final String KEY_WEATHER = "weatherModel";
	private static final String KEY_LOCATION_ID = "locationId";
	private static final String KEY_REQUEST_ID = "requestId";
	private static final String KEY_INTERNAL_PROVIDER_ID = "internalProviderId";
	private static final String KEY_DOWNLOAD_TIME = "downloadTime";
	private static final String KEY_SUCCESSFUL_DOWNLOAD_TIME = "successfulDownloadTime";
	private static final String KEY_EXPIRE_AGE_SEC = "expireAgeSec";
	private static final String KEY_ERROR = "error";
	/**
	 * local weather station id
	 */
	private static final String KEY_STATION_ID = "stationId";
	// 1 hour
	private static final long CURRENT_WEATHER_AGE_EXPIRED_MS = 3600000L;
	// 8 hours
	private static final long FORECAST_WEATHER_AGE_EXPIRED_MS = 28800000L;
	private static final String DEFAULT_LOCATION_ID = "";
	private static final String DEFAULT_REQUEST_ID = "";
	private static final String DEFAULT_PROVIDER_ID = "";

	/**
	 * True when a payload exists; readJson sets it from the presence of KEY_WEATHER, and writeJson
	 * skips the payload when it is false.
	 */
	protected boolean myIsWeatherLoaded;

	private String locationId = DEFAULT_LOCATION_ID;

	private String requestId = DEFAULT_REQUEST_ID;

	/**
	 * Weather provider id, empty if not set.
	 */
	private String internalProviderId = DEFAULT_PROVIDER_ID;

	/**
	 * Time of the last download attempt.
	 */
	private String downloadTime;
	
	/**
	 * Time of the last successful download.
	 */
	private String successfulDownloadTime;
	
	/**
	 * Expire age received from provider in sec
	 */
	private int expireAgeSec;
	/**
	 * Downloading error. error is not null if got error
	 */
	private TaskError error;
	
	/**
	 * Only read and written through its accessors; it is neither serialized by writeJson nor
	 * copied by clone.
	 */
	private boolean savePending;

	/**
	 * Station ID
	 */
	private String stationId;

	/**
	 * locationId and requestId must be non-null, while a null provider id is stored as the empty
	 * default, which getProviderId later maps back to null.
	 */
	public WeatherCacheRecord(String locationId, String requestId, String internalProviderId) {
		ObjectUtils.assertNotNull(locationId, "locationId can NOT be null");
		this.locationId = locationId;

		ObjectUtils.assertNotNull(requestId, "requestId can NOT be null");
		this.requestId = requestId;

		this.internalProviderId = internalProviderId != null ? internalProviderId : DEFAULT_PROVIDER_ID;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String id) {
		ObjectUtils.assertNotNull(id, "locationId can NOT be null");
		locationId = id;
	}
	
	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		ObjectUtils.assertNotNull(requestId, "requestId can NOT be null");
		this.requestId = requestId;
	}

	public String getInternalProviderId() {
		return internalProviderId;
	}

	public void setInternalProviderId(String id) {
		ObjectUtils.assertNotNull(id, "providerId can NOT be null");
		internalProviderId = id;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String id) {
		this.stationId = id;
	}

	/**
	 * Measures age from the successful download time, and a record with no such time counts as
	 * expired. Example for "current": success at 10:00 and now 10:59 gives 59 min, which is within
	 * 60 min, so not expired; at 11:00:01 it is expired. "forecast" allows 8 hours, and any other
	 * requestId throws IllegalStateException, but only once a successful time exists.
	 */
	public boolean isExpired() {
		boolean res = true;

		long now = TimeUtils.getNow();

		long time = getSuccessfulDownloadTimeAsDate();
		if (time != 0) {
			long period = 0;
			if ("current".equals(requestId)) {
				period = CURRENT_WEATHER_AGE_EXPIRED_MS;
			} else if ("forecast".equals(requestId)) {
				period = FORECAST_WEATHER_AGE_EXPIRED_MS;
			} else {
				throw new IllegalStateException("Unexpected requestId=" + requestId);
			}
			if (now - time <= period) res = false;
		}

		return res;
	}

	/**
	 * True only from a successful download up to and including the time getNextUpdateTime returns;
	 * a record never downloaded successfully gives false.
	 */
	public boolean isUpdated() {
		boolean res = false;

		long next = getNextUpdateTime();
		if (next != 0) {
			res = TimeUtils.getNow() <= next;
		}

        return res;
    }
    
	/**
	 * 
	 * @return time in msec when needs to update, 0 if never downloaded successfully
	 */
	public long getNextUpdateTime() {
		long nextTime = 0;

		if(successfulDownloadTime != null) {
			long time = TimeUtils.parseDateTime(successfulDownloadTime);
			int delay = getExpireAgeSec();
			// The provider expire age is passed through WeatherManager.getUpdateDelaySec before
			// use, and the result is cast to int seconds. Multiplying by 1000L makes the product a
			// long, so it cannot overflow as an int.
			delay = (int) WeatherManager.getUpdateDelaySec(delay);
			nextTime = time + delay * 1000L;
		}

		return nextTime;
	}
    
	public String getDownloadTime() {
		return downloadTime;
	}

	/**
	 * Return 0 if download time is missed
	 */
	public long getDownloadTimeAsDate() {
		return TextUtils.isEmpty(downloadTime) ? 0 : TimeUtils.parseDateTime(downloadTime);
	}
	
	/**
	 * Copies the meta data; weather data is copied by {@link #createCopy()}.
	 */
	@Override
	public Object clone() {
		// createCopy supplies the concrete instance with its payload. locationId, requestId,
		// internalProviderId and savePending are not copied below, so they keep whatever
		// createCopy set.
		WeatherCacheRecord record = this.createCopy();
		
		// Assigned directly, so the attempt time is copied as is, while the successful time below
		// passes through correctDownloadTime in its setter.
		record.downloadTime = downloadTime;
		record.setSuccessfulDownloadTime(successfulDownloadTime);
		record.setExpireAgeSec(expireAgeSec);
		record.setError(error);
		record.setStationId(stationId);
		record.myIsWeatherLoaded = myIsWeatherLoaded;
		
		return record;
	}
    
	public static WeatherCacheRecord clone(WeatherCacheRecord r) {
		return r == null ? null : (WeatherCacheRecord)r.clone();
	}
	
	public int getExpireAgeSec() {
		return expireAgeSec;
	}

	public void setExpireAgeSec(int age) {
		expireAgeSec = age;
	}
	
	public TaskError getError() {
		return error;
	}

	public void setError(TaskError error) {
		this.error = error;
	}

	public String getSuccessfulDownloadTime() {
		return successfulDownloadTime;
	}

	/**
	 * Return 0 if successful download time is missed
	 */
	public long getSuccessfulDownloadTimeAsDate() {
		return TextUtils.isEmpty(successfulDownloadTime) ? 0 : TimeUtils.parseDateTime(successfulDownloadTime);
	}

	public void setSuccessfulDownloadTime(String t) {
		this.successfulDownloadTime = correctDownloadTime(t);
	}

	public void setSuccessfulDownloadTime(long gmt) {
		// Stores the formatted time without correctDownloadTime, unlike setDownloadTime(long),
		// which routes through the String setter and so is corrected.
		this.successfulDownloadTime = downloadTimeToString(gmt);
	}

	public void setDownloadTime(String t) {
		this.downloadTime = correctDownloadTime(t);
	}

	public void setDownloadTime(long gmt) {
		setDownloadTime(downloadTimeToString(gmt));
	}

	public static String downloadTimeToString(long gmt) {
		return TimeUtils.formatDateTime(gmt);
	}

	/**
	 * Correct download time if it is in the future.
	 */
	private String correctDownloadTime(String timeStr) {
		long now = TimeUtils.getNow();
		long time = TextUtils.isEmpty(timeStr) ? 0 : TimeUtils.parseDateTime(timeStr);
		// If download time is in the future, then reset it to "now".
		if(time != 0 && time > now + 1 * 1000) {
			String correctTimeStr = TimeUtils.formatDateTime(now);
			AppLog.logAnalyticsAssert("WeatherCacheRecord.correctDownloadTime(). Download time is in the future", "gmt=" + now + ", downloadTime=" + time + ", downloadTimeString=" + timeStr + ", correctedTime="
					+ correctTimeStr + ", trace...\n"
					+ ObjectUtils.currentStackTrace());
			timeStr = correctTimeStr;
		}
		return timeStr;
	}

	/**
	 * @return provider id or null if not set
	 */
	public String getProviderId() {
		// The empty default stands for a provider that is not set, so it is reported as null here.
		return DEFAULT_PROVIDER_ID.equals(internalProviderId) ? null : internalProviderId;
	}

	public boolean isSavePending() {
		return savePending;
	}

	public void setSavePending(boolean v) {
		savePending = v;
	}

	public void readWeatherJson(JSONObject weatherJo) {
        doReadWeatherJson(weatherJo);
	}

	public void readJson(JSONObject jo) {
		// Ids are assigned directly, bypassing the setter null checks; a missing key yields the
		// empty default.
		locationId = JsonUtil.getStringOrDefault(jo, KEY_LOCATION_ID, DEFAULT_LOCATION_ID);
		requestId = JsonUtil.getStringOrDefault(jo, KEY_REQUEST_ID, DEFAULT_REQUEST_ID);
		internalProviderId = JsonUtil.getStringOrDefault(jo, KEY_INTERNAL_PROVIDER_ID, DEFAULT_PROVIDER_ID);

		boolean isRequestIdValid = "current".equals(requestId) || "forecast".equals(requestId) || "nowcasting".equals(requestId);
		ObjectUtils.check(isRequestIdValid, "Ouch!");
		// For an unknown requestId, the id is reported to Crashlytics and reading stops, so
		// payload, times, expire age, error and station id keep their previous values.
		if(!isRequestIdValid) {
			Crashlytics.setString("requestId", requestId);
			Crashlytics.logException(new IllegalStateException("unexpected requestId"));
			return;
		}

		JSONObject weatherJo = (JSONObject) JsonUtil.getValue(jo, KEY_WEATHER);
		myIsWeatherLoaded = weatherJo != null;
		if (myIsWeatherLoaded) {
			doReadWeatherJson(weatherJo);
		}

		// Both times are stored as read, without correctDownloadTime.
		successfulDownloadTime = JsonUtil.getStringOrDefault(jo, KEY_SUCCESSFUL_DOWNLOAD_TIME, null);
		downloadTime = JsonUtil.getStringOrDefault(jo, KEY_DOWNLOAD_TIME, null);
		expireAgeSec = JsonUtil.getInt(jo, KEY_EXPIRE_AGE_SEC, 0);
		JSONObject errorJson = (JSONObject) JsonUtil.getValue(jo, KEY_ERROR);
		// error is only overwritten when the key is present, so reading JSON without an error
		// keeps any error the record already held.
		if (errorJson != null) {
			error = ErrorJson.readError(errorJson);
		}

		stationId = JsonUtil.getStringOrDefault(jo, KEY_STATION_ID, null);
	}

	public boolean isWeatherLoaded() {
		return myIsWeatherLoaded;
	}

	public JSONObject toJson() {
		JSONObject jo = new JSONObject();
		writeJson(jo);
		return jo;
	}

	public void writeJson(JSONObject jo) {
		// The payload goes under KEY_WEATHER only when loaded, which lets readJson restore
		// myIsWeatherLoaded from the presence of that key.
		if (isWeatherLoaded()) {
			JSONObject weatherJo = new JSONObject();
			writeWeatherJson(weatherJo);
			JsonUtil.putObject(jo, KEY_WEATHER, weatherJo);
		}

		writeMeta(jo);
	}

	private void writeMeta(JSONObject jo) {
		JsonUtil.putString(jo, KEY_LOCATION_ID, locationId);
		JsonUtil.putString(jo, KEY_REQUEST_ID, requestId);
		JsonUtil.putString(jo, KEY_INTERNAL_PROVIDER_ID, internalProviderId);

		JsonUtil.putString(jo, KEY_SUCCESSFUL_DOWNLOAD_TIME, successfulDownloadTime);
		JsonUtil.putString(jo, KEY_DOWNLOAD_TIME, downloadTime);
		JsonUtil.putInt(jo, KEY_EXPIRE_AGE_SEC, expireAgeSec);

		// The error key is written only for a non-null error, matching readJson, which reads an
		// error only when the key is present.
		if (error != null) {
			JSONObject errorJson = new JSONObject();
			ErrorJson.writeError(error, errorJson);
			JsonUtil.putObject(jo, KEY_ERROR, errorJson);
		}

		JsonUtil.putString(jo, KEY_STATION_ID, stationId);
	}

	/**
	 * Creates a new instance of the concrete record type, used by {@link #clone()}.
	 */
	protected abstract WeatherCacheRecord createCopy();

	/**
	 * Called by readJson and readWeatherJson with the nested payload object.
	 */
	protected abstract void doReadWeatherJson(JSONObject weatherJo);

	/**
	 * Called by writeJson to fill the object stored under KEY_WEATHER, and only when the payload
	 * is loaded.
	 */
	public abstract void writeWeatherJson(JSONObject weatherJo);
}
