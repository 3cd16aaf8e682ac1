/*
 * A singleton front for Units.getUnits, which builds a new insertion-ordered map on each call, so
 * callers may modify the result. An unknown aspect gives an empty map.
 */
package rs.lib.unit;

import java.util.Map;

/**
 * The units that can be chosen for each aspect.
 */
public class UnitRegistry {
	private static UnitRegistry ourInstance;

	public static synchronized UnitRegistry getInstance() {
		if (ourInstance == null) ourInstance = new UnitRegistry();
		return ourInstance;
	}

	/**
	 * Unit ids of the aspect mapped to their names, in display order.
	 */
	public Map<String, Object> getUnits(String aspectId) {
		return Units.getUnits(aspectId);
	}
}
