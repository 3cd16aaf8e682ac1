/*
 * Forwards to Units.getName; a null id also comes back as null.
 */
package rs.lib.unit;

/**
 * Display names of units.
 */
public final class StringUtils {
	private StringUtils() {
	}

	/**
	 * Name of the unit as shown after a value or in a list ("km/h", "Celsius"), the id itself for
	 * an unknown unit.
	 */
	public static String getUnitName(String unitId) {
		return Units.getName(unitId);
	}
}
