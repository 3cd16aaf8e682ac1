/*
 * Shows "Water" followed by the swimming temperature, and hides the line when that value is
 * unavailable. The text field is created on the first attach, and it is recoloured after each
 * update and on a scheme change.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.text.TextField;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.yodata.YoNumber;

public class WaterPart extends PhoneInspectorPart {
    private TextField myTxt;

    public WaterPart () {
    }

    @Override
    public void doAttach () {
        if (myTxt == null) {
            myTxt = myHost.createSimpleTextField("[water]");
        }
    }

    @Override
    public void doDetach () {
    }

    @Override
    public void update () {
        MomentWeather weather = myHost.getMomentModel().weather;
        YoNumber t = weather.water.swimmingTemperature;
        // Requires both weather data and a provided swimming temperature.
        boolean available = weather.have && weather.water.swimmingTemperature.isProvided();
        if (available) {
            // Formats the given swimming temperature value rather than the air temperature.
            String s = WeatherUtil.formatTemperature(weather, t, false, false);
            s = LocaleManager.translate("Water") + " " + s;
            myTxt.setText(s);
        }
        // When not available, the field is hidden but keeps its previous text.
        myTxt.setVisible(available);
        updateColor();
    }

    @Override
    public void onSchemeChange () {
        updateColor();
    }

    private void updateColor () {
        myTxt.setColor(myHost.getTextColor());
        myTxt.setAlpha(myHost.getTextAlpha());
    }

    @Override
    public DisplayObject getView () {
        return myTxt;
    }
}
