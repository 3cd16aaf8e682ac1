/*
 * Integer counterpart of YoNumber, storing 0 instead of NaN when no usable value exists.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class YoInt extends YoDataEntity {
	public int value = 0;

	public YoInt() {
	}

	@Override
	public void clear() {
		super.clear();
		value = 0;
	}

	public void setNumber(YoInt source) {
		this.value = source.getValue();
		this.error = source.error;
		this.source = source.source;
	}

	@Override
	public void reflectJson(JSONObject jsonObject) {
		super.reflectJson(jsonObject);
		// An absent object, a missing "value" or text Integer.parseInt rejects (such as "3.5") all
		// leave 0. Only isProvided tells such a 0 from a real zero.
		if (jsonObject == null) {
			value = 0;
			return;
		}
		String value = JsonUtil.getString(jsonObject, "value");
		if (value == null) {
			this.value = 0;
		} else {
			try {
				this.value = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				this.value = 0;
			}
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = super.toJson();
		JsonUtil.putInt(jsonObject, "value", value);
		return jsonObject;
	}

	@Override
	public String toString() {
		String result;
		if (this.error == null) {
			result = Float.toString(getValue());
		} else {
			StringBuilder sb = new StringBuilder(Integer.toString(getValue()));
			sb.append(", error  ").append(this.error);
			result = sb.toString();
		}
		return result;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Setting a value marks it provided by clearing error.
	 */
	public void setValue(int value) {
		this.value = value;
		this.error = null;
	}

	public void interpolate(YoInt p2, float phase) {
		float fromValue = this.value;
		float toValue = p2.getValue();
		if (Double.isNaN(fromValue) || Double.isNaN(toValue)) return;
		// The blend truncates toward zero: from 10 to 15 at phase 0.5 gives 12.5, which is stored
		// as 12.
		this.value = (int) (fromValue + (toValue - fromValue) * phase);
		this.error = null;
	}

}
