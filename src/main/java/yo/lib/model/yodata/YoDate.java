/*
 * A date-time kept both as the raw string read from JSON and as the long TimeUtils parses from it.
 * Only the string is written back, so toJson reproduces the text as read.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;

public class YoDate extends YoDataEntity {

	public long value;
	private String dateString;

	public YoDate() {
	}

	@Override
	public void clear() {
		super.clear();
		// Both value and dateString are reset, so toJson after clear writes no old
		// string.
		value = 0;
		dateString = null;
	}

	/**
	 * Copies value, string, error and source, so the copy serializes the same text.
	 */
	public void setDate(YoDate source) {
		value = source.value;
		dateString = source.dateString;
		error = source.error;
		this.source = source.source;
	}

	@Override
	public void reflectJson(JSONObject jsonObject) {
		super.reflectJson(jsonObject);
		dateString = JsonUtil.getString(jsonObject, "value");
		// A missing "value" gives 0 rather than a parse.
		value = dateString == null ? 0 : TimeUtils.parseDateTime(dateString);
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = super.toJson();
		JsonUtil.putString(jsonObject, "value", dateString);
		return jsonObject;
	}

	@Override
	public String toString() {
		return "" + TimeUtils.toDisplayString(value);
	}
}
