/*
 * Tints the children of "extra_mc" for the stage's light and air. A child with its own distance is
 * tinted for that distance, and other children use the part's 600. The tint is applied on attach
 * and again whenever light or air change.
 */
package yo.lib.gl.landscape2;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The season's extra objects of the village ("extra_mc": haystacks in summer, a sledge in
 * winter...), each child tinted for the distance it stands at.
 */
public class ExtraPart extends LandscapePart {
	public static final float DISTANCE = 600;

	public ExtraPart() {
		super("extra_mc");
		setDistance(DISTANCE);
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light || delta.air) update();
	}

	private void update() {
		DisplayObjectContainer c = getContentContainer();
		if (c == null) {
			// Without a content container the whole clip is tinted for the part's distance.
			if (myDob != null) setDistanceColorTransform(myDob, myDistance);
			return;
		}
		for (int i = 0, n = c.getChildren().size(); i < n; i++) {
			DisplayObject child = c.getChildAt(i);
			// NaN means the child has no distance of its own. Example: a child at 450 is tinted
			// for 450, and a NaN child for 600.
			float d = Float.isNaN(child.distance) ? myDistance : child.distance;
			setDistanceColorTransform(child, d);
		}
	}
}
