/*
 * Keeps a reported visibility as either a distance or an unlimited flag, and the setters never
 * leave both set. setDistance and setUnlimited(true) also clear the error, so the value counts as
 * valid afterwards. JSON reading and writing follow the same either-or rule.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

/**
 * Visibility as reported: a distance in meters, or unlimited.
 */
public class Visibility extends YoDataEntity {
	private float myDistance = Float.NaN;
	private boolean myIsUnlimited = false;

	public Visibility() {
	}

	@Override
	public void clear() {
		super.clear();
		myDistance = Float.NaN;
		myIsUnlimited = false;
	}

	public void set(Visibility source) {
		super.setDataEntity(source);
		myDistance = source.myDistance;
		myIsUnlimited = source.myIsUnlimited;
	}

	public float getDistance() {
		return myDistance;
	}

	public void setDistance(float value) {
		myDistance = value;
		myIsUnlimited = false;
		error = null;
	}

	public boolean isUnlimited() {
		return myIsUnlimited;
	}

	public void setUnlimited(boolean value) {
		myIsUnlimited = value;
		// Turning the flag off keeps the distance and error as they are; only setDistance supplies
		// a new distance.
		if (value) {
			myDistance = Float.NaN;
			error = null;
		}
	}

	@Override
	public void reflectJson(JSONObject jsonObject) {
		super.reflectJson(jsonObject);
		if (jsonObject == null) {
			myDistance = Float.NaN;
			myIsUnlimited = false;
			return;
		}
		myIsUnlimited = JsonUtil.getBoolean(jsonObject, "unlimited", false);
		// When "unlimited" is true, any "value" key is ignored.
		myDistance = myIsUnlimited ? Float.NaN : JsonUtil.getFloatOrNaN(jsonObject, "value");
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = super.toJson();
		// Unlimited takes precedence, and a NaN distance writes no key at all.
		if (myIsUnlimited) {
			JsonUtil.putBoolean(jsonObject, "unlimited", true);
		} else if (!Float.isNaN(myDistance)) {
			JsonUtil.putDouble(jsonObject, "value", myDistance);
		}
		return jsonObject;
	}

	@Override
	public String toString() {
		if (error != null) return "error  " + error;
		return myIsUnlimited ? "unlimited" : Float.toString(myDistance);
	}
}
