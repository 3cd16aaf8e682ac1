/*
 * Sun diameter keyed by the raw sun elevation from getSunDiameter: 150 at -12, 140 at 4, and 60 at
 * 9, the same as DEFAULT_SUN_DIAMETER.
 */
package yo.lib.gl.stage.sky.model;

import rs.lib.FloatInterpolator;
import rs.lib.KeyFrame;

public class SunDiameterInterpolator extends FloatInterpolator {
	public static SunDiameterInterpolator instance = new SunDiameterInterpolator();

	public SunDiameterInterpolator() {
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		return new KeyFrame[] {
			new KeyFrame(-12, 150f),
			new KeyFrame(4, 140f),
			new KeyFrame(9, 60f) };
	}

}
