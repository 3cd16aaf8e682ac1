/*
 * Builds a colour interpolator from two key frames, at 0 and 20, and each constructor call makes a
 * new instance.
 */
package yo.lib.gl.effects.water;

import rs.lib.color.ColorInterpolator;
import rs.lib.KeyFrame;

public class WindToWaterColorInterpolatorForPond extends ColorInterpolator {

    public WindToWaterColorInterpolatorForPond() {
        super(createInput());
    }

    private static KeyFrame[] createInput() {
        KeyFrame[] frames = {
                new KeyFrame(0, 0x7da8),
                new KeyFrame(20, 0x1a2328)
        };
        return frames;
    }

}
