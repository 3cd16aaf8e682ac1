/*
 * A sedan-symbol car that picks a colour on vehicle init and shows or hides its police marks
 * child. A police car also gets a beacon light built from two sprites of the actors sprite tree.
 */
package yo.lib.gl.town.car;

import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

/**
 * The big American sedan, also the police cruiser.
 */
public class FordCrown extends Car {
	/**
	 * A police car: black and white with a beacon.
	 */
	public boolean police = false;

	public FordCrown(StreetLife streetLife) {
		super(streetLife, "FordCrownSymbol");
		setIdentityWidth(185f);
		setWheelRadius(16f);
		addHeadlight(88f, -28f);
	}

	@Override
	protected void doInitVehicle() {
		// A colour of -1 means unset: a police car gets a fixed dark colour and any other car a
		// random SEDAN colour, while a colour set beforehand is kept.
		if (myColor == -1) setColor(police ? 0x202020 : RandomUtil.pick(CarColor.SEDAN));
		DisplayObject marks = getContainer().getChildByName("police");
		if (marks != null) marks.setVisible(police);
		super.doInitVehicle();
		// The beacon is built once, only for a police car and only when a sprite tree exists; it
		// is scaled by vector scale times SYMBOL_SCALE, so at a product of 1 its ray is 150 and
		// its offset -60.
		if (police && myBeaconLight == null && myStreetLife.getActorsSpriteTree() != null) {
			rs.lib.texture.TextureSprite2 lamp = (rs.lib.texture.TextureSprite2) myStreetLife.getActorsSpriteTree().buildDisplayObject("BeaconLight_Lamp");
			rs.lib.texture.TextureSprite2 ray = (rs.lib.texture.TextureSprite2) myStreetLife.getActorsSpriteTree().buildDisplayObject("BeaconLight_Ray");
			float vs = getVectorScale() * SYMBOL_SCALE;
			myBeaconLight = new yo.lib.gl.effects.beaconLight.BeaconLight(lamp, ray);
			myBeaconLight.setVectorScale(vs);
			myBeaconLight.setRayLength(150 * vs);
			myBeaconLight.setAngleDelta(20);
			myBeaconLight.setY(-60 * vs);
			getContainer().addChild(myBeaconLight);
			updateBeaconVisibility();
		}
	}
}
