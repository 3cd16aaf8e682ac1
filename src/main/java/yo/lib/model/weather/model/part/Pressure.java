/*
 * Holds a pressure reading on top of the YoNumber station value. It adds a sea-level value and an
 * hourly trend, both NaN while unknown. toJson skips NaN fields. reflectJson falls back from the
 * sea-level value to the station value, and interpolate blends the sea-level value alongside the
 * base number.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

/**
 * Pressure at the station (value), reduced to sea level (valueSea), and its trend per hour; NaN
 * when unknown.
 */
public class Pressure extends YoNumber {
	public float valueSea = Float.NaN;
	public float trend = Float.NaN;

	public Pressure() {
	}

	@Override
	public void clear() {
		super.clear();
		valueSea = Float.NaN;
		trend = Float.NaN;
	}

	public void setContent(Pressure source) {
		super.setNumber(source);
		valueSea = source.valueSea;
		trend = source.trend;
	}

	public void interpolate(Pressure p2, float phase) {
		super.interpolate(p2, phase);
		// Blended only when both ends are known, e.g. 1000 to 1010 at phase 0.3 gives 1003; the
		// trend keeps its own value.
		if (!Float.isNaN(valueSea) && !Float.isNaN(p2.valueSea)) {
			valueSea = valueSea + (p2.valueSea - valueSea) * phase;
		}
	}

	@Override
	public void reflectJson(JSONObject jsonObject) {
		// Must run first, so that value is already read when the fallback below copies it.
		super.reflectJson(jsonObject);
		valueSea = jsonObject == null ? Float.NaN : JsonUtil.getFloatOrNaN(jsonObject, "valueSea");
		trend = jsonObject == null ? Float.NaN : JsonUtil.getFloatOrNaN(jsonObject, "trend");
		// Without a sea level value the station value is used for both.
		if (Float.isNaN(valueSea)) valueSea = value;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = super.toJson();
		if (!Float.isNaN(valueSea)) JsonUtil.putDouble(jsonObject, "valueSea", valueSea);
		if (!Float.isNaN(trend)) JsonUtil.putDouble(jsonObject, "trend", trend);
		return jsonObject;
	}
}
