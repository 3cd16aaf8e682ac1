/*
 * Static part for the clip at path, made with 3000 and given parallax distance 3000.
 */
package yo.lib.gl.landscape;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * A tall tower on the horizon (television or mobile phone mast).
 */
public class TowerPart extends StaticObjectPart {
	public TowerPart(String path) {
		super(path, 3000);
		setParallaxDistance(3000);
	}
}
