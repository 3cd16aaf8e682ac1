/*
 * A long bus whose speed range and horn are set in doInitVehicle, so they overwrite any values
 * given between construction and init.
 */
package yo.lib.gl.town.car;

import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

/**
 * The yellow school bus, driving slowly.
 */
public class SchoolBus extends Car {

	public SchoolBus(StreetLife streetLife) {
		super(streetLife, "SchoolBusSymbol");
		setIdentityWidth(330f);
		setWheelRadius(22f);
		addHeadlight(160f, -35f);
	}

	@Override
	protected void doInitVehicle() {
		setSpeedRange(0.08f, 0.12f);
		honkSoundNames = new String[] {"honk-bus"};
		super.doInitVehicle();
	}
}
