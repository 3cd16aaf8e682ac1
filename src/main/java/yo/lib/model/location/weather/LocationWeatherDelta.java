/*
 * Flag record of a weather change, split into current and forecast so a listener can refresh only
 * the part that changed. All flags start false.
 */
package yo.lib.model.location.weather;

/**
 * What changed in a location's weather since its last change event.
 */
public class LocationWeatherDelta {
	/** Everything may have changed. */
	public boolean all = false;
	/** The current weather changed. */
	public boolean current = false;
	/** The forecast changed. */
	public boolean forecast = false;

	@Override
	public String toString() {
		return "LocationWeatherDelta{all=" + all + ", current=" + current + ", forecast=" + forecast + "}";
	}
}
