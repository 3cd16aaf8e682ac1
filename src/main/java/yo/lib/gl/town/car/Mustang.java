/*
 * A sports car that takes a random CUTE colour on init unless one was set, and shows its roof
 * child only for style 0, so any other style value hides the roof.
 */
package yo.lib.gl.town.car;

import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

/**
 * A sports car, a coupe or a convertible (style).
 */
public class Mustang extends Car {
	/**
	 * 0: coupe, 1: convertible.
	 */
	public int style = 0;

	public Mustang(StreetLife streetLife) {
		super(streetLife, "MustangSymbol");
		setIdentityWidth(170f);
		setWheelRadius(15f);
		addHeadlight(80f, -26f);
	}

	@Override
	protected void doInitVehicle() {
		if (myColor == -1) setColor(RandomUtil.pick(CarColor.CUTE));
		DisplayObject roof = getContainer().getChildByName("roof");
		if (roof != null) roof.setVisible(style == 0);
		super.doInitVehicle();
	}
}
