/*
 * Flag record of a moment model change. When a location change caused it, location carries the
 * originating LocationDelta so listeners can see why. The booleans start false and are set by
 * whoever makes the change.
 */
package yo.lib.model.location.moment;

import yo.lib.model.location.LocationDelta;

/**
 * What changed in a MomentModel since its last change event.
 */
public class MomentModelDelta {
	/** Everything may have changed. */
	public boolean all = false;
	/** The location change that caused this one, null when the location did not change. */
	public LocationDelta location = null;
	/** The moment (time) changed. */
	public boolean moment = false;
	/** The weather for the moment changed. */
	public boolean weather = false;
	/** The sun and moon changed. */
	public boolean astro = false;
	/** The day (season, day length...) changed. */
	public boolean day = false;

	@Override
	public String toString() {
		// Nests the location delta's own dump.
		return "MomentModelDelta{all=" + all + ", location=" + location + ", moment=" + moment + ", weather=" + weather
				+ ", astro=" + astro + ", day=" + day + "}";
	}
}
