/*
 * A van car whose flowers child shows only when hippie is set.
 */
package yo.lib.gl.town.car;

import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

/**
 * The split-window van, plain or a hippie one.
 */
public class Hippobus extends Car {
	/**
	 * Painted with flowers.
	 */
	public boolean hippie = false;

	public Hippobus(StreetLife streetLife) {
		super(streetLife, "HippobusSymbol");
		setIdentityWidth(230f);
		setWheelRadius(18f);
		addHeadlight(110f, -32f);
	}

	@Override
	protected void doInitVehicle() {
		DisplayObject flowers = getContainer().getChildByName("flowers");
		if (flowers != null) flowers.setVisible(hippie);
		// A hippie van gets no random colour, while a plain van draws from the BUG palette unless
		// a colour was already set.
		if (myColor == -1 && !hippie) setColor(RandomUtil.pick(CarColor.BUG));
		super.doInitVehicle();
	}
}
