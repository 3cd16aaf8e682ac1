/*
 * A static landscape part at the given distance that always has snowInWinter set.
 */
package yo.lib.gl.a.c.scenery;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * A mountain layer of the valley; snow lies on it in winter.
 */
public class MountainPart extends StaticObjectPart {
	public MountainPart(String path, float distance) {
		super(path, distance);
		snowInWinter = true;
	}
}
