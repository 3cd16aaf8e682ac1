/*
 * Static part for the clip at path, made with 1500, snowInWinter on, and parallax distance 1500.
 */
package yo.lib.gl.landscape;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The blocks of flats on the far side of the lake, seen through the air.
 */
public class OzerkiPart extends StaticObjectPart {
	public OzerkiPart(String path) {
		super(path, 1500);
		snowInWinter = true;
		setParallaxDistance(1500);
	}
}
