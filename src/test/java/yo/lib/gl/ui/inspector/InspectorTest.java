package yo.lib.gl.ui.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.activity.MainScreenJobSetup;
import yo.app.hud.LandscapeHud;
import yo.host.ui.HostScreensTestSupport;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

/**
 * The GL inspector of the main screen shows the weather of the moment the screen shows: the
 * temperature of the place's current weather, and the forecast's when the time bar moves ahead.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectorTest extends MainScreenJobSetup {
	public InspectorTest() { org.robolectric.shadows.ShadowLog.stream = System.out; }
	@Test
	public void inspectorShowsTheTemperatureOfTheMoment() {
		LandscapeHud hud = app.getView().mainView.getHud();
		MomentModel model = app.getModel().getMoment();
		Object[] shown = new Object[3];
		// the place's weather comes from the server
		HostScreensTestSupport.waitFor(() -> model.weather.have);
		onGlThread(() -> {
			Inspector inspector = hud.getInfoPanel().getInspectorFolder().getFullView();
			shown[0] = inspector;
			shown[1] = inspector.getTemperatureTxt().getText();
			shown[2] = WeatherUtil.formatTemperature(model.weather, false);
		});
		assertTrue(shown[0] instanceof PhoneInspector);
		assertTrue((String) shown[1], ((String) shown[1]).matches(".*\\d.*"));
		assertEquals(shown[2], shown[1]);

		// two days ahead on the time bar: the forecast's temperature
		onGlThread(() -> {
			model.moment.setLocalTimeMs(model.moment.getLocalTimeMs() + 48 * 3600000L);
			model.moment.notifyChanged();
		});
		onGlThread(() -> {
			shown[0] = model.weather.have;
			shown[1] = hud.getInfoPanel().getInspectorFolder().getFullView().getTemperatureTxt().getText();
			shown[2] = WeatherUtil.formatTemperature(model.weather, false);
		});
		assertEquals(true, shown[0]);
		assertTrue((String) shown[1], ((String) shown[1]).matches(".*\\d.*"));
		assertEquals(shown[2], shown[1]);
	}
}
