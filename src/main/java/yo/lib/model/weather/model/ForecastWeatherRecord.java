/*
 * Cache record for an interval forecast. readWeatherJsonImpl parses metadata (url, provider, link,
 * update time) and a list of intervals from json. It chains consecutive intervals by setting each
 * one's end and next to the following one, and records the overall time range and finish.
 * Nowcasting input can take its metadata from one json and its intervals from another. Interval
 * objects come from myForecastIntervalCache through requestForecastInterval, and writeWeatherJson
 * produces the layout that readForecastJson consumes.
 */
package yo.lib.model.weather.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.core.BuildFlags;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateRange;
import rs.lib.time.TimeUtils;

import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.yodata.YoDate;
import yo.lib.model.yodata.YoValue;

public class ForecastWeatherRecord extends WeatherCacheRecord {
    public String providerId;
    public String url;
    public WeatherLink link;
    private YoDate myUpdateTime;
    /**
     * Intervals of the last load in json order, each linked to the next; replaced only when at
     * least one interval with a non-zero start was read.
     */
    public List<WeatherInterval> intervals = new ArrayList<>();
    /**
     * Index of forecast point cache. Points, starting from first one, are reused.
     */
    public int myForecastPointCacheTail = 0;

    /**
     * Every interval handed out by requestForecastInterval; the shown code only ever appends to
     * this list.
     */
    public ArrayList<WeatherInterval> myForecastIntervalCache = new ArrayList<>();
    /**
     * Finish time parsed from the finish string of the intervals node, set together with timeRange
     * and finishDateString.
     */
    public long finish;
    private DateRange timeRange;
    private String finishDateString;

    public ForecastWeatherRecord(String locationId, String requestId, String providerId) {
        super(locationId, requestId, providerId);
    }

    /**
     * Needs a prior read, because myUpdateTime is created only in readWeatherJsonImpl.
     */
    public long getUpdateTime() {
        return myUpdateTime.value;
    }

    /**
     * Reads either forecast or nowcast json.
     */
    @Override
    protected void doReadWeatherJson(JSONObject json) {
        // by default interpret the json as forecast
        readForecastJson(json);
    }

    public void readForecastJson(JSONObject json) {
        readWeatherJsonImpl(json, json);
    }

    public void readNowcastingJson(JSONObject nowcastingWeatherJson, JSONObject forecastJson) {
        // Metadata always comes from the nowcasting json. Intervals come from forecastJson when it
        // is given and fall back to the nowcasting json otherwise.
        JSONObject intervalsWeatherJson = (forecastJson == null) ? nowcastingWeatherJson : forecastJson;
        readWeatherJsonImpl(nowcastingWeatherJson, intervalsWeatherJson);
    }

    private void readWeatherJsonImpl(JSONObject weatherJson, JSONObject intervalsWeatherJson) {
        if (weatherJson == null) return;

        if (weatherJson.has("url")) {
            url = JsonUtil.getString(weatherJson, "url");
        }
        providerId = JsonUtil.getString(JsonUtil.getObject(weatherJson, "provider"), "id");
        JSONObject linkNode = JsonUtil.getObject(weatherJson, "link");
        link = new WeatherLink();
        link.readJson(linkNode);

        myUpdateTime = new YoDate();
        myUpdateTime.reflectJson(JsonUtil.getObject(weatherJson, "updateTime"));

        JSONObject intervalsWeatherNode = JsonUtil.getObject(intervalsWeatherJson, "intervals", false);
        JSONArray intervalNodeList = JsonUtil.getArray(intervalsWeatherNode, "interval", false);
        // A missing intervals node or interval array ends the read here, after url, provider, link
        // and update time have already been replaced.
        if (intervalNodeList == null) return;
        System.currentTimeMillis();
        WeatherInterval lastInterval = null;
        boolean first = true;
        ArrayList<WeatherInterval> forecast = new ArrayList<WeatherInterval>();
        JSONObject n = null;
        int count = intervalNodeList.length();
        for (int i = 0; i < count; i++) {
            try {
                // An entry that cannot be fetched stops the loop, and intervals read before it are
                // kept.
                n = (JSONObject)intervalNodeList.get(i);
            }
            catch (JSONException e) {
                AppLog.logException(e);
                break;
            }
            // Nodes with an unknown key are skipped before any interval is taken from the cache.
            String unknown = JsonUtil.getString(n, "unknown");
            if (unknown != null) {
                continue;
            }
            WeatherInterval interval = requestForecastIntervalFromNode(n);
            interval.requestId = getRequestId();
            interval.updateTime = myUpdateTime.value;
            // An interval with a zero start is left out of the list, but it has already used up a
            // cache slot.
            if (TimeUtils.isZero(interval.getStart())) {
                continue;
            }
            if (lastInterval != null) {
                if (first) {
                    first = false;
                }
                // Each kept interval closes the previous one. For starts at 10:00 and 13:00, the
                // first interval ends at 13:00 and links to the second.
                lastInterval.setEnd(interval.getStart());
                lastInterval.setNext(interval);
            }
            forecast.add(interval);
            lastInterval = interval;
        }
        if (BuildFlags.debugMode) {
        }
        // n is the last node looked at, so the final interval's end comes from that node's finish
        // string.
        if (n != null && lastInterval != null) {
            long finish = TimeUtils.parseDateTime(JsonUtil.getString(n, "finish"));
            lastInterval.setEnd(finish);
            WeatherInterval firstInterval = forecast.get(0);
            // intervals is replaced even when the range check below fails. The record is marked
            // loaded only when the first start and the last end are both non-zero.
            intervals = forecast;
            if (firstInterval.getStart() != 0 && lastInterval.getEnd() != 0) {
                timeRange = new DateRange(firstInterval.getStart(), lastInterval.getEnd());
                finishDateString = JsonUtil.getString(intervalsWeatherNode, "finish");
                this.finish = TimeUtils.parseDateTime(finishDateString);
                myIsWeatherLoaded = true;
            } else {
                AppLog.logSevere("ForecastWeather.update(), start or end time is missing");
            }
        }
    }

