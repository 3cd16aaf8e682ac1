/*
 * Tints the "backdrop" landscape clip by distance, on attach and whenever the stage model's light
 * or air changes. A child named "lamps" splits the work. The lamps show only while it is dark for
 * people and get the "light" tint, and the "body" child gets the plain tint. Without lamps, the
 * whole clip is tinted.
 */
package yo.lib.gl.town.houses;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * The houses behind the street, far enough to be tinted by the air.
 */
public class BackdropPart extends LandscapePart {
	public BackdropPart() {
		super("backdrop");
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light || delta.air) update();
	}

	protected void update() {
		if (myDob == null) return;
		// Uses its own distance first, then the parent's, then 245. For example, NaN with a parent
		// at 300 gives 300.
		float d = Float.isNaN(myDistance) ? (myParent == null ? 245 : myParent.getDistance()) : myDistance;
		DisplayObjectContainer c = getContentContainer();
		DisplayObject lamps = c == null ? null : c.getChildByName("lamps");
		if (lamps != null) {
			boolean dark = stageModel.light.isDarkForHuman();
			lamps.setVisible(dark);
			if (dark) setDistanceColorTransform(lamps, d, "light");
			DisplayObject body = c.getChildByName("body");
			if (body != null) setDistanceColorTransform(body, d);
			// Returns here so the whole clip is not tinted over the lamps.
			return;
		}
		setDistanceColorTransform(myDob, d);
	}
}
