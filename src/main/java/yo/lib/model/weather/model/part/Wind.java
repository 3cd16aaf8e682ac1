/*
 * Groups wind speed, gust speed and direction as numeric entities that are cleared, copied and
 * serialized together. Gusts are read from a nested "gusts" object, whose "speed" may be taken as
 * a plain number or the object read as a full entity, and they are written back under "gusts".
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

public class Wind extends YoDataEntity {
	public WindSpeed speed = new WindSpeed();
	public WindSpeed gustsSpeed = new WindSpeed();
	public WindDirection direction = new WindDirection();

	public static float WIND_SPEED_CALM = 0;

	public Wind() {
	}

	@Override
	public void clear() {
		super.clear();
		speed.clear();
		gustsSpeed.clear();
		direction.clear();
	}

	public void setContent(Wind source) {
		super.setDataEntity(source);
		speed.setContent(source.speed);
		// gustsSpeed is copied with YoNumber.setNumber, which takes value, error and source but
		// not the calm flag.
		gustsSpeed.setNumber(source.gustsSpeed);
		direction.setContent(source.direction);
	}

	@Override
	public void reflectJson(JSONObject jsonObject) {
		super.reflectJson(jsonObject);
		// For a null object the base has already marked this entity not provided, and the parts
		// are left untouched.
		if (jsonObject == null) return;
		speed.reflectJson(JsonUtil.getObject(jsonObject, "speed", false));
		// Clearing first means a JSON object without "gusts" leaves gusts not provided with a NaN
		// value, rather than keeping an older reading.
		gustsSpeed.clear();
		JSONObject gusts = JsonUtil.getObject(jsonObject, "gusts", false);
		if (gusts != null) {
			float v = JsonUtil.getFloatOrNaN(gusts, "speed");
			// When getFloatOrNaN yields a number it is taken directly and marked provided;
			// otherwise the gusts object is read as an entity.
			if (!Float.isNaN(v)) {
				gustsSpeed.setValue(v);
				gustsSpeed.error = null;
			} else {
				gustsSpeed.reflectJson(gusts);
			}
		}
		direction.reflectJson(JsonUtil.getObject(jsonObject, "direction", false));
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = super.toJson();

		JsonUtil.putObject(jsonObject, "speed", speed.toJson());
		JsonUtil.putObject(jsonObject, "direction", direction.toJson());
		JsonUtil.putObject(jsonObject, "gusts", gustsSpeed.toJson());

		return jsonObject;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		YoDataEntity s;

		s = speed;
		if (s.isProvided()) {
			// Speeds print rounded to whole numbers, so 4.6 prints as 5.
			sb.append("speed  " + Math.round(speed.getValue()) + "\n");
		}

		s = gustsSpeed;
		if (s.isProvided() && !Float.isNaN(gustsSpeed.getValue())) {
			sb.append("gustsSpeed  " + Math.round(gustsSpeed.getValue()) + "\n");
		}

		s = direction;
		if (s.isProvided() && !Float.isNaN(direction.getValue())) {
			sb.append("direction  " + s + "\n");
		}

		return sb.toString();
	}

}
