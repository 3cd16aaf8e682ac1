/*
 * Static part for the clip "streetDecor", made with 400 and with snowInWinter switched on.
 */
package yo.lib.gl.landscape;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * Street furniture along the walkway: litter bins, a post box, signs.
 */
public class StreetDecorPart extends StaticObjectPart {
	public StreetDecorPart() {
		super("streetDecor", 400);
		snowInWinter = true;
	}
}
