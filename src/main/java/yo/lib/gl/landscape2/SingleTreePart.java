/*
 * Keeps the lone tree clip leaning with the wind and coloured for its distance and the season. A
 * "snow" child is shown only in winter. With no snow child, the whole clip takes the snow or
 * ground tint instead. Everything is reapplied on attach and on light, air, weather or day
 * changes.
 */
package yo.lib.gl.landscape2;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

/**
 * The lone tree near the viewer: leaning a little with the wind, snow on it in winter, tinted
 * for its distance.
 */
public class SingleTreePart extends LandscapePart {
	public static final float DISTANCE = 300;
	/**
	 * Lean per m/s of wind, radians, up to MAX_LEAN.
	 */
	public static final float LEAN_PER_MS = 0.002f;
	public static final float MAX_LEAN = 0.03f;

	public SingleTreePart(String path) {
		super(path);
		setDistance(DISTANCE);
	}

	/**
	 * The lean is wind times 0.002, clamped to ±0.03. Example: 10 m/s gives 0.02, 20 m/s gives
	 * 0.03, and -20 m/s gives -0.03.
	 */
	public static float computeLean(float windSpeed2d) {
		float lean = windSpeed2d * LEAN_PER_MS;
		return Math.max(-MAX_LEAN, Math.min(MAX_LEAN, lean));
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Day changes are included because the season, and so the snow, follows the day.
		if (delta.all || delta.light || delta.air || delta.weather || delta.day) update();
	}

	private void update() {
		if (myDob == null) return;
		// Rotation is applied to the whole clip before any tinting, even when there is no content
		// container.
		myDob.setRotation(computeLean(stageModel.getWindSpeed2d()));
		boolean winter = SeasonMap.SEASON_WINTER.equals(stageModel.getDay().getSeasonId());
		DisplayObjectContainer c = getContentContainer();
		DisplayObject snow = c == null ? null : c.getChildByName("snow");
		// With a snow child, snow and body are tinted separately and the whole-clip tint below is
		// skipped.
		if (snow != null) {
			snow.setVisible(winter);
			if (winter) setDistanceColorTransform(snow, myDistance, "snow");
			DisplayObject body = c.getChildByName("body");
			if (body != null) setDistanceColorTransform(body, myDistance);
			return;
		}
		setDistanceColorTransform(myDob, myDistance, winter ? "snow" : "ground");
	}
}
