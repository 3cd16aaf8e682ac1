/*
 * Shades the "parkedCars" clip by its distance when attached and again on stage light or air
 * changes. With a "lamps" child, the lamps appear only while it is dark for people and take the
 * "light" tint, while "body" gets the ordinary distance tint. Otherwise the whole clip takes the
 * ordinary tint.
 */
package yo.lib.gl.town.houses;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Cars parked along the street, lit as the street is.
 */
public class CarPart extends LandscapePart {
	public CarPart() {
		super("parkedCars");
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
		// Distance falls back from this part to its parent and then to 245, so a part with no
		// distance and no parent uses 245.
		float d = Float.isNaN(myDistance) ? (myParent == null ? 245 : myParent.getDistance()) : myDistance;
		DisplayObjectContainer c = getContentContainer();
		DisplayObject lamps = c == null ? null : c.getChildByName("lamps");
		if (lamps != null) {
			boolean dark = stageModel.light.isDarkForHuman();
			lamps.setVisible(dark);
			if (dark) setDistanceColorTransform(lamps, d, "light");
			DisplayObject body = c.getChildByName("body");
			if (body != null) setDistanceColorTransform(body, d);
			return;
		}
		setDistanceColorTransform(myDob, d);
	}
}
