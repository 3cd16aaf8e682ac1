/*
 * Four key frames for a float value: 0 at -2, 0.8 held from 1 to 4.5, and 1 at 8, shared through
 * the static instance.
 */
package yo.lib.gl.stage.sky.model;

import rs.lib.FloatInterpolator;
import rs.lib.KeyFrame;

public class SunCrownAlphaInterpolator extends FloatInterpolator {
	public static SunCrownAlphaInterpolator instance = new SunCrownAlphaInterpolator();
	
	public SunCrownAlphaInterpolator() {
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		return new KeyFrame[] { 
				new KeyFrame(-2, 0f), 
				new KeyFrame(1, 0.8f),
				new KeyFrame(4.5f, 0.8f),
				new KeyFrame(8, 1f) };
	}
}
