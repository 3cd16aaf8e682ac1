/*
 * Flags describing one change to a location. Every flag starts false and weather stays null. A
 * producer sets only the fields that apply, so listeners test each one before reacting.
 */
package yo.lib.model.location;

import yo.lib.model.location.weather.LocationWeatherDelta;

/**
 * What changed in a Location since its last change event.
 */
public class LocationDelta {
	/** Everything may have changed. */
	public boolean all = false;
	/** The home location moved or was resolved to another place. */
	public boolean home = false;
	/** The location was switched to another id. */
	public boolean switched = false;
	/** The location info changed. */
	public boolean info = false;
	/** The location is a transient one (not kept in the list). */
	public boolean transientLocation = false;
	/** The weather change, null when the weather did not change. */
	public LocationWeatherDelta weather = null;

	@Override
	public String toString() {
		// One-line dump of every flag. It nests the weather delta's own text, or "null" when the
		// weather did not change.
		return "LocationDelta{all=" + all + ", home=" + home + ", switched=" + switched + ", info=" + info
				+ ", transientLocation=" + transientLocation + ", weather=" + weather + "}";
	}
}
