/*
 * Both tests load the place's current-weather document from the test resources, move its start
 * time to now, edit one reading, inject it with setDebugJson and go live. They then poll on the GL
 * thread until the moment's weather or the wind view shows that reading. The first test compares
 * the phone inspector's temperature text with the same formatting of the moment's weather. The
 * second injects calm wind and then variable wind, and checks the state text and the units line.
 * find walks the display tree for the first node of a given class.
 */
package yo.lib.gl.ui.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.locale.LocaleManager;

import yo.activity.MainScreenJobSetup;
import yo.app.hud.LandscapeHud;
import yo.host.ui.HostScreensTestSupport;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.lib.gl.ui.inspector.phone.WindView;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

/**
 * The GL inspector of the main screen shows the weather of the moment the screen shows: the
 * temperature of the place's current weather, and the new one when the weather changes.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectorTest extends MainScreenJobSetup {
	@Test
	public void inspectorShowsTheTemperatureOfTheMoment() throws Exception {
		LandscapeHud hud = app.getView().mainView.getHud();
		MomentModel model = app.getModel().getMoment();
		// the place's current weather as the server sends it, taken now
		JSONObject current = new JSONObject(new String(Files.readAllBytes(new File(InspectorTest.class.getResource("/server/weather/current/gn_2640729.json").toURI()).toPath()), "UTF-8")).getJSONObject("weather");
		DebugWeatherUtil.adjustCurrentDomStartTime(current, System.currentTimeMillis());
		String[] shown = new String[2];
		// Two readings in turn, so the second pass shows that the inspector follows a change and
		// not only a first value.
		for (int t : new int[] {17, -4}) {
			current.getJSONObject("temperature").put("value", t);
			onGlThread(() -> {
				// setDebugJson replaces the current weather and goLive makes the moment take it
				// up; both calls run on the GL thread, where the model is used.
				model.location.weather.current.setDebugJson(current);
				model.moment.goLive();
			});
			// in the units of the options, e.g. 63° for 17 °C in Fahrenheit
			String expected = WeatherUtil.formatTemperature((float) t, false, false);
			// the moment's weather takes the reading set here
			HostScreensTestSupport.waitFor(() -> {
				onGlThread(() -> {
					Inspector inspector = hud.getInfoPanel().getInspectorFolder().getFullView();
					// Stays null when the full view is another kind of inspector, which then fails
					// the assertion.
					shown[0] = inspector instanceof PhoneInspector ? inspector.getTemperatureTxt().getText() : null;
					shown[1] = model.weather.have ? WeatherUtil.formatTemperature(model.weather, false) : null;
				});
				// The wait is on the model's own formatting; the assertion that follows then
				// checks that the inspector agrees once the model has the reading.
				return expected.equals(shown[1]);
			});
			assertEquals(expected, shown[0]);
		}
	}

	@Test
	public void variableWindAfterCalmShowsItsSpeed() throws Exception {
		MomentModel model = app.getModel().getMoment();
		JSONObject current = new JSONObject(new String(Files.readAllBytes(new File(InspectorTest.class.getResource("/server/weather/current/gn_2640729.json").toURI()).toPath()), "UTF-8")).getJSONObject("weather");
		DebugWeatherUtil.adjustCurrentDomStartTime(current, System.currentTimeMillis());
		WindView[] view = new WindView[1];
		boolean[] unitsShown = new boolean[1];
		String[] state = new String[1];
		// Calm first and then variable with a speed, so the second state replaces the first.
		for (String wind : new String[] {"{\"speed\": {\"value\": \"0\", \"calm\": true}}", "{\"speed\": {\"value\": \"4.1\"}, \"direction\": {\"variable\": true}}"}) {
			current.put("wind", new JSONObject(wind));
			onGlThread(() -> {
				model.location.weather.current.setDebugJson(current);
				model.moment.goLive();
			});
			// Translated, so the expectation follows the current locale.
			String expected = LocaleManager.translate(wind.contains("calm") ? "Calm" : "Variable");
			HostScreensTestSupport.waitFor(() -> {
				onGlThread(() -> {
					view[0] = find(app.getView().mainView.getHud().getInfoPanel().getInspectorFolder().getFullView(), WindView.class);
					state[0] = view[0] == null ? null : view[0].stateTxt.getText();
					// Recorded on every poll, but only the value from the last, variable, wind is
					// asserted.
					unitsShown[0] = view[0] != null && view[0].unitsTxt.isVisible();
				});
				return expected.equals(state[0]);
			});
		}
		// the speed of the variable wind is in the units line
		assertTrue(unitsShown[0]);
	}

	/**
	 * Depth-first, checking the root itself first; returns the first match, or null when there is
	 * none.
	 */
	private static <T> T find(DisplayObject d, Class<T> type) {
		if (type.isInstance(d)) return type.cast(d);
		if (d instanceof DisplayObjectContainer) {
			for (DisplayObject child : ((DisplayObjectContainer) d).getChildren()) {
				T found = find(child, type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
