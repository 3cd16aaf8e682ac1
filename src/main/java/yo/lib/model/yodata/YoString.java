/*
 * Text value with YoDataEntity status, read from and written to the "value" key. toString returns
 * the raw text, so it returns null when no value is set.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class YoString extends YoDataEntity {
	private String myValue = null;

	public YoString() {
	}

	@Override
	public void clear() {
		super.clear();
		myValue = null;
	}

	/**
	 * Copies value, error and source together, so the status follows the text.
	 */
	public void setString(YoString source) {
		myValue = source.getValue();
		this.error = source.error;
		this.source = source.source;
	}

	@Override
	public void reflectJson(JSONObject jsonObject) {
		super.reflectJson(jsonObject);
		myValue = jsonObject == null ? null : JsonUtil.getString(jsonObject, "value");
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = super.toJson();
		JsonUtil.putString(jsonObject, "value", myValue);
		return jsonObject;
	}

	@Override
	public String toString() {
		return myValue;
	}

	/**
	 * Setting the text marks it provided by clearing error.
	 */
	public void setValue(String value) {
		myValue = value;
		error = null;
	}

	public String getValue() {
		return myValue;
	}

}
