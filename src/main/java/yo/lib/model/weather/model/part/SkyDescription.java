/*
 * Extends the text value with a no-translate flag stored under the "noTranslate" key. toJson
 * writes the key only when the flag is set. reflectJson defaults it to false, so a missing key and
 * a null object both read back as translatable.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoString;

/**
 * Text description of the sky, e.g. "Partly Cloudy". The text is translated through
 * SkyDescriptionLocale unless the server marks it as not to be translated.
 */
public class SkyDescription extends YoString {
	public boolean isNoTranslate = false;

	public SkyDescription() {
	}

	@Override
	public void clear() {
		super.clear();
		isNoTranslate = false;
	}

	public void setContent(SkyDescription source) {
		super.setString(source);
		isNoTranslate = source.isNoTranslate;
	}

	@Override
	public void reflectJson(JSONObject jsonObject) {
		super.reflectJson(jsonObject);
		isNoTranslate = jsonObject != null && JsonUtil.getBoolean(jsonObject, "noTranslate", false);
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = super.toJson();
		if (isNoTranslate) {
			JsonUtil.putBoolean(jsonObject, "noTranslate", true);
		}
		return jsonObject;
	}
}
