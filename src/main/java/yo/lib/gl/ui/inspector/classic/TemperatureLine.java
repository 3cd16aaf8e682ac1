/*
 * Shows the formatted current temperature as one text field that is always visible, tinted with
 * the host's text colour and alpha.
 */
package yo.lib.gl.ui.inspector.classic;

import rs.lib.display.DisplayObject;
import rs.lib.texture.text.TextField;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class TemperatureLine extends TabletInspectorLine {
	private TextField myTxt;

	public TemperatureLine(){
	}

	/**
	 * Created once with the host's temperature font on the first attach.
	 */
	public void doAttach() {
		if (this.myTxt == null) {
			this.myTxt = new TextField(this.myHost.temperatureFontStyle);
		}

	}

	public void doDetach() {

	}

	public void update() {
		MomentWeather weather = this.myHost.getMomentModel().weather;
		// Formats the value even when weather is absent, leaving that case to formatTemperature.
		String text = WeatherUtil.formatTemperature(weather, false);
		this.myTxt.setText(text);
		this.updateColor();
	}

	public void onSchemeChange() {
		this.updateColor();
	}

	private void updateColor() {
		this.myTxt.setColor(this.myHost.getTextColor());
		this.myTxt.setAlpha(this.myHost.getTextAlpha());
	}

	public DisplayObject getView() {
		return this.myTxt;
	}
}
