/*
 * Flag record of a change at manager level (home, selection, recents). Everything is false on
 * construction, and the producer sets the flags that apply.
 */
package yo.lib.model.location;

/**
 * What changed in the LocationManager since its last change event.
 */
public class LocationManagerDelta {
	/** Everything may have changed. */
	public boolean all = false;
	/** The home location changed. */
	public boolean home = false;
	/** The selected location changed. */
	public boolean selection = false;
	/** The list of recent locations changed. */
	public boolean recents = false;

	@Override
	public String toString() {
		return "LocationManagerDelta{all=" + all + ", home=" + home + ", selection=" + selection + ", recents=" + recents + "}";
	}
}
