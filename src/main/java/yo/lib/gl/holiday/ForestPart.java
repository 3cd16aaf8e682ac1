/*
 * Static part for the clip "forest_mc", made with 1000 and with snowInWinter switched on.
 */
package yo.lib.gl.holiday;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The wood at the edge of the town.
 */
public class ForestPart extends StaticObjectPart {
	public ForestPart() {
		super("forest_mc", 1000);
		snowInWinter = true;
	}
}
