/*
 * A sedan that, on init, shows its taxiSign child only while taxi is true.
 */
package yo.lib.gl.town.car;

import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

/**
 * A sedan that is a taxi (yellow, with its sign) or not.
 */
public class Taxi extends Car {
	/**
	 * A taxi shows its sign and checkers; otherwise it is a plain sedan.
	 */
	public boolean taxi = true;

	public Taxi(StreetLife streetLife) {
		super(streetLife, "TaxiSymbol");
		setIdentityWidth(165f);
		setWheelRadius(15f);
		addHeadlight(78f, -27f);
	}

	@Override
	protected void doInitVehicle() {
		// A taxi gets a fixed yellow and a plain sedan a random SEDAN colour, in both cases only
		// while the colour is still -1.
		if (myColor == -1) setColor(taxi ? 0xf2c318 : RandomUtil.pick(CarColor.SEDAN));
		DisplayObject sign = getContainer().getChildByName("taxiSign");
		if (sign != null) sign.setVisible(taxi);
		super.doInitVehicle();
	}
}
