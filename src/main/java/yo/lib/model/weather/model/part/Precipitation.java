/*
 * Weather part for precipitation, built on YoDataEntity's error state. Every field is handled in
 * clear(), setContent(), reflectJson() and toJson(), so a new field must be added to all four.
 * Numbers use NaN for absent and are then left out of JSON. The nested Snow part follows the same
 * pattern.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

/**
 * Precipitation: mode ("no", "rain", "snow" or "hail"), intensity ("light", "regular", "heavy"),
 * probability (0..1), rate (mm/h) and the snow lying on the ground. Absent numbers are NaN.
 */
public class Precipitation extends YoDataEntity {
	public static final String NO = "no";
	public static final String RAIN = "rain";
	public static final String SNOW = "snow";
	public static final String HAIL = "hail";

	public String mode;
	public String intensity;
	public float probability = Float.NaN;
	public float rate = Float.NaN;
	/**
	 * Owned for the lifetime of this object: setContent and reflectJson update it in place and
	 * never replace it.
	 */
	public Snow snow = new Snow();

	public Precipitation() {
	}

	@Override
	public void clear() {
		super.clear();
		mode = null;
		intensity = null;
		probability = Float.NaN;
		rate = Float.NaN;
		snow.clear();
	}

	public void setContent(Precipitation source) {
		super.setDataEntity(source);
		mode = source.mode;
		intensity = source.intensity;
		probability = source.probability;
		rate = source.rate;
		snow.setContent(source.snow);
	}

	/**
	 * True when some precipitation falls: mode given and not "no".
	 */
	public boolean have() {
		// Reports nothing when errored, whatever mode holds. A null mode also means none.
		return error == null && mode != null && !NO.equals(mode);
	}

	/**
	 * Same result as have().
	 */
	public boolean isPrecipitation() {
		return have();
	}

	public boolean isRain() {
		// Each kind test also requires no error; "no" and null match none of them.
		return error == null && RAIN.equals(mode);
	}

	public boolean isSnow() {
		return error == null && SNOW.equals(mode);
	}

	public boolean isHail() {
		return error == null && HAIL.equals(mode);
	}

	@Override
	public void reflectJson(JSONObject jsonObject) {
		super.reflectJson(jsonObject);
		// A null object resets every field of this part, just like clear().
		if (jsonObject == null) {
			mode = null;
			intensity = null;
			probability = Float.NaN;
			rate = Float.NaN;
			snow.clear();
			return;
		}
		mode = JsonUtil.getString(jsonObject, "mode");
		intensity = JsonUtil.getString(jsonObject, "intensity");
		// Missing numbers come back as NaN, matching the defaults.
		probability = JsonUtil.getFloatOrNaN(jsonObject, "probability");
		rate = JsonUtil.getFloatOrNaN(jsonObject, "rate");
		// When "snow" is absent, getObject gives null here, and Snow.reflectJson(null) clears the
		// level to NaN.
		snow.reflectJson(JsonUtil.getObject(jsonObject, "snow", false));
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = super.toJson();
		JsonUtil.putString(jsonObject, "mode", mode);
		JsonUtil.putString(jsonObject, "intensity", intensity);
		if (!Float.isNaN(probability)) JsonUtil.putDouble(jsonObject, "probability", probability);
		if (!Float.isNaN(rate)) JsonUtil.putDouble(jsonObject, "rate", rate);
		// Snow is written only when isProvided() is true.
		if (snow.isProvided()) JsonUtil.putObject(jsonObject, "snow", snow.toJson());
		return jsonObject;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Debug dump with one field per line. Mode is always printed, even when null; the other
		// fields appear only when set.
		if (error != null) sb.append("error  ").append(error).append("\n");
		sb.append("mode  ").append(mode).append("\n");
		if (intensity != null) sb.append("intensity  ").append(intensity).append("\n");
		if (!Float.isNaN(probability)) sb.append("probability  ").append(probability).append("\n");
		if (!Float.isNaN(rate)) sb.append("rate  ").append(rate).append("\n");
		if (snow.isProvided()) sb.append("snow level  ").append(snow.level).append("\n");
		return sb.toString();
	}

	/**
	 * Snow cover on the ground; level in centimetres, NaN when unknown.
	 */
	public static class Snow extends YoDataEntity {
		public float level = Float.NaN;

		@Override
		public void clear() {
			super.clear();
			level = Float.NaN;
		}

		public void setContent(Snow source) {
			super.setDataEntity(source);
			level = source.level;
		}

		@Override
		public void reflectJson(JSONObject jsonObject) {
			super.reflectJson(jsonObject);
			// A null object, or a missing level, leaves the level as NaN.
			level = jsonObject == null ? Float.NaN : JsonUtil.getFloatOrNaN(jsonObject, "level");
		}

		@Override
		public JSONObject toJson() {
			JSONObject jsonObject = super.toJson();
			if (!Float.isNaN(level)) JsonUtil.putDouble(jsonObject, "level", level);
			return jsonObject;
		}
	}
}
