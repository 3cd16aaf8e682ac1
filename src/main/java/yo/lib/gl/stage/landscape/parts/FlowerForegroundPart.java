/*
 * Shows foreground plants at 5 meters except in winter, tinting them only while visible. The check
 * runs on attach and on light or day changes.
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

/**
 * Plants in the very front of the landscape (burdocks): near the viewer, so only the light tints
 * them; hidden in winter under the snow. assetsDir names their clip folder.
 */
public class FlowerForegroundPart extends LandscapePart {
	public static final float DISTANCE = 5;
	public String assetsDir;

	public FlowerForegroundPart(String path) {
		super(path);
		setDistance(DISTANCE);
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light || delta.day) update();
	}

	private void update() {
		DisplayObject dob = myDob;
		if (dob == null) return;
		// Visibility depends on the season only; light changes just retint.
		boolean visible = !SeasonMap.SEASON_WINTER.equals(stageModel.getDay().getSeasonId());
		dob.setVisible(visible);
		// Hidden plants are not tinted; the tint is applied again when they show.
		if (visible) setDistanceColorTransform(dob, myDistance);
	}
}
