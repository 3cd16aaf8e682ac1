/*
 * Shows "UV index" followed by the index value, and hides the line when no value is available. The
 * text field is created once, and it is recoloured after each update and on a scheme change.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.text.TextField;

import yo.lib.model.weather.model.MomentWeather;

public class UvIndexPart extends PhoneInspectorPart {
	private TextField myTxt;
	
	public UvIndexPart() {
    }

	@Override
	public void doAttach() {
        if (myTxt == null) {
	        myTxt = myHost.createSimpleTextField("[uvIndex]");
        }
	}

	@Override
	public void doDetach() {
	}

	@Override
	public void update() {
		MomentWeather weather = myHost.getMomentModel().weather;
		// Visible only when weather exists and the UV index is provided.
		boolean available = weather.have && weather.ultraVioletIndex.isProvided();
		myTxt.setVisible(available);
		// Text is set only when available, so a hidden field keeps its previous text.
		if (available) {
            int v = weather.ultraVioletIndex.value;
			myTxt.setText(LocaleManager.translate("UV index") + " " + v);
		}
		updateColor();
	}

	@Override
    public void onSchemeChange () {
        updateColor();
    }

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}
    
	@Override
	public DisplayObject getView() {
		return myTxt;
	}
}
