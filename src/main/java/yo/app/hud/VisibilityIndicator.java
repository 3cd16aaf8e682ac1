/*
 * Debug slider that edits the visibility distance held in the host's shared moment weather. Setup
 * runs on stage add, when the view controller's padding is available: height is ten times that
 * padding, the range is 50 to 10000, and the knob starts at the model's resolved distance. Whether
 * it shows follows a debug option, and each showing clears earlier slider edits.
 */
package yo.app.hud;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.control.Slider;

import yo.host.Host;
import yo.host.settings.HostDebugOptions;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.model.MomentWeather;

import rs.lib.locale.LocaleManager;

public class VisibilityIndicator extends Slider {
	private final LandscapeHud host;

	public VisibilityIndicator(LandscapeHud host) {
		this.host = host;
	}

	@Override
	public void doStageAdded() {
		super.doStageAdded();

		float hudPadding = getStage().getViewController().getFloatValue("padding");
		float height = hudPadding * 10;
		setHeight(height);
		setMinimum(50);
		setMaximum(10000);

		// The value is set before distanceListener is added, so the initial position is not
		// written back into the weather.
		setValue(host.getApp().getModel().getMoment().weather.visibility.resolveDistance());
		onChange.add(distanceListener);
		setValueFormatter(new ValueFormatter() {
			@Override
			public String format(float value) {
				// Rounds to a whole number, so 1234.6 shows as 1235.
				return "" + Math.round(value);
			}
		});

		setPrefix(LocaleManager.translate("Visibility") + " ");
		Options.getRead().onChange.add(optionsListener);
		setVisible(HostDebugOptions.isVisibilityIndicatorVisible());
	}

	private Listener optionsListener = (Listener<Event>) event -> {
			// Applied through the control's thread controller rather than inside the options
			// callback.
			getThreadController().callSoon(() -> {
				setVisible(HostDebugOptions.isVisibilityIndicatorVisible());
				return null;
			});
	};

	@Override
	public void doStageRemoved() {
		Options.getRead().onChange.remove(optionsListener);
		super.doStageRemoved();
	}

	/**
	 * The top of the range means unlimited visibility; any lower value is written as a raw
	 * distance, then visibility is validated and the weather invalidated and applied. Does nothing
	 * without a host moment weather that has visibility.
	 */
	private Listener distanceListener = (Listener<Event>) event -> {
			float distance = getValue();
			MomentWeather mw = Host.getInstance().momentWeather;
			if (mw == null || mw.visibility == null) return;
			mw.visibility.clear();
			if (distance == 10000) {
				mw.visibility.setUnlimited(true);
			}
			else {
				mw.visibility.raw.setDistance(distance);
			}
			mw.visibility.validate();
			mw.invalidate();
			mw.apply();
	};

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		if (b) {
			// reset user modifications on visible
			MomentWeather mw = Host.getInstance().momentWeather;
			if (mw != null && mw.visibility != null) {
				mw.visibility.clear();
				mw.invalidate();
				mw.apply();
			}
		}
	}
}
