/*
 * Three key frames for a float value: 0 at -1, 0.8 at 0 and 1 at 25, shared through the static
 * instance.
 */
package yo.lib.gl.stage.sky.model;

import rs.lib.FloatInterpolator;
import rs.lib.KeyFrame;

public class SunGlowAlphaInterpolator extends FloatInterpolator {
	public static SunGlowAlphaInterpolator instance = new SunGlowAlphaInterpolator();
	
	public SunGlowAlphaInterpolator() {
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		return new KeyFrame[] { 
				new KeyFrame(-1, 0f), 
				new KeyFrame(0, 0.8f),
				new KeyFrame(25, 1f) };
	}
}
