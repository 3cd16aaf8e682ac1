/*
 * Two parallel arrays map aspect ids to titles by index, so an entry added to one must go at the
 * same position in the other.
 */
package rs.lib.unit;

/**
 * The aspects a unit system sets a unit for, and their titles. "pressureLevel" is the level that
 * pressure is given at ("sea" or "location"), not a unit.
 */
public final class UnitAspects {
	public static final String[] ids = new String[] {"temperature", "wind_speed", "pressure", "pressureLevel", "distance", "rain_rate"};
	public static final String[] names = new String[] {"Temperature", "Wind speed", "Pressure", "Pressure level", "Visibility", "Precipitation"};

	private UnitAspects() {
	}

	/**
	 * Title of the aspect (to be translated), the id itself when unknown.
	 */
	public static String getTitle(String aspectId) {
		// Linear search; a null aspectId matches nothing and is returned as null.
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].equals(aspectId)) return names[i];
		}
		return aspectId;
	}
}
