/*
 * Checks UnitFormatter against fixed conversions: metric input values come out rounded in the
 * selected unit system, and the last argument of formatValue decides whether the unit sign is
 * appended. Each test gets a fresh formatter after Engine.init has handed the engine the
 * Robolectric application. The tests cover switching systems together with the change signal,
 * rounding around zero and NaN, and a custom system's JSON round trip into a second formatter.
 */
package rs.lib.unit;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.Engine;

/**
 * Weather values (in the units of the weather data) shown in the selected unit system.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UnitFormatterTest {
	private UnitFormatter formatter;

	@Before
	public void setUp() {
		Engine.init(RuntimeEnvironment.getApplication());
		formatter = new UnitFormatter();
	}

	@Test
	public void valuesFollowTheSelectedSystem() {
		int[] changes = new int[1];
		// The count sits in a one-slot array because a lambda can only capture effectively final
		// locals.
		formatter.onChange.add(e -> changes[0]++);
		assertEquals("21°C", formatter.formatValue("temperature", 21.4f, true));
		assertEquals("5 m/s", formatter.formatValue("wind_speed", 5f, true));

		formatter.selectUnitSystem("us");
		assertEquals(1, changes[0]);
		// 21.4 °C is 70.52 °F, which rounds to 71; false drops the unit sign.
		assertEquals("71", formatter.formatValue("temperature", 21.4f, false));
		// 5 m/s is about 11.18 mph, shown rounded as 11.
		assertEquals("11 mph", formatter.formatValue("wind_speed", 5f, true));
		// 1013.25 hPa is 29.92 inches of mercury; pressure keeps two decimals here, unlike
		// temperature and wind.
		assertEquals("29.92 in Hg", formatter.formatValue("pressure", 1013.25f, true));
		// the same system again is no change
		formatter.selectUnitSystem("us");
		assertEquals(1, changes[0]);
	}

	@Test
	public void roundingNeverShowsMinusZero() {
		// -0.3 rounds to zero and must print as 0 rather than -0, while -0.6 still rounds to -1.
		assertEquals("0", formatter.formatValue("temperature", -0.3f, false));
		assertEquals("-1", formatter.formatValue("temperature", -0.6f, false));
		assertEquals("?", formatter.formatValue("temperature", Float.NaN, true));
	}

	@Test
	public void customSystemSurvivesItsJson() throws Exception {
		UnitSystem custom = formatter.getUnitSystem("custom");
		custom.setUnitId("temperature", "f");
		custom.setUnitId("wind_speed", "knot");
		custom.setPressureLevel("location");
		JSONObject json = new JSONObject();
		custom.writeJson(json);

		UnitFormatter other = new UnitFormatter();
		UnitSystem restored = other.getUnitSystem("custom");
		restored.readJson(json);
		assertEquals("f", restored.getUnitId("temperature"));
		assertEquals("knot", restored.getUnitId("wind_speed"));
		assertEquals("location", restored.getPressureLevel());
		// an edit of the selected custom system reaches the listeners
		int[] changes = new int[1];
		other.selectUnitSystem("custom");
		// The listener is added after selectUnitSystem, so only the change from apply() is
		// counted.
		other.onChange.add(e -> changes[0]++);
		restored.apply();
		assertEquals(1, changes[0]);
		// 5.1444 m/s is about 10 knots under the restored knot unit.
		assertEquals("10 kn", other.formatValue("wind_speed", 5.1444f, true));
	}
}