    /**
     * Converts weather to json.
     */
    @Override
    public void writeWeatherJson(JSONObject json) {
        // The provider is wrapped as an object with an id key, so readWeatherJsonImpl finds it
        // under provider and id.
        JsonUtil.putObject(json, "provider", new YoValue(providerId, "id").toJson());
        JsonUtil.putObject(json, "link", link.toJson());
        JsonUtil.putObject(json, "updateTime", myUpdateTime.toJson());
        JsonUtil.putString(json, "format", "intervals");

        JSONObject intervalsNode = new JSONObject();
        JSONArray pointsNode = new JSONArray();

        pointsToJson(pointsNode);

        JsonUtil.putString(intervalsNode, "finish", finishDateString);
        JsonUtil.putArray(intervalsNode, "interval", pointsNode);

        JsonUtil.putObject(json, "intervals", intervalsNode);

        JsonUtil.putString(json, "url", url);

    }

    /**
     * Creates a copy of this WeatherCacheRecord without making a clone.
     */
    @Override
    protected WeatherCacheRecord createCopy() {
        ForecastWeatherRecord copy = new ForecastWeatherRecord(getLocationId(), getRequestId(), getProviderId());
        // The lists are new, but the interval objects, the link and the update time are shared
        // with this record; only timeRange gets its own object.
        copy.intervals = new ArrayList<WeatherInterval>(intervals);
        copy.providerId = providerId;
        copy.link = link;
        copy.myUpdateTime = myUpdateTime;
        copy.finish = finish;
        if (timeRange != null) {
            copy.timeRange = new DateRange(timeRange.start, timeRange.end);
        }
        copy.myForecastPointCacheTail = myForecastPointCacheTail;
        copy.myForecastIntervalCache = new ArrayList<WeatherInterval>(myForecastIntervalCache);
        copy.finishDateString = finishDateString;
        copy.url = url;
        return copy;
    }

	private void pointsToJson(JSONArray pointsNode) {
		int n = intervals.size();
		for (int i = 0; i < n; i++) {
			WeatherInterval point = intervals.get(i);
			JSONObject pointNode = new JSONObject();
			JsonUtil.putString(pointNode, "start", TimeUtils.formatDateTime(point.getStart()));

			point.getWeather().writeJson(pointNode);
			if (i == n - 1) {
				// finish is required for the last point
				JsonUtil.putString(pointNode, "finish", finishDateString);
			}
			pointsNode.put(pointNode);
		}
	}

	/**
	 * Takes the next cached interval and fills it. A node without a start throws a
	 * RuntimeException, which the caller's loop does not catch. The weather is then read and the
	 * precipitation rate applied.
	 */
	private WeatherInterval requestForecastIntervalFromNode(JSONObject n) {
		WeatherInterval interval = requestForecastInterval();

		String str = JsonUtil.getString(n, "start");
		if (str == null) {
			throw new RuntimeException("start missing, n...\n" + JsonUtil.toText(n));
		}
		interval.setStart(TimeUtils.parseDateTime(str));
		interval.getWeather().readJson(n);
		JSONObject precipitationNode = JsonUtil.getObject(n, "sky/precipitation", false);
		if (precipitationNode != null) {
			Precipitation precipitation = interval.getWeather().sky.precipitation;
			JSONObject rateNode = JsonUtil.getObject(precipitationNode, "amount");
			// A numeric amount value always sets precipitation.rate, and intensity is derived from
			// that rate only when readJson left it null. A value that parses to NaN leaves both
			// untouched.
			if (rateNode != null && JsonUtil.getString(rateNode, "value") != null) {
				float rate = JsonUtil.getFloatOrNaN(rateNode, "value");
				if (!Float.isNaN(rate)) {
					if (precipitation.intensity == null) {
						precipitation.intensity = WeatherUtil.mapRainRateToIntensity(rate);
					}
					precipitation.rate = rate;
				}
			}
		}
		// Recomputes the derived weather values after every field of the interval is set.
		interval.getWeather().apply();

		return interval;
	}

	private WeatherInterval requestForecastInterval() {
		WeatherInterval result;
		// Cached intervals are handed out in order from the tail index. With a cache of 3 and tail
		// 1, this returns entry 1 and moves the tail to 2; at tail 3, a new interval is appended,
		// giving size 4 and tail 4.
		if (myForecastPointCacheTail < myForecastIntervalCache.size()) {
			result = myForecastIntervalCache.get(myForecastPointCacheTail);
			// a reused interval must not keep a link to another interval, because that one can be reused too
			result.setNext(null);
		}
		else {
			result = new WeatherInterval();
			myForecastIntervalCache.add(result);
		}
		myForecastPointCacheTail++;
		return result;
	}

    @Override
    public String toString() {
        return super.toString() + ": " + asString();
    }

    public String asString() {
        // hasWeather here means at least one interval, whereas the loaded flag also needs non-zero
        // range ends.
        return String.format("location=%s, request=%s, provider=%s, hasWeather=%b", getLocationId(), getRequestId(), getInternalProviderId(), !intervals.isEmpty());
    }
}
