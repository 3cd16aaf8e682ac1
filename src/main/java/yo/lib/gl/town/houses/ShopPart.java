/*
 * Tints the whole "shop" clip for its distance on attach and after any stage change to all, light
 * or air. It keeps the street life it was built with and hands it to callers through
 * getStreetLife.
 */
package yo.lib.gl.town.houses;

import yo.lib.gl.americana.street.AmericanaStreetLife;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.street.Street;

/**
 * The shop at the corner; its customers come from street.
 */
public class ShopPart extends LandscapePart {
	public Street street;
	private final AmericanaStreetLife myStreetLife;

	public ShopPart(AmericanaStreetLife streetLife) {
		super("shop");
		myStreetLife = streetLife;
	}

	public AmericanaStreetLife getStreetLife() {
		return myStreetLife;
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
		if (myDob == null) return;
		// Uses its own distance, else the parent's, else 245.
		float d = Float.isNaN(myDistance) ? (myParent == null ? 245 : myParent.getDistance()) : myDistance;
		setDistanceColorTransform(myDob, d);
	}
}
