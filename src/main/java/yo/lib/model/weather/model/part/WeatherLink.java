/*
 * Holds the url and text of a weather link as plain strings, outside the YoDataEntity hierarchy.
 * readJson replaces both, setting them to null for a null object. toJson always puts both keys
 * back through JsonUtil.putString.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Link to the provider's page for this weather: its url and the text to show for it.
 */
public class WeatherLink {
	private String myUrl;
	private String myText;

	public WeatherLink() {
	}

	public void readJson(JSONObject json) {
		if (json == null) {
			myUrl = null;
			myText = null;
			return;
		}
		myUrl = JsonUtil.getString(json, "url");
		myText = JsonUtil.getString(json, "text");
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		JsonUtil.putString(json, "url", myUrl);
		JsonUtil.putString(json, "text", myText);
		return json;
	}

	public String getUrl() {
		return myUrl;
	}

	public String getText() {
		return myText;
	}

	@Override
	public String toString() {
		return "url=" + myUrl + ", text=" + myText;
	}
}
