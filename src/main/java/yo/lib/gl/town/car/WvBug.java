/*
 * A small round car that takes a BUG colour at init unless one was set, and always switches its
 * horn to the cute sounds, replacing any earlier list.
 */
package yo.lib.gl.town.car;

import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

/**
 * The beetle: small and round, in one of the old small-car colours.
 */
public class WvBug extends Car {

	public WvBug(StreetLife streetLife) {
		super(streetLife, "WvBugSymbol");
		setIdentityWidth(125f);
		setWheelRadius(13f);
		addHeadlight(58f, -22f);
	}

	@Override
	protected void doInitVehicle() {
		if (myColor == -1) setColor(RandomUtil.pick(CarColor.BUG));
		honkSoundNames = CarSound.CUTE;
		super.doInitVehicle();
	}
}
