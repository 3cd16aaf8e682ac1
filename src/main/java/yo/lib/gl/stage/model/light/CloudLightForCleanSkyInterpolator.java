/*
 * Supplies ColorInterpolator with a fixed four-keyframe colour table over keys -10 to 25, staying
 * white from key 8 upward.
 */
package yo.lib.gl.stage.model.light;

import rs.lib.KeyFrame;
import rs.lib.color.ColorInterpolator;

public class CloudLightForCleanSkyInterpolator extends ColorInterpolator {
	public CloudLightForCleanSkyInterpolator() {
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		return new KeyFrame[]{
			new KeyFrame(-10, 1519200),
			new KeyFrame(5, 0xfad9d9),
			new KeyFrame(8, 0xffffff),
			new KeyFrame(25, 0xffffff)
		};
	}

}
