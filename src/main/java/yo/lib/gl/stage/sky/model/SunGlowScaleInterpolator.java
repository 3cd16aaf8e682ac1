/*
 * Three key frames for a float value: 0.37 at 0, then 0.5 held from 8 to 25, shared through the
 * static instance.
 */
package yo.lib.gl.stage.sky.model;

import rs.lib.FloatInterpolator;
import rs.lib.KeyFrame;

public class SunGlowScaleInterpolator extends FloatInterpolator {
	
	public static SunGlowScaleInterpolator instance = new SunGlowScaleInterpolator();
	
	public SunGlowScaleInterpolator() {
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		return new KeyFrame[] { 
				new KeyFrame(0, 0.37f), 
				new KeyFrame(8, 0.5f),
				new KeyFrame(25, 0.5f) };
	}
}
