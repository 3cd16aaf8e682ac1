/*
 * Static part for the clip "hills_mc", made with 2000 and with snowInWinter on.
 */
package yo.lib.gl.holiday;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The hills behind the town.
 */
public class HillsPart extends StaticObjectPart {
	public HillsPart() {
		super("hills_mc", 2000);
		snowInWinter = true;
	}
}
