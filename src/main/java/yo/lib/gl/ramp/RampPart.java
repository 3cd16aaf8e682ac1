/*
 * Tints the ramp body and optional snow layer for distance 1500, and shows the lights layer only
 * in the dark, tinted at distance 200. This runs on attach and on each light change.
 */
package yo.lib.gl.ramp;

import rs.lib.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class RampPart extends LandscapePart {
	public RampPart(String symbolId) {
		super(symbolId);
		setParallaxDistance(1500);
	}

	@Override
	protected void doAttach() {
		updateLights();
	}

	@Override
	protected void doDetach() {
		
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta d) {
		if (d.all || d.light) {
			updateLights();
		}
	}

	private void updateLights() {
		boolean dark = stageModel.light.isDarkForHuman();
		DisplayObject lightsMc = getContentContainer().getChildByName("lights_mc");
		DisplayObject bodyMc = getContentContainer().getChildByName("body_mc");
		setDistanceColorTransform(bodyMc, 1500);
		DisplayObject snowMc = getContentContainer().getChildByName("snow_mc");
		// Only snow_mc may be absent; lights_mc and body_mc are used without a check.
		if (snowMc != null) {
			setDistanceColorTransform(snowMc, 1500, "snow");
		}
		lightsMc.setVisible(dark);
		if (dark) {
			setDistanceColorTransform(lightsMc, 200, "light");
		}
	}
}
