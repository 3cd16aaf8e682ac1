/*
 * Supplies FloatInterpolator with two key frames: output 0 at input -4 and output 1 at input -2.
 */
package yo.lib.gl.stage.sky.model;

import rs.lib.FloatInterpolator;
import rs.lib.KeyFrame;

public class SunAlphaInterpolator extends FloatInterpolator {

	public SunAlphaInterpolator() {
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		return new KeyFrame[] { new KeyFrame(-4, 0), new KeyFrame(-2, 1) };
	}
}
