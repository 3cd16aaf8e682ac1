/*
 * Wind direction as a number plus a variable flag that is cleared, copied and written beside the
 * value.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

public class WindDirection extends YoNumber {
	public boolean variable;

	public WindDirection() {
		variable = false;
	}

	@Override
	public void clear() {
		super.clear();
		variable = false;
	}

	public void setContent(WindDirection source) {
		super.setNumber(source);
		this.variable = source.variable;
	}

	@Override
	public void reflectJson(JSONObject jsonObject) {
		super.reflectJson(jsonObject);
		// The flag falls back to false when the object or its "variable" key is absent.
		this.variable = jsonObject == null ? false : JsonUtil.getBoolean(jsonObject, "variable", false);
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = super.toJson();

		JsonUtil.putBoolean(jsonObject, "variable", variable);

		return jsonObject;
	}

}
