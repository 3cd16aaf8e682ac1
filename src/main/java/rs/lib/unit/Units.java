/*
 * A static block builds one insertion-ordered table of every known unit, keyed by id. Each entry
 * holds its aspect, display name and postfix, a linear factor and offset from the aspect's base
 * unit, and the number of decimals used when formatting. UnitConverter, UnitFormatter and
 * UnitSystem all look units up here, and the order of the add calls is the order that unit lists
 * show.
 */
package rs.lib.unit;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The units the app knows, by aspect, with their display names and postfixes, and the factor and
 * offset that turn a value in the aspect's base unit into the unit.
 * Base units (those of the weather data): temperature c, wind_speed mps, pressure mbar,
 * distance m, rain_rate mm (per hour).
 */
public final class Units {
	/**
	 * An immutable entry; digits is the decimal count that UnitFormatter passes to formatNumber.
	 */
	static final class Unit {
		final String id;
		final String aspect;
		final String name;
		final String postfix;
		/** value = base * factor + offset */
		final double factor;
		/**
		 * Non-zero only for Fahrenheit: 20 c gives 20 * 1.8 + 32 = 68 f.
		 */
		final double offset;
		final int digits;

		Unit(String id, String aspect, String name, String postfix, double factor, double offset, int digits) {
			this.id = id;
			this.aspect = aspect;
			this.name = name;
			this.postfix = postfix;
			this.factor = factor;
			this.offset = offset;
			this.digits = digits;
		}
	}

	private static final Map<String, Unit> UNITS = new LinkedHashMap<>();

	private static void add(String id, String aspect, String name, String postfix, double factor, double offset, int digits) {
		UNITS.put(id, new Unit(id, aspect, name, postfix, factor, offset, digits));
	}

	static {
		add("c", "temperature", "Celsius", "°C", 1, 0, 0);
		add("f", "temperature", "Fahrenheit", "°F", 1.8, 32, 0);
		add("mps", "wind_speed", "m/s", "m/s", 1, 0, 0);
		add("kph", "wind_speed", "km/h", "km/h", 3.6, 0, 0);
		// m/s times 3.6 gives km/h, and dividing by the kilometres in a mile gives mph: 10 m/s is
		// about 22.4 mph.
		add("mph", "wind_speed", "mph", "mph", 3.6 / 1.609344, 0, 0);
		add("knot", "wind_speed", "knots", "kn", 3.6 / 1.852, 0, 0);
		add("mbar", "pressure", "mbar", "mbar", 1, 0, 0);
		add("hpa", "pressure", "hPa", "hPa", 1, 0, 0);
		add("mmhg", "pressure", "mm Hg", "mm Hg", 0.750061683, 0, 0);
		add("inhg", "pressure", "in Hg", "in Hg", 0.0295299831, 0, 2);
		add("km", "distance", "km", "km", 0.001, 0, 0);
		add("mile", "distance", "miles", "mi", 0.001 / 1.609344, 0, 0);
		add("m", "distance", "m", "m", 1, 0, 0);
		add("mm", "rain_rate", "mm", "mm", 1, 0, 1);
		add("in", "rain_rate", "inches", "in", 1 / 25.4, 0, 2);
	}

	private Units() {
	}

	static Unit get(String id) {
		// A null id gives null without touching the map.
		return id == null ? null : UNITS.get(id);
	}

	/**
	 * Unit ids of an aspect, mapped to their display names, in a fixed order.
	 */
	static Map<String, Object> getUnits(String aspect) {
		// A fresh map is built on each call; an unknown aspect gives an empty map.
		Map<String, Object> map = new LinkedHashMap<>();
		for (Unit u : UNITS.values()) {
			if (u.aspect.equals(aspect)) map.put(u.id, u.name);
		}
		return map;
	}

	/**
	 * Text put after a value in this unit ("°C", "m/s"), "" for an unknown unit.
	 */
	public static String getPostfix(String unitId) {
		Unit u = get(unitId);
		return u == null ? "" : u.postfix;
	}

	public static String getName(String unitId) {
		Unit u = get(unitId);
		// An unknown id is returned as its own name.
		return u == null ? unitId : u.name;
	}
}
