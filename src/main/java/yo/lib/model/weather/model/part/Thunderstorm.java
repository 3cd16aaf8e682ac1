/*
 * Reads and writes the thunderstorm flag and its probability; have() is true only for an
 * error-free entity whose flag is set. A null object resets both fields. toJson writes them only
 * when there is no error and skips a NaN probability, so reading it back gives NaN again.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

/**
 * Thunderstorm flag with its optional probability (0..1, NaN when unknown).
 */
public class Thunderstorm extends YoDataEntity {
	public boolean value = false;
	public float probability = Float.NaN;

	public Thunderstorm() {
	}

	@Override
	public void clear() {
		super.clear();
		value = false;
		probability = Float.NaN;
	}

	public void setContent(Thunderstorm source) {
		super.setDataEntity(source);
		value = source.value;
		probability = source.probability;
	}

	public boolean have() {
		return error == null && value;
	}

	@Override
	public void reflectJson(JSONObject jsonObject) {
		super.reflectJson(jsonObject);
		if (jsonObject == null) {
			value = false;
			probability = Float.NaN;
			return;
		}
		value = JsonUtil.getBoolean(jsonObject, "value", false);
		probability = JsonUtil.getFloatOrNaN(jsonObject, "probability");
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = super.toJson();
		// An entity with an error carries only what the base class writes.
		if (error == null) {
			JsonUtil.putBoolean(jsonObject, "value", value);
			if (!Float.isNaN(probability)) {
				JsonUtil.putDouble(jsonObject, "probability", probability);
			}
		}
		return jsonObject;
	}

	@Override
	public String toString() {
		String s = "" + value;
		if (!Float.isNaN(probability)) s += ", probability=" + probability;
		return s;
	}
}
