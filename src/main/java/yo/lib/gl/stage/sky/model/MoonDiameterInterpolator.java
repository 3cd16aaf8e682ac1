/*
 * Maps an elevation to a diameter through three key frames handed to the inherited
 * FloatInterpolator. The static instance can be shared by callers that need no own copy.
 */
package yo.lib.gl.stage.sky.model;

import rs.lib.FloatInterpolator;
import rs.lib.KeyFrame;

/**
 * Moon diameter by its screen elevation: larger near the horizon (60 at -5 and 56 at 4), its
 * normal diameter (SkyModel.DEFAULT_MOON_DIAMETER, 40) from 12 degrees up.
 */
public class MoonDiameterInterpolator extends FloatInterpolator {
	/**
	 * Public and not final, so callers share, and could replace, this one object.
	 */
	public static MoonDiameterInterpolator instance = new MoonDiameterInterpolator();

	public MoonDiameterInterpolator() {
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		return new KeyFrame[] {
			new KeyFrame(-5, 60f),
			new KeyFrame(4, 56f),
			new KeyFrame(12, 40f) };
	}
}
