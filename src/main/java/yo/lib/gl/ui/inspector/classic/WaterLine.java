/*
 * Shows the swimming water temperature, prefixed with the translated word "Water", and hides the
 * field when there is no weather or no such value.
 */
package yo.lib.gl.ui.inspector.classic;

import rs.lib.display.DisplayObject;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.text.TextField;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.yodata.YoNumber;

public class WaterLine extends TabletInspectorLine {
	private TextField myTxt;

	public WaterLine(){

	}

	public void doAttach() {
		if (myTxt == null) {
			myTxt = new TextField(this.myHost.fontStyle);
			myTxt.alignment = 0;
		}

	}

	public void doDetach() {

	}

	public void update() {
		MomentWeather weather = myHost.getMomentModel().weather;
		YoNumber temp = weather.water.swimmingTemperature;
		// temp is read before this check, but it is only formatted when ok is true.
		boolean ok = weather.have && weather.water.swimmingTemperature.isProvided();

		if (ok) {
			String text = LocaleManager.translate("Water") + " " + WeatherUtil.formatTemperature(weather, temp, false, false);
			myTxt.setText(text);
		}

		// Visibility is set after the text, and updateColor runs even while the field is hidden.
		myTxt.setVisible(ok);
		updateColor();
	}

	public void onSchemeChange() {
		updateColor();
	}

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	public DisplayObject getView() {
		return myTxt;
	}
}
