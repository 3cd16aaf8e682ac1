/*
 * Cache record for the current weather at one location. It wraps a single MomentWeather.
 * doReadWeatherJson fills it from json, writeWeatherJson writes it back, and createCopy copies it
 * through MomentWeather.clone.
 */
package yo.lib.model.weather.model;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.weather.cache.WeatherCacheRecord;

public class CurrentWeatherRecord extends WeatherCacheRecord {
    public MomentWeather weather = new MomentWeather();

    public CurrentWeatherRecord(String locationId, String requestId, String providerId) {
        super(locationId, requestId, providerId);
    }

    /**
     * Returns the update time parsed into the weather, so it reflects the last readJson or
     * setContent on it.
     */
    public long getUpdateTime() {
        return weather.updateTime.value;
    }

    /**
     * Loads weather from json.
     */
    @Override
    protected void doReadWeatherJson(JSONObject json) {
        if (json == null) return;

        // Current weather json is not expected to carry an intervals node. If it does, the json is
        // reported to Crashlytics as a non-fatal exception together with the request id and the
        // full json text, and it is still read below.
        if (JsonUtil.getObject(json, "intervals") != null) {
            Crashlytics.setString("requestId", getRequestId());
            Crashlytics.setString("jsonWeather", JsonUtil.toText(json));
            Crashlytics.logException(new IllegalStateException("Current weather includes intervals"));
        }

        weather.readJson(json);
        // Set only after a non-null json was read; a null json returns before this line.
        myIsWeatherLoaded = true;
    }

    /**
     * Converts weather to json.
     */
    @Override
    public void writeWeatherJson(JSONObject json) {
        weather.writeJson(json);
    }

    /**
     * Creates a copy of this WeatherCacheRecord without making a clone.
     */
    @Override
    protected WeatherCacheRecord createCopy() {
        CurrentWeatherRecord copy = new CurrentWeatherRecord(getLocationId(), getRequestId(), getProviderId());
        // The copy gets its own MomentWeather object, but through MomentWeather.clone it shares
        // the part objects such as temperature and sky with this record.
        copy.weather = (MomentWeather)weather.clone();
        return copy;
    }

    @Override
    public String toString() {
        return super.toString() + ": " + asString();
    }

    public String asString() {
        return String.format("location=%s, request=%s, provider=%s, hasWeather=%b", getLocationId(), getRequestId(), getInternalProviderId(), weather.have);
    }
}
