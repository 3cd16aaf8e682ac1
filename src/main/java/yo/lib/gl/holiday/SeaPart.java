/*
 * Static part for the clip "sea_mc", made by StaticObjectPart from that name and 3000.
 */
package yo.lib.gl.holiday;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The sea glimpsed on the horizon, tinted by the air.
 */
public class SeaPart extends StaticObjectPart {
	public SeaPart() {
		super("sea_mc", 3000);
	}
}
