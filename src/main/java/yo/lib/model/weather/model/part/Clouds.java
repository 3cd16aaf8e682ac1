/*
 * Cloudiness value that adds only mode constants; storage and JSON handling come from YoString.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoString;

/**
 * Cloudiness mode: "clear", "fair", "partlyCloudy", "mostlyCloudy" or "overcast".
 */
public class Clouds extends YoString {
	public static final String CLEAR = "clear";
	public static final String FAIR = "fair";
	public static final String PARTLY_CLOUDY = "partlyCloudy";
	public static final String MOSTLY_CLOUDY = "mostlyCloudy";
	public static final String OVERCAST = "overcast";

	public Clouds() {
	}
}
