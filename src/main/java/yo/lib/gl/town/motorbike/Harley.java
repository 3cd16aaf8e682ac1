/*
 * A Motorbike on "HarleySymbol" with width 150, wheel radius 16, top speed 0.35 and its own honk;
 * it keeps the inherited headlight.
 */
package yo.lib.gl.town.motorbike;

import yo.lib.gl.town.street.StreetLife;

/**
 * The big American motorbike: heavy and loud.
 */
public class Harley extends Motorbike {
	public Harley(StreetLife streetLife) {
		super(streetLife, "HarleySymbol");
		setIdentityWidth(150);
		setWheelRadius(16);
		setSpeedRange(0.15f, 0.35f);
		honkSoundNames = new String[] {"harley-01"};
	}
}
