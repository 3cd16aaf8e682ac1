/*
 * Shows when the weather was last updated, using the live state of the moment, as a small text
 * field capped at 275 × density wide. It holds a one-second timer that is stopped on each update
 * and on detach.
 */
package yo.lib.gl.ui.inspector.classic;

import rs.lib.display.DisplayObject;
import rs.lib.texture.text.TextField;
import rs.lib.texture.GameStage;
import rs.lib.timer.RsTimer;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

public class UpdateTimeLine extends TabletInspectorLine {
	private RsTimer myUpdateTimer = new RsTimer(1000L);
	private TextField myTxt;

	public UpdateTimeLine(){

	}

	/**
	 * Built once with the small font, so the host must be set before this runs.
	 */
	public void doAttach() {
		if (myTxt == null) {
			float density =  GameStage.Companion.getCurrentStage().getViewController().getScale();
			myTxt = new TextField(myHost.smallFontStyle);
			myTxt.setMaxWidth(275 * density);
			myTxt.alignment = 0;
		}
	}

	public void doDetach() {
		myUpdateTimer.stop();

	}

	public void update() {
		myUpdateTimer.stop();
		MomentModel momentModel = myHost.getMomentModel();
		// The text depends on both the weather and whether the moment is live, so it is refreshed
		// on every update.
		String text = WeatherUtil.formatUpdateTime(momentModel.weather, momentModel.moment.isLive());
		myTxt.setText(text);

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
