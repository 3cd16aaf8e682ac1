/*
 * Fills a color rectangle with the current sky color of a landscape view, and recomputes it on
 * every stage model change while the rectangle is on stage.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.texture.ColorRect;

import yo.lib.gl.stage.model.YoStageModel;

public class LandscapeStubOfSky extends ColorRect {
	/**
	 * Any stage model change triggers a full recolor; the event content is not inspected.
	 */
	private Listener<Event> onStageModelChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			updateColor();
		}
	};

    private final LandscapeView myLandscapeView;

	public LandscapeStubOfSky(LandscapeView landscapeView) {
        myLandscapeView = landscapeView;
	}

	@Override
	protected void doStageAdded() {
		// Subscribes only while on stage, and recolors at once so the rectangle is correct before
		// the first change event arrives.
		myLandscapeView.getStageModel().onChange.add(this.onStageModelChange);
		updateColor();
	}

	@Override
	protected void doStageRemoved() {
		myLandscapeView.getStageModel().onChange.remove(this.onStageModelChange);
	}

	private void updateColor() {
		YoStageModel stage = myLandscapeView.getStageModel();
		int color;
		// Overcast skies take the air color; otherwise the color is read from the sky gradient at
		// ratio 255.
		if (stage.getWeather().sky.isOvercast()) {
			color = stage.air.airColor;
		}
		else {
			color = myLandscapeView.getSkyModel().findGradientColorForRatio(255);
		}
		setColor(color);
	}
}
