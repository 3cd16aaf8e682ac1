/*
 * Records which provider is chosen for each weather request id under one first-home id, and tells
 * the host WeatherManager to invalidate whenever a choice changes. It reads and writes the same
 * three JSON keys: firstHomeId, currentProviderId and forecastProviderId.
 */
package yo.lib.model.weather;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.ObjectUtils;

public class FirstHomeWeatherProviders {
	private HashMap<String, String> myProviders = new HashMap<String, String>();
	private String myFirstHomeId;
	private final WeatherManager myHost;
	private boolean myIsInvalid;
	
	public FirstHomeWeatherProviders(WeatherManager host, String firstHomeId) {
		// The first-home id is required; writeJson relies on it.
		if (firstHomeId == null) throw new IllegalStateException("firstHomeId is null");
		myHost = host;
		myFirstHomeId = firstHomeId;
	}
	
	public void setProvider(String requestId, String value) {
		// Only ids in WeatherRequest.WEATHER_REQUESTS are accepted. Setting the value already held
		// returns without invalidating the host.
		if (!WeatherRequest.WEATHER_REQUESTS.contains(requestId)) throw new IllegalStateException("Unexpected requestId=" + requestId);
		String current = getProvider(requestId);
		if (ObjectUtils.equal(current, value)) return;
		myProviders.put(requestId, value);
		invalidate();
	}
	
	private void invalidate() {
		myHost.invalidate();
	}

	public String getProvider(String requestId) {
		if (!WeatherRequest.WEATHER_REQUESTS.contains(requestId)) throw new IllegalStateException("Unexpected requestId=" + requestId);
		return myProviders.get(requestId);
	}

	public String getFirstHomeId() {
		return myFirstHomeId;
	}

	/**
	 * A null json gives null. A json without firstHomeId is logged with its text and also gives
	 * null, so callers must handle null.
	 */
	public static FirstHomeWeatherProviders buildFromJson(WeatherManager host, JSONObject json) {
		FirstHomeWeatherProviders result = null;
		if (json != null) {
			String firstHomeId = JsonUtil.getString(json, "firstHomeId");
			if (firstHomeId == null) {
				Crashlytics.setString("json", JsonUtil.toText(json));
				Crashlytics.logException(new IllegalStateException("firstHomeId missing"));
			} else {
				result =  new FirstHomeWeatherProviders(host, firstHomeId);
				result.readJson(json);
			}
		}
		return result;
	}

	private void readJson(JSONObject json) {
		// Only the "current" and "forecast" entries are restored, which matches what writeJson
		// stores.
		myProviders.put("current", JsonUtil.getString(json, "currentProviderId"));
		myProviders.put("forecast", JsonUtil.getString(json, "forecastProviderId"));
	}

	public void writeJson(JSONObject json) {
		if (myFirstHomeId == null) throw new IllegalStateException("myFirstHomeId is null");
		JsonUtil.putString(json, "firstHomeId", myFirstHomeId);
		JsonUtil.putString(json, "currentProviderId", myProviders.get("current"));
		JsonUtil.putString(json, "forecastProviderId", myProviders.get("forecast"));
	}
}
