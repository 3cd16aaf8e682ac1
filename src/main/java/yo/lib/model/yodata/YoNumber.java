/*
 * Float value with the provided/error status of YoDataEntity, where NaN stands for no value. It
 * reads the number from the "value" string, writes it back as a double, and can blend toward
 * another number by a phase.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class YoNumber extends YoDataEntity {
	public float value = Float.NaN;

	public YoNumber() {
	}

	@Override
	public void clear() {
		super.clear();
		value = Float.NaN;
	}

	public void setNumber(YoNumber source) {
		this.value = source.getValue();
		this.error = source.error;
		this.source = source.source;
	}

	@Override
	public void reflectJson(JSONObject jsonObject) {
		super.reflectJson(jsonObject);
		// An absent object, a missing "value" or unparseable text all give NaN: "abc" yields NaN,
		// while "12.5" yields 12.5.
		if (jsonObject == null) {
			value = Float.NaN;
			return;
		}
		String value = JsonUtil.getString(jsonObject, "value");
		if (value == null) {
			this.value = Float.NaN;
		} else {
			try {
				this.value = Float.parseFloat(value);
			} catch (NumberFormatException e) {
				this.value = Float.NaN;
			}
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = super.toJson();
		JsonUtil.putDouble(jsonObject, "value", value);
		return jsonObject;
	}

	@Override
	public String toString() {
		String result;
		if (this.error == null) {
			result = Float.toString(getValue());
		} else {
			StringBuilder sb = new StringBuilder(Float.toString(getValue()));
			sb.append(", error  ").append(this.error);
			result = sb.toString();
		}
		return result;
	}

	public float getValue() {
		return value;
	}
	
	/**
	 * Setting a value marks it provided by clearing error.
	 */
	public void setValue(float value) {
		this.value = value;
		this.error = null;
	}
	
	public void interpolate (YoNumber p2, float phase) {
		float fromValue = this.value;
		float toValue = p2.getValue();
		// When either end is NaN, value and status stay unchanged. Otherwise the blend is linear,
		// so 10 to 20 at phase 0.25 gives 12.5, and the result is marked provided.
		if (Float.isNaN(fromValue) || Float.isNaN(toValue)) return;
		this.value = fromValue + (toValue - fromValue) * phase;
		this.error = null;
	}

}
