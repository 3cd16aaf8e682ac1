/*
 * Tints ground that spans a distance range, using one cover distance: an explicit distance if one
 * is set, or else the middle of the range. When the content has a child named "snow", snow and
 * body are tinted separately. Otherwise the whole display object is tinted with the ground or snow
 * material. Tinting runs on attach and on light, air or day changes.
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.core.color.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

/**
 * Ground that reaches away from the viewer: its near edge is nearDistance meters away and its far
 * edge farDistance, so the air covers it as at the middle of that range. Snow in winter when
 * snowInWinter is set.
 */
public class AirCoveredPart extends LandscapePart {
	/**
	 * Read on every update, so it can be set after construction.
	 */
	public boolean snowInWinter = false;
	private final float myNearDistance;
	private final float myFarDistance;

	public AirCoveredPart(String path, float nearDistance, float farDistance) {
		super(path);
		myNearDistance = nearDistance;
		myFarDistance = farDistance;
	}

	public float getNearDistance() {
		return myNearDistance;
	}

	public float getFarDistance() {
		return myFarDistance;
	}

	/**
	 * The distance the whole part is tinted for: the set distance, or else the middle of its range.
	 */
	public float findCoverDistance() {
		// NaN means no distance was set. With near 200 and far 1000 the cover distance is 600.
		if (!Float.isNaN(myDistance)) return myDistance;
		return (myNearDistance + myFarDistance) / 2;
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light || delta.air || delta.day) update();
	}

	private void update() {
		// No display object means nothing to tint yet; the next attach or model change retries.
		if (myDob == null) return;
		boolean winter = snowInWinter && SeasonMap.SEASON_WINTER.equals(stageModel.getDay().getSeasonId());
		String material = winter ? "snow" : "ground";
		float distance = findCoverDistance();
		DisplayObjectContainer c = getContentContainer();
		DisplayObject snow = c == null ? null : c.getChildByName("snow");
		// With a "snow" child, the winter look comes from showing that child, not from a snow
		// material on the body.
		if (snow != null) {
			snow.setVisible(winter);
			if (winter) setDistanceColorTransform(snow, distance, "snow");
			DisplayObject body = c.getChildByName("body");
			if (body != null) setDistanceColorTransform(body, distance);
			// Returning here skips tinting the whole display object, so the two layered children
			// are not tinted twice.
			return;
		}
		// Without a "snow" child, the whole display object is tinted with the "snow" or "ground"
		// material.
		float[] ct = myDob.requestColorTransform();
		stageModel.findColorTransform(ct, distance, material);
		myDob.applyColorTransform();
	}
}
