/*
 * Derived number bound to two source YoNumbers. Nothing recomputes it on its own, so validate()
 * must be called after they change.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoNumber;

/**
 * Dew point in degrees Celsius, worked out from the temperature and the relative humidity (a
 * fraction) with the Magnus formula.
 */
public class DewPoint extends YoNumber {
	private static final float A = 17.27f;
	private static final float B = 237.7f;

	private final YoNumber myTemperature;
	private final YoNumber myHumidity;

	public DewPoint(YoNumber temperature, YoNumber humidity) {
		myTemperature = temperature;
		myHumidity = humidity;
	}

	public void validate() {
		float t = myTemperature.getValue();
		float h = myHumidity.getValue();
		// Any error, a NaN, or a humidity of zero or less clears the value, since log(h) needs h >
		// 0.
		if (myTemperature.error != null || myHumidity.error != null || Float.isNaN(t) || Float.isNaN(h) || h <= 0) {
			clear();
			return;
		}
		// For t=20 and h=0.5: gamma ≈ 1.340 − 0.693 = 0.647, and the dew point is
		// 237.7·0.647/(17.27−0.647) ≈ 9.3 °C.
		double gamma = A * t / (B + t) + Math.log(h);
		setValue((float) (B * gamma / (A - gamma)));
	}
}
