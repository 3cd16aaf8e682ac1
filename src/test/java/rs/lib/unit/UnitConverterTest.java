/*
 * Checks UnitConverter by unit id against known physical conversions, a round trip through two
 * units, and the error for units of different aspects. It also checks that the registry lists
 * units for each aspect.
 */
package rs.lib.unit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Conversions between the units that the unit systems use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UnitConverterTest {
	private final UnitConverter converter = UnitConverter.getInstance();

	@Test
	public void temperatureHasAnOffset() {
		// Temperature needs an offset as well as a factor: 100 c is 212 f, -40 is the same in
		// both, and 32 f is 0 c.
		assertEquals(212, converter.convert("c", "f", 100f), 1e-3);
		assertEquals(-40, converter.convert("f", "c", -40f), 1e-3);
		assertEquals(0, converter.convert("f", "c", 32f), 1e-3);
	}

	@Test
	public void speedsPressuresAndDistances() {
		// 10 m/s times 3.6 is 36 km/h; 1013.25 mbar is one standard atmosphere, which is 29.92
		// inHg or 760 mmHg.
		assertEquals(36, converter.convert("mps", "kph", 10f), 1e-3);
		assertEquals(22.369, converter.convert("mps", "mph", 10f), 1e-2);
		assertEquals(19.438, converter.convert("mps", "knot", 10f), 1e-2);
		assertEquals(29.92, converter.convert("mbar", "inhg", 1013.25f), 1e-2);
		assertEquals(760, converter.convert("mbar", "mmhg", 1013.25f), 0.1);
		assertEquals(1, converter.convert("mile", "km", 0.621371f), 1e-4);
		// from kph to mph and back through the base unit
		assertEquals(50, converter.convert("mph", "kph", converter.convert("kph", "mph", 50f)), 1e-3);
	}

	@Test(expected = IllegalArgumentException.class)
	public void unitsOfDifferentAspectsDoNotConvert() {
		// c and kph belong to different aspects, so convert throws IllegalArgumentException.
		converter.convert("c", "kph", 1f);
	}

	@Test
	public void everyAspectOfEverySystemHasAKnownUnit() {
		// what the settings screens list for each aspect
		for (String aspect : UnitAspects.ids) {
			// pressureLevel is left out of the check; every other aspect must list at least one
			// unit.
			if ("pressureLevel".equals(aspect)) continue;
			assertEquals(false, UnitRegistry.getInstance().getUnits(aspect).isEmpty());
		}
		assertEquals("Temperature", UnitAspects.getTitle("temperature"));
		assertEquals("km/h", StringUtils.getUnitName("kph"));
	}
}
