/*
 * Supplies FloatInterpolator with a brightness curve of six keyframes in ascending key order,
 * rising from 0.18 at key -12 to 1 at key 10.
 */
package yo.lib.gl.stage.model.light;

import rs.lib.FloatInterpolator;
import rs.lib.KeyFrame;

public class OvercastSheetBrightnessInterpolator extends FloatInterpolator {

	private final static float SCALE = 0.6f;
	
	public OvercastSheetBrightnessInterpolator(){
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		return new KeyFrame[]{
			new KeyFrame(-12, 0.18f),
			new KeyFrame(-5, 0.20400001f),
			new KeyFrame(-3, 0.342f),
			new KeyFrame(2, 0.54f),
			new KeyFrame(5, 0.9f),
			new KeyFrame(10, 1f),
		};
	}
}
