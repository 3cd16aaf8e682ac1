/*
 * Shows "UV index N" when weather is present and provides a UV value, and hides the field
 * otherwise.
 */
package yo.lib.gl.ui.inspector.classic;

import rs.lib.display.DisplayObject;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.text.TextField;

import yo.lib.model.weather.model.MomentWeather;

public class UvIndexLine extends TabletInspectorLine {
	private TextField myTxt;

	public UvIndexLine(){

	}

	public void doAttach() {
		if (myTxt == null) {
			myTxt = new TextField(myHost.fontStyle);
			myTxt.alignment = 0;
		}

	}

	public void doDetach() {

	}

	public void update() {
		MomentWeather weather = myHost.getMomentModel().weather;
		// Both conditions are needed. When hidden, the old text stays in place but is still
		// recoloured.
		boolean ok = weather.have && weather.ultraVioletIndex.isProvided();
		myTxt.setVisible(ok);
		if (ok) {
			int index = weather.ultraVioletIndex.value;
			// Prints the value as an integer after the translated title, for example "UV index 5".
			String text = LocaleManager.translate("UV index") + " " + index;
			myTxt.setText(text);
		}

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
