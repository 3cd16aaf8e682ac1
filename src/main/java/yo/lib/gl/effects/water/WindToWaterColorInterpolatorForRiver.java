/*
 * Builds a colour interpolator over two key frames, at 0 and 20, and keeps one shared instance
 * that is created when the class loads.
 */
package yo.lib.gl.effects.water;

import rs.lib.color.ColorInterpolator;
import rs.lib.KeyFrame;

public class WindToWaterColorInterpolatorForRiver extends ColorInterpolator {

    public static WindToWaterColorInterpolatorForRiver instance = new WindToWaterColorInterpolatorForRiver();

    public WindToWaterColorInterpolatorForRiver() {
        super(new KeyFrame[]{
                new KeyFrame(0, 0x7da8),
                new KeyFrame(20, 0x1a2328)
        });
    }

}
