/*
 * Builds the lighthouse as a static object tinted for the far-side distance, colorTransforms[2],
 * with a beacon part added as its child.
 */
package yo.lib.gl.mediterranean;

import yo.lib.gl.mediterranean.parts.BeaconPart;
import yo.lib.gl.mediterranean.parts.SeaPart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The lighthouse on the far cape, with its turning beacon.
 */
public class LighthousePart extends StaticObjectPart {
	public LighthousePart() {
		super("lighthouse_mc", SeaPart.colorTransforms[2]);
		add(new BeaconPart());
	}
}
