/*
 * Sun disc color keyed by the raw sun elevation that getSunColor passes in, with eight frames from
 * -12 to 25 degrees; the last three share one color, so the output stays constant from 5 up.
 */
package yo.lib.gl.stage.sky.model;

import rs.lib.KeyFrame;
import rs.lib.color.ColorInterpolator;

public class SunColorInterpolator extends ColorInterpolator {
	public static SunColorInterpolator instance = new SunColorInterpolator();
	
	public SunColorInterpolator() {
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		return new KeyFrame[] {
			new KeyFrame(-12, 0xed7524),
			new KeyFrame(-2, 0xe77a33),
			new KeyFrame(-1, 0xffffcc),
			new KeyFrame(2.5f, 0xfff39a),
			new KeyFrame(4, 0xfff7b8),
			new KeyFrame(5, 0xffffff),
			new KeyFrame(12, 0xffffff),
			new KeyFrame(25, 0xffffff) };
	}

}
