/*
 * Wraps the water data entity and its nested swimming temperature, a YoNumber in a fixed instance.
 * clear, setContent and reflectJson update that instance in place. The nested object is written
 * under "swimmingTemperature" only when it is provided.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;
import yo.lib.model.yodata.YoNumber;

/**
 * Water near the place; the swimming temperature is in degrees Celsius.
 */
public class Water extends YoDataEntity {
	public YoNumber swimmingTemperature = new YoNumber();

	public Water() {
	}

	@Override
	public void clear() {
		super.clear();
		swimmingTemperature.clear();
	}

	public void setContent(Water source) {
		super.setDataEntity(source);
		swimmingTemperature.setNumber(source.swimmingTemperature);
	}

	@Override
	public void reflectJson(JSONObject jsonObject) {
		super.reflectJson(jsonObject);
		// With no outer object, null is handed on, so the nested number is reflected from nothing
		// as well.
		swimmingTemperature.reflectJson(jsonObject == null ? null : JsonUtil.getObject(jsonObject, "swimmingTemperature", false));
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = super.toJson();
		if (swimmingTemperature.isProvided()) {
			JsonUtil.putObject(jsonObject, "swimmingTemperature", swimmingTemperature.toJson());
		}
		return jsonObject;
	}

	@Override
	public String toString() {
		return "swimmingTemperature " + swimmingTemperature;
	}
}
