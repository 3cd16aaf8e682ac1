/*
 * Fills a WindView with the wind speed, optional gust range, units, direction text and direction
 * arrow taken from the host's moment weather. doAttach creates the view once. update chooses
 * between the calm, variable, directional and missing-data cases, and then relayouts. Colours come
 * from the host, except for the arrow image, which is always white.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.locale.LocaleManager;
import rs.lib.unit.StringUtils;
import rs.lib.unit.UnitFormatter;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;

public class WindPart extends PhoneInspectorPart {
	public WindView myView;
	
	public WindPart() {
	}
	
	@Override
	public void doAttach() {
        if (myView == null) {
	        myView = new WindView(myHost);
       }
	}
	
	@Override
	public void doDetach() {
	}

	@Override
    public void onSchemeChange () {
        updateColor();
    }

	@Override
	public void update() {
		boolean arrowVisible = false;
		MomentWeather weather = myHost.getMomentModel().weather;
		Wind wind = weather.wind;
        float speedValue = wind.speed.getValue();
		if (wind.error == null && weather.have) {
			myView.stateTxt.setVisible(true);
			// Calm wind shows only the translated "Calm", with no speed, units or arrow.
			if (wind.speed.calm) {
				myView.speedTxt.setVisible(false);
				myView.unitsTxt.setVisible(false);
				myView.stateTxt.setText(LocaleManager.translate("Calm"));
			}
			else {
				// The absolute speed is formatted, so the sign of the value never appears in the
				// text.
				String speed = UnitFormatter.getInstance().formatValue("wind_speed", Math.abs(speedValue), false);
				float g = wind.gustsSpeed.getValue();
				// Gusts are added as a range only when present, when they differ from the speed by
				// more than 0.01, and when their formatted text differs. For example, speed 5 and
				// gusts 8 may give "5-8", while gusts that format the same as the speed add
				// nothing.
				if(!Float.isNaN(g) && Math.abs(Math.abs(speedValue) - Math.abs(g)) > 0.01) {
					String gs = UnitFormatter.getInstance().formatValue("wind_speed", Math.abs(g), false);
					if(gs == null ? speed != null : !gs.equals(speed)) {
						speed += "-" + gs;
					}
				}
				String us = UnitFormatter.getInstance().getUnitSystem().getUnitId("wind_speed");
				// Variable direction has no arrow; the speed and unit name share unitsTxt, and
				// stateTxt says "Variable".
				if (wind.direction.variable) {
					myView.speedTxt.setVisible(false);
					myView.unitsTxt.setText(speed + " " + StringUtils.getUnitName(us));
					myView.unitsTxt.setVisible(true);
					myView.stateTxt.setText(LocaleManager.translate("Variable"));
				}
				else {
					float direction = wind.direction.getValue();
                    // The direction is in degrees, and setDirection takes radians.
                    float dd = (float)(direction * Math.PI / 180);
					myView.arrow.setDirection(dd);
					arrowVisible = true;
					myView.unitsTxt.setText(StringUtils.getUnitName(us));
					myView.unitsTxt.setVisible(true);
					myView.stateTxt.setText(WeatherUtil.formatWindDirection(direction, true, false));
					myView.speedTxt.setText(speed);
					myView.speedTxt.setVisible(true); 
				}
			}
		}
		else {
			// A wind error or missing weather hides every text, and the arrow stays hidden.
			myView.speedTxt.setVisible(false);
			myView.stateTxt.setVisible(false);
			myView.unitsTxt.setVisible(false);
        }
		myView.arrow.setVisible(arrowVisible);
		updateColor();
		myView.invalidate();
	}
	
	private void updateColor() {
		int c = myHost.getTextColor();
		float alpha = myHost.getTextAlpha();
		// The arrow image is always white and takes only the host alpha.
		myView.arrow.getImage().setColor(0xffffff);
		myView.arrow.getImage().setAlpha(alpha);
		myView.speedTxt.setColor(c);
		myView.speedTxt.setAlpha(alpha);
		myView.stateTxt.setColor(c);
		myView.stateTxt.setAlpha(alpha);
		myView.unitsTxt.setColor(c);
		myView.unitsTxt.setAlpha(alpha);
	}

	@Override
	public DisplayObject getView() {
		return myView;
	}
}
