/*
 * Static part for the clip at path, made by StaticObjectPart with 225 and nothing added.
 */
package yo.lib.gl.landscape;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The angel that stands on the monument on Valentine's days, lit like its neighbours.
 */
public class AngelPart extends StaticObjectPart {
	public AngelPart(String path) {
		super(path, 225);
	}
}
