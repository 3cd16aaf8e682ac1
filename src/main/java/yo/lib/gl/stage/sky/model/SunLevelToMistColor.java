/*
 * Four key frames from -12 to 5. The last one reuses SkyModel.TOP_OVERCAST_COLOR as it stands when
 * the static instance is built.
 */
package yo.lib.gl.stage.sky.model;

import rs.lib.KeyFrame;
import rs.lib.color.ColorInterpolator;

public class SunLevelToMistColor extends ColorInterpolator {
	public static SunLevelToMistColor instance = new SunLevelToMistColor();
	
	public SunLevelToMistColor() {
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		return new KeyFrame[] { 
				new KeyFrame(-12, 0x202020), 
				new KeyFrame(-5, 0x404040),
				new KeyFrame(0, 0x808080),
				new KeyFrame(5, SkyModel.TOP_OVERCAST_COLOR) };
	}

}
