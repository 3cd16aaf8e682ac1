/*
 * Wind speed as a number plus a calm flag; a calm reading from JSON also sets the speed to zero
 * and marks it provided.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

public class WindSpeed extends YoNumber {
	private static float SPEED_CALM = 0.0f;
	public boolean calm;

	public WindSpeed() {
		calm = false;
	}

	@Override
	public void clear() {
		super.clear();
		calm = false;
	}

	public void setContent(WindSpeed source) {
		super.setNumber(source);
		this.calm = source.calm;
	}

	@Override
	public void reflectJson(JSONObject jsonObject) {
		super.reflectJson(jsonObject);

		// Resetting calm before the null check means a missing object never leaves an old calm
		// flag set.
		calm = false;
		if (jsonObject == null) return;

		if (JsonUtil.getBoolean(jsonObject, "calm", false)) {
			calm = true;
			this.setValue(SPEED_CALM);
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = super.toJson();

		JsonUtil.putBoolean(jsonObject, "calm", calm);

		return jsonObject;
	}

}
