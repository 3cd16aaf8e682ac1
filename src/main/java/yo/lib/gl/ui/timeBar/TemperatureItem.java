/*
 * Pairs a temperature with its x position on the time bar; toString shows both values.
 */
package yo.lib.gl.ui.timeBar;

/**
 * One temperature label of the time bar: the value and the x (in time bar pixels) of its time.
 */
public class TemperatureItem {
	public float temperature;
	public float x;

	public TemperatureItem(float temperature, float x) {
		this.temperature = temperature;
		this.x = x;
	}

	@Override
	public String toString() {
		return "temperature=" + temperature + ", x=" + x;
	}
}
