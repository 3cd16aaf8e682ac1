/*
 * A static coast object named "coast_mc", tinted for 500 meters, that turns on the inherited
 * snowInWinter flag so its snow shows in winter.
 */
package yo.lib.gl.landscapes.mediterranean.coast;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The coast in front of the sea: houses and rocks tinted for their distance, snow on them when
 * it is winter.
 */
public class CoastPart extends StaticObjectPart {
	public static final float DISTANCE = 500;

	public CoastPart() {
		super("coast_mc", DISTANCE);
		snowInWinter = true;
	}
}
