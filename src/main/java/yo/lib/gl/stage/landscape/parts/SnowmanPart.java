/*
 * Shows one snowman sprite from the shared tree in winter while fun is on. It is built lazily the
 * first time it is needed and hidden, not removed, out of season. Its position, scale and snow
 * tint are applied on every update, which runs on attach and on day, light or fun changes. It is
 * removed on detach.
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

/**
 * A snowman standing at vector (vectorX, vectorY) in winter, while the stage has fun; built from
 * the landscape's shared sprites ("Snowman") and placed before the anchor child when one is named.
 */
public class SnowmanPart extends LandscapePart {
	/**
	 * Applied as given to both axes and not multiplied by the vector scale, unlike the position.
	 */
	public float scale = 1;
	private DisplayObject mySnowman;

	public SnowmanPart(String path) {
		super(path);
	}

	public SnowmanPart(String path, String anchor) {
		super(path, anchor);
	}

	/**
	 * A snowman stands in winter only.
	 */
	public static boolean isSnowmanSeason(String seasonId) {
		return SeasonMap.SEASON_WINTER.equals(seasonId);
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doDetach() {
		if (mySnowman != null) {
			if (mySnowman.parent != null) mySnowman.parent.removeChild(mySnowman);
			mySnowman = null;
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day || delta.light || delta.fun) update();
	}

	private void update() {
		boolean visible = isSnowmanSeason(stageModel.getDay().getSeasonId()) && stageModel.haveFun();
		// The sprite is built only once; later updates reuse it.
		if (visible && mySnowman == null) {
			mySnowman = getYoStage().getTextureController().landscapeShareTask.getTree().buildDisplayObject("Snowman");
			// A missing "Snowman" symbol leaves the part empty, and the build is tried again on
			// the next update.
			if (mySnowman == null) return;
			mySnowman.name = "snowman";
			DisplayObjectContainer parent = getContentContainer();
			if (parent == null) return;
			parent.addChild(mySnowman);
		}
		if (mySnowman == null) return;
		// Out of season, the sprite stays in the container but is hidden.
		mySnowman.setVisible(visible);
		if (!visible) return;
		float vs = getVectorScale();
		// A NaN coordinate keeps the sprite's current x or y.
		if (!Float.isNaN(vectorX)) mySnowman.setX(vectorX * vs);
		if (!Float.isNaN(vectorY)) mySnowman.setY(vectorY * vs);
		mySnowman.setScaleX(scale);
		mySnowman.setScaleY(scale);
		// With no distance set, the snowman is tinted as snow at 200 meters.
		setDistanceColorTransform(mySnowman, Float.isNaN(myDistance) ? 200 : myDistance, "snow");
	}
}
