/*
 * Supplies ColorInterpolator with two keyframes, from SunlightColorInterpolator.NIGHT_LIGHT_COLOR
 * at key 0 to a second colour at key 20.
 */
package yo.lib.gl.stage.model.light;

import rs.lib.KeyFrame;
import rs.lib.color.ColorInterpolator;

public class MoonLightInterpolator extends ColorInterpolator{
	public MoonLightInterpolator(){
		super(createInput());
	}
	
	private static KeyFrame[] createInput() {
		return new KeyFrame[]{
			new KeyFrame(0, SunlightColorInterpolator.NIGHT_LIGHT_COLOR),
			new KeyFrame(20, 0x264167)
		};
	}
}
