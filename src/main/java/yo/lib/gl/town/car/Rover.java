/*
 * An off-roader that gets a random SEDAN colour at vehicle init unless a colour was set, so any
 * colour chosen earlier is kept.
 */
package yo.lib.gl.town.car;

import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

/**
 * A country off-roader.
 */
public class Rover extends Car {

	public Rover(StreetLife streetLife) {
		super(streetLife, "RoverSymbol");
		setIdentityWidth(150f);
		setWheelRadius(16f);
		addHeadlight(70f, -30f);
	}

	@Override
	protected void doInitVehicle() {
		if (myColor == -1) setColor(RandomUtil.pick(CarColor.SEDAN));
		super.doInitVehicle();
	}
}
