/*
 * A saloon that picks a random SEDAN colour on vehicle init while its colour is still unset (-1),
 * then runs the base init.
 */
package yo.lib.gl.town.car;

import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

/**
 * A round-backed post-war saloon.
 */
public class Pobeda extends Car {

	public Pobeda(StreetLife streetLife) {
		super(streetLife, "PobedaSymbol");
		setIdentityWidth(160f);
		setWheelRadius(15f);
		addHeadlight(75f, -28f);
	}

	@Override
	protected void doInitVehicle() {
		if (myColor == -1) setColor(RandomUtil.pick(CarColor.SEDAN));
		super.doInitVehicle();
	}
}
