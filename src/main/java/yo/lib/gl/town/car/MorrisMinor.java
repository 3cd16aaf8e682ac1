/*
 * A small car with three styles: the roof child hides only for the convertible (1), and the wood
 * child shows only for the traveller (2). Its colour comes from the BUG palette unless one was
 * set.
 */
package yo.lib.gl.town.car;

import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

/**
 * A small British car of the fifties in three styles.
 */
public class MorrisMinor extends Car {
	/**
	 * 0: saloon, 1: convertible, 2: traveller (wood framed estate).
	 */
	public int style = 0;

	public MorrisMinor(StreetLife streetLife) {
		super(streetLife, "MorrisMinorSymbol");
		setIdentityWidth(135f);
		setWheelRadius(13f);
		addHeadlight(63f, -24f);
	}

	@Override
	protected void doInitVehicle() {
		if (myColor == -1) setColor(RandomUtil.pick(CarColor.BUG));
		DisplayObject roof = getContainer().getChildByName("roof");
		if (roof != null) roof.setVisible(style != 1);
		DisplayObject wood = getContainer().getChildByName("wood");
		if (wood != null) wood.setVisible(style == 2);
		super.doInitVehicle();
	}
}
