/*
 * Holds every unit system, keyed by id in insertion order, together with the selected one.
 * formatValue reads the selected system's unit for an aspect, converts the base-unit value through
 * UnitConverter.fromBase and rounds it to that unit's digits. Each added system gets a back
 * reference to this formatter, so its apply() can fire onChange. Selecting a system, or applying
 * the selected one, dispatches onChange with a null event.
 */
package rs.lib.unit;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * The unit systems and the selected one, and the formatting of weather values (given in the base
 * units of the weather data, see {@link Units}) in the selected system's units.
 * onChange is dispatched when another system is selected or the selected one changes.
 */
public class UnitFormatter {
	private static UnitFormatter ourInstance;

	/**
	 * One shared instance is built on the first call. The constructor is also public, and any
	 * separate instance keeps its own selection.
	 */
	public static synchronized UnitFormatter getInstance() {
		if (ourInstance == null) ourInstance = new UnitFormatter();
		return ourInstance;
	}

	public final Signal<Event> onChange = new Signal<>();

	private final Map<String, UnitSystem> mySystems = new LinkedHashMap<>();
	private UnitSystem mySelected;

	public UnitFormatter() {
		add(new UnitSystem("metric", "Metric", true, "temperature", "c", "wind_speed", "mps", "pressure", "mbar", "distance", "km", "rain_rate", "mm"));
		add(new UnitSystem("us", "US", false, "temperature", "f", "wind_speed", "mph", "pressure", "inhg", "distance", "mile", "rain_rate", "in"));
		add(new UnitSystem("uk", "UK", false, "temperature", "c", "wind_speed", "mph", "pressure", "mbar", "distance", "mile", "rain_rate", "mm"));
		add(new UnitSystem("finland", "Finland", true, "temperature", "c", "wind_speed", "mps", "pressure", "hpa", "distance", "km", "rain_rate", "mm"));
		add(new UnitSystem("russia", "Russia", true, "temperature", "c", "wind_speed", "mps", "pressure", "mmhg", "distance", "km", "rain_rate", "mm"));
		// custom starts as a copy of metric's units and pressure level, so it has a full set
		// before the user edits it.
		UnitSystem custom = new UnitSystem("custom", "Custom", false);
		custom.copyFrom(mySystems.get("metric"));
		add(custom);
		// the units the weather data comes in
		add(new UnitSystem("cwf", "Weather data", true, "temperature", "c", "wind_speed", "mps", "pressure", "mbar", "distance", "m", "rain_rate", "mm"));
		// metric is selected until selectUnitSystem is called; the constructor does not consult
		// getDefaultId.
		mySelected = mySystems.get("metric");
	}

	private void add(UnitSystem system) {
		system.myFormatter = this;
		mySystems.put(system.getId(), system);
	}

	/**
	 * The selected unit system.
	 */
	public UnitSystem getUnitSystem() {
		return mySelected;
	}

	/**
	 * The unit system with this id, null for an unknown id.
	 */
	public UnitSystem getUnitSystem(String id) {
		return mySystems.get(id);
	}

	public void selectUnitSystem(String id) {
		UnitSystem system = mySystems.get(id);
		if (system == null) throw new IllegalArgumentException("unknown unit system, id=" + id);
		// Reselecting the current system dispatches nothing.
		if (system == mySelected) return;
		mySelected = system;
		onChange.dispatch(null);
	}

	/**
	 * The system that suits the device's country.
	 */
	public String getDefaultId() {
		String country = Locale.getDefault().getCountry();
		// The country code comes from the default locale; an empty country falls through to
		// metric.
		if ("US".equals(country) || "LR".equals(country) || "MM".equals(country)) return "us";
		if ("GB".equals(country)) return "uk";
		if ("RU".equals(country)) return "russia";
		if ("FI".equals(country)) return "finland";
		return "metric";
	}

	/**
	 * The value (in the aspect's base unit) in the selected system's unit, rounded to the unit's
	 * digits, with the unit after it when withUnit. NaN gives "?".
	 */
	public String formatValue(String aspectId, double value, boolean withUnit) {
		if (Double.isNaN(value)) return "?";
		// If the selected system has no unit for the aspect (pressureLevel, for example), the id
		// is null and Units.get(null) is null, so the next check throws.
		String unitId = mySelected.getUnitId(aspectId);
		Units.Unit unit = Units.get(unitId);
		if (unit == null) throw new IllegalArgumentException("no unit for aspect, aspectId=" + aspectId);
		double v = UnitConverter.getInstance().fromBase(unitId, value);
		String text = formatNumber(v, unit.digits);
		// Only temperature attaches the postfix directly: 21 in c gives "21°C", while 5 in mps
		// gives "5 m/s".
		if (withUnit) text += "temperature".equals(aspectId) ? unit.postfix : " " + unit.postfix;
		return text;
	}

	public String formatValue(String aspectId, float value, boolean withUnit) {
		return formatValue(aspectId, (double) value, withUnit);
	}

	static String formatNumber(double v, int digits) {
		if (digits == 0) {
			// Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2.
			long r = Math.round(v);
			// no "-0"
			return Long.toString(r == 0 ? 0 : r);
		}
		// Locale.US keeps a dot as the separator. A result such as "-0.00", from -0.001 at two
		// digits, has its minus sign stripped.
		String s = String.format(Locale.US, "%." + digits + "f", v);
		if (s.matches("-0\\.0*")) s = s.substring(1);
		return s;
	}
}
