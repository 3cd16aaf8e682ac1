/*
 * Shows the visibility line formatted by WeatherUtil. The text field is created on the first
 * attach, and it is recoloured after each update and on a scheme change.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.texture.text.TextField;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class VisibilityPart extends PhoneInspectorPart {
	private TextField myTxt;
	
	public VisibilityPart() {
    }

	@Override
	public void doAttach() {
        if (myTxt == null) {
	        myTxt = myHost.createSimpleTextField("[visibility]");
        }
	}

	@Override
	public void doDetach() {
	}

	@Override
	public void update() {
		MomentWeather weather = myHost.getMomentModel().weather;
		// The formatter receives the whole weather object, so missing data is handled there.
		String s = WeatherUtil.formatVisibility(weather);
		myTxt.setText(s);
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
