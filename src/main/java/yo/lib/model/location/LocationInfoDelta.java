/*
 * Flag record of a location info change. All four flags start false, and the code that makes a
 * change sets only the ones that apply before handing the object on.
 */
package yo.lib.model.location;

/**
 * What changed in a LocationInfo since its last change event.
 */
public class LocationInfoDelta {
	/** Everything may have changed. */
	public boolean all = false;
	/** Only the station info changed. */
	public boolean stationInfo = false;
	/** Only the landscape choice changed. */
	public boolean landscape = false;
	/** What the server said about the place (providers, station) changed. */
	public boolean server = false;

	@Override
	public String toString() {
		// One-line dump of the four flags, for logs.
		return "LocationInfoDelta{all=" + all + ", stationInfo=" + stationInfo + ", landscape=" + landscape + ", server=" + server + "}";
	}
}
