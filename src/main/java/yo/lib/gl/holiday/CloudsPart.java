/*
 * Static part for the clip "clouds_mc", made by StaticObjectPart from that name and 5000.
 */
package yo.lib.gl.holiday;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * Painted clouds low over the horizon, coloured by the sky light.
 */
public class CloudsPart extends StaticObjectPart {
	public CloudsPart() {
		super("clouds_mc", 5000);
	}
}
