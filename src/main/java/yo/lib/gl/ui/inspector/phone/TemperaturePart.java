/*
 * Shows the current temperature in the host's temperature font. The field is created on the first
 * attach, and it is recoloured after each update and on a scheme change.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.texture.text.TextField;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class TemperaturePart extends PhoneInspectorPart {
	public TextField myTxt;
	
	public TemperaturePart() {
	}
	
	@Override
	public void doAttach() {
        if (myTxt == null) {
	        // Uses the dedicated temperature font style rather than the host's simple text field.
	        myTxt = new TextField(myHost.temperatureFontStyle);
        }
	}
	
	@Override
	public void doDetach() {
	}

	
	@Override
	public void update() {
		MomentWeather weather = myHost.getMomentModel().weather;
		// All formatting, including the missing-data case, is left to
		// WeatherUtil.formatTemperature.
		String text = WeatherUtil.formatTemperature(weather, false);
		myTxt.setText(text);	    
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
