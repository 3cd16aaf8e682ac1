/*
 * Static part for the clip at path, made with 400 and with snowInWinter on.
 */
package yo.lib.gl.landscape;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The newspaper booth by the street.
 */
public class BoothPart extends StaticObjectPart {
	public BoothPart(String path) {
		super(path, 400);
		snowInWinter = true;
	}
}
