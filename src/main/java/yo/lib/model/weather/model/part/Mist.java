/*
 * Weather part holding one mist type on top of the YoDataEntity error state. Clearing, copying,
 * reading JSON and writing JSON each delegate to the base class first, then handle the type.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

/**
 * Mist in the air; type is null when there is none, otherwise e.g. "mist", "fog" or "haze".
 */
public class Mist extends YoDataEntity {
	public String type;

	public Mist() {
	}

	@Override
	public void clear() {
		super.clear();
		type = null;
	}

	public void setContent(Mist source) {
		super.setDataEntity(source);
		type = source.type;
	}

	/**
	 * An errored entity reports no mist, even when a type is set.
	 */
	public boolean have() {
		return error == null && type != null;
	}

	@Override
	public void reflectJson(JSONObject jsonObject) {
		super.reflectJson(jsonObject);
		// A null object clears the type.
		type = jsonObject == null ? null : JsonUtil.getString(jsonObject, "type");
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = super.toJson();
		JsonUtil.putString(jsonObject, "type", type);
		return jsonObject;
	}

	@Override
	public String toString() {
		// Prints "null" when there is no mist.
		return error == null ? "" + type : "error  " + error;
	}
}
