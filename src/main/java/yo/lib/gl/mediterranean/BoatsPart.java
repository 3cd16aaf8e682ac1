/*
 * Builds the moored boats as a static object tinted and parallaxed for the near-water distance,
 * colorTransforms[0], with a masts part as its child.
 */
package yo.lib.gl.mediterranean;

import yo.lib.gl.mediterranean.parts.MastsPart;
import yo.lib.gl.mediterranean.parts.SeaPart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The boats moored in the harbour; their masts sway with the wind.
 */
public class BoatsPart extends StaticObjectPart {
	public BoatsPart() {
		super("boats_mc", SeaPart.colorTransforms[0]);
		setParallaxDistance(SeaPart.colorTransforms[0]);
		add(new MastsPart());
	}
}
