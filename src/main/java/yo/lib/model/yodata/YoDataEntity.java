/*
 * Base for data values that may be missing: error holds a status, where "notProvided" means absent
 * and null means a valid value, and source names the value's origin. Subclasses extend clear,
 * reflectJson and toJson, calling the base first.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class YoDataEntity {
	public String error;
	public String source;

	public YoDataEntity() {
		error = "notProvided";
	}

	public void clear() {
		this.error = "notProvided";
		this.source = null;
	}

	public void setDataEntity(YoDataEntity source) {
		this.error = source.error;
		this.source = source.source;
	}

	public void reflectJson(JSONObject jsonObject) {
		if (jsonObject == null) {
			error = "notProvided";
			source = null;
			return;
		}
		error = JsonUtil.getString(jsonObject, "error");
		source = JsonUtil.getString(jsonObject, "source");
	}

	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// A not-provided entity, or one with a null error, writes no error or source keys;
		// subclasses still add their value keys.
		if (error == null || error.equals("notProvided")) return jsonObject;

		JsonUtil.putString(jsonObject, "error", error);
		JsonUtil.putString(jsonObject, "source", source);
		return jsonObject;
	}

	public boolean isProvided() {
		return !"notProvided".equals(error);
	}

	/**
	 * override it in your object toString
	 */
	@Override
	public String toString() {
		return "YoDataEntity";
	}

}
