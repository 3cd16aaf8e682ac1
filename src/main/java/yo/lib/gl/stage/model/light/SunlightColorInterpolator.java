/*
 * Supplies ColorInterpolator with one of two seven-keyframe colour tables, chosen by
 * AppLog.fileLogging when each instance is built; both tables hold white from key 7 to 25.
 */
package yo.lib.gl.stage.model.light;

import rs.lib.AppLog;
import rs.lib.KeyFrame;
import rs.lib.color.ColorInterpolator;

public class SunlightColorInterpolator extends ColorInterpolator {
	
	/**
	 * Public and not final, and read when a table is built here and in MoonLightInterpolator, so a
	 * change only affects interpolators constructed afterwards.
	 */
	public static int NIGHT_LIGHT_COLOR = 0x1d314d;
	
	public SunlightColorInterpolator(){
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		return AppLog.fileLogging ? new KeyFrame[]{
			new KeyFrame(-12, 0x3c5f7d),
			new KeyFrame(0, 0x3c5f7d),
			new KeyFrame(1, 0x3c5f7d),
			new KeyFrame(2, 0xac7b57),
			new KeyFrame(4, 0xfad9d9),
			new KeyFrame(7, 0xffffff),
			new KeyFrame(25, 0xffffff)
		} : new KeyFrame[]{
			new KeyFrame(-10, NIGHT_LIGHT_COLOR),
			new KeyFrame(-5, 0x563d2b),
			new KeyFrame(-3, 0x916748),
			new KeyFrame(2, 0xac7b57),
			new KeyFrame(4, 0xfad9d9),
			new KeyFrame(7, 0xffffff),
			new KeyFrame(25, 0xffffff)
		};
	}
}
