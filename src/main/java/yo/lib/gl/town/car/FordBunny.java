/*
 * Builds an egg-decorated car with a random cute body colour and entertainer tap sounds. randomise
 * recolours three eggs, egg1 to egg3, inside the body container.
 */
package yo.lib.gl.town.car;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

public class FordBunny extends Car {
private static final int YELLOW = 0xDFC200;
private static final int[] EGG_DARK_COLORS = new int[] {
	0x4E9AC6, 0x5674E3, 0x9F6BA4, 0x73B56A, 0x53984F, 0xFF8468, 0xBB5752, 0xCA8FB4
};

public FordBunny(StreetLife streetLife) {
	super(streetLife, "FordBunnySymbol");
	setIdentityWidth(140);
	setWheelRadius(14.1f);
	addHeadlight(61, -35);
	setColor(RandomUtil.pick(CarColor.CUTE));
	tapSoundNames = new String[] { "entertainer-01", "entertainer-02", "entertainer-03" };
}

public void randomise() {
	super.randomise();
	for (int i = 0; i < 3; i++) {
		int spotColor = 0xEEEEEE;
		int topColor = RandomUtil.pick(EGG_DARK_COLORS);
		// Each egg gets a random dark top colour, or yellow one time in ten. Then, one time in
		// ten, it inverts: the spots take that colour and the top becomes white, otherwise the
		// spots stay light grey.
		if (Math.random() < 0.1) {
			topColor = YELLOW;
		}
		if (Math.random() < 0.1) {
			spotColor = topColor;
			topColor =  0xFFFFFF;
		}
		DisplayObjectContainer eggMC = (DisplayObjectContainer)getContainer().getChildByName("body");
		eggMC = (DisplayObjectContainer)eggMC.getChildByName("egg" + (i+1));
		DisplayObject dmc;
		dmc = eggMC.getChildByName("colorLayer");
		dmc.setColorLight(topColor);
		dmc = eggMC.getChildByName("spots");
		dmc.setColor(spotColor);
	}
}

}
