/*
 * Shows when the weather was last updated, formatted by WeatherUtil. The text field is created on
 * the first attach, and it is recoloured after each update and on a scheme change.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.timer.RsTimer;
import rs.lib.texture.text.TextField;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class UpdateTimePart extends PhoneInspectorPart {

	/**
	 * Timer with a 1000 argument; it is stopped at the start of every update and on detach.
	 */
	private RsTimer myUpdateTimer = new RsTimer(1000);
	private TextField myTxt;

	public UpdateTimePart() {
    }

	@Override
	public void doAttach() {
        if (myTxt == null) {
	        myTxt = myHost.createSimpleTextField("[updateTime]");
        }
	}

	@Override
	public void doDetach() {
		myUpdateTimer.stop();
	}

	@Override
	public void update() {
		myUpdateTimer.stop();
		MomentModel momentModel = myHost.getMomentModel();
		MomentWeather weather = momentModel.weather;
		// Whether the moment is live is passed through, so the wording can differ between live and
		// non-live moments.
		String s = WeatherUtil.formatUpdateTime(weather, momentModel.moment.isLive());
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
