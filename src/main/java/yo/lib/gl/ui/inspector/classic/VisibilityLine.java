/*
 * Shows formatted visibility distance whenever weather is present, as a single text field coloured
 * like the host's text.
 */
package yo.lib.gl.ui.inspector.classic;

import rs.lib.display.DisplayObject;
import rs.lib.texture.text.TextField;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class VisibilityLine extends TabletInspectorLine {

    private TextField myTxt;

	public VisibilityLine(){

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
		MomentWeather weather = this.myHost.getMomentModel().weather;
		// Only the presence of weather is checked. Missing or erroneous visibility values are left
		// to formatVisibility.
		boolean ok = weather.have;
		myTxt.setVisible(ok);
		if (ok) {
			String text = WeatherUtil.formatVisibility(weather);
			myTxt.setText(text);
		}

		updateColor();

	}

	public void onSchemeChange() {
		updateColor();
	}

    private void updateColor () {
        myTxt.setColor(myHost.getTextColor());
        myTxt.setAlpha(myHost.getTextAlpha());
    }

	public DisplayObject getView() {
		return this.myTxt;
	}

}
