/*
 * Derived number tied to the temperature, humidity and wind parts it was built with, plus its own
 * custom value. validate() must run after any of these changes. It takes the custom value first,
 * otherwise the result of compute(), then refreshes safeValue.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoNumber;

/**
 * Feels-like temperature in degrees Celsius: the server's own value when it sends one, otherwise
 * the wind chill (cold and windy) or the heat index (hot), otherwise the air temperature.
 * safeValue is always a number: the feels-like value, else the temperature, else 15.
 */
public class FeelsLikeTemperature extends YoNumber {
	public static final float DEFAULT_SAFE_VALUE = 15;

	private final YoNumber myTemperature;
	private final YoNumber myHumidity;
	private final Wind myWind;
	private final YoNumber myCustomValue = new YoNumber();
	/**
	 * Lets readers use a number without checking for errors; validate() sets the fallback order.
	 */
	public float safeValue = DEFAULT_SAFE_VALUE;

	public FeelsLikeTemperature(YoNumber temperature, YoNumber humidity, Wind wind) {
		myTemperature = temperature;
		myHumidity = humidity;
		myWind = wind;
	}

	public YoNumber getCustomValue() {
		return myCustomValue;
	}

	@Override
	public void clear() {
		super.clear();
		myCustomValue.clear();
		safeValue = DEFAULT_SAFE_VALUE;
	}

	/**
	 * Copies the value, the custom value and safeValue, but not the source parts, which this
	 * object keeps.
	 */
	public void setContent(FeelsLikeTemperature source) {
		super.setNumber(source);
		myCustomValue.setNumber(source.myCustomValue);
		safeValue = source.safeValue;
	}

	public void validate() {
		if (myCustomValue.error == null && !Float.isNaN(myCustomValue.getValue())) {
			setValue(myCustomValue.getValue());
		} else {
			float t = myTemperature.getValue();
			if (myTemperature.error != null || Float.isNaN(t)) {
				// Calls super.clear() rather than clear(), so the custom value survives.
				super.clear();
			} else {
				// Errored humidity or wind is passed as NaN, which compute() treats as absent.
				setValue(compute(t, myHumidity.error == null ? myHumidity.getValue() : Float.NaN,
						myWind.error == null ? myWind.speed.getValue() : Float.NaN));
			}
		}
		if (error == null && !Float.isNaN(value)) {
			safeValue = value;
		} else if (myTemperature.error == null && !Float.isNaN(myTemperature.getValue())) {
			safeValue = myTemperature.getValue();
		} else {
			safeValue = DEFAULT_SAFE_VALUE;
		}
	}

	/**
	 * @param t temperature, Celsius
	 * @param humidity relative humidity, a fraction, NaN if unknown
	 * @param windSpeed wind speed, m/s, NaN if unknown
	 */
	public static float compute(float t, float humidity, float windSpeed) {
		// Converts m/s to km/h and ignores the sign.
		float windKmh = Float.isNaN(windSpeed) ? Float.NaN : Math.abs(windSpeed) * 3.6f;
		// Wind chill needs t ≤ 10 °C and wind above 4.8 km/h. For t=0 and 10 m/s: 36 km/h, v ≈
		// 1.774, giving 13.12 − 20.17 ≈ −7.1 °C.
		if (t <= 10 && !Float.isNaN(windKmh) && windKmh > 4.8f) {
			double v = Math.pow(windKmh, 0.16);
			return (float) (13.12 + 0.6215 * t - 11.37 * v + 0.3965 * t * v);
		}
		// The heat index works in °F with humidity as a percentage, then converts the result back
		// to Celsius.
		if (t >= 27 && !Float.isNaN(humidity)) {
			double f = t * 9 / 5.0 + 32;
			double r = humidity * 100;
			double hi = -42.379 + 2.04901523 * f + 10.14333127 * r - 0.22475541 * f * r - 0.00683783 * f * f
					- 0.05481717 * r * r + 0.00122874 * f * f * r + 0.00085282 * f * r * r - 0.00000199 * f * f * r * r;
			return (float) ((hi - 32) * 5 / 9.0);
		}
		// Between 10 and 27 °C, or when the data needed is missing, the air temperature is
		// returned unchanged.
		return t;
	}
}
