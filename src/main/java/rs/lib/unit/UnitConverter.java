/*
 * A lazily created singleton that converts using each unit's linear factor and offset from Units.
 * A value is first brought back to the base unit, then carried out to the target unit.
 */
package rs.lib.unit;

/**
 * Converts a value between two units of the same aspect, through the aspect's base unit.
 */
public class UnitConverter {
	private static UnitConverter ourInstance;

	public static synchronized UnitConverter getInstance() {
		if (ourInstance == null) ourInstance = new UnitConverter();
		return ourInstance;
	}

	public float convert(String fromUnit, String toUnit, float value) {
		return (float) convert(fromUnit, toUnit, (double) value);
	}

	public double convert(String fromUnit, String toUnit, double value) {
		if (Double.isNaN(value)) return value;
		// Equal non-null ids return the value before any lookup, so converting a unit to itself
		// works even for an id Units does not know.
		if (fromUnit != null && fromUnit.equals(toUnit)) return value;
		Units.Unit from = Units.get(fromUnit);
		Units.Unit to = Units.get(toUnit);
		if (from == null || to == null) throw new IllegalArgumentException("unknown unit, from=" + fromUnit + ", to=" + toUnit);
		if (!from.aspect.equals(to.aspect)) throw new IllegalArgumentException("units of different aspects, from=" + fromUnit + ", to=" + toUnit);
		// Example: converting 68 f to c gives (68 - 32) / 1.8 = 20 in the base unit, then 20 * 1 +
		// 0 = 20.
		double base = (value - from.offset) / from.factor;
		return base * to.factor + to.offset;
	}

	/**
	 * From the aspect's base unit (that of the weather data) to the unit.
	 */
	public double fromBase(String toUnit, double value) {
		Units.Unit to = Units.get(toUnit);
		if (to == null) throw new IllegalArgumentException("unknown unit, unit=" + toUnit);
		// The aspect is not checked, so any known unit id is applied to the value.
		return value * to.factor + to.offset;
	}
}
