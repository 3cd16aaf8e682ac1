/*
 * A small car that takes a random BUG colour before the base init runs, unless a colour has
 * already been set.
 */
package yo.lib.gl.town.car;

import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

/**
 * A small boxy saloon of the seventies.
 */
public class Kopeika extends Car {

	public Kopeika(StreetLife streetLife) {
		super(streetLife, "KopeikaSymbol");
		setIdentityWidth(140f);
		setWheelRadius(13f);
		addHeadlight(66f, -24f);
	}

	@Override
	protected void doInitVehicle() {
		if (myColor == -1) setColor(RandomUtil.pick(CarColor.BUG));
		super.doInitVehicle();
	}
}
