/*
 * Builds a colour interpolator over two key frames, at 0 and 20, with the same start colour as the
 * pond and river variants but a different end colour; one shared instance is created when the
 * class loads.
 */
package yo.lib.gl.effects.water;

import rs.lib.color.ColorInterpolator;
import rs.lib.KeyFrame;

public class WindToWaterColorInterpolatorForSea extends ColorInterpolator {

    public static WindToWaterColorInterpolatorForSea instance = new WindToWaterColorInterpolatorForSea();

    public WindToWaterColorInterpolatorForSea() {
        super(createInput());
    }

    private static KeyFrame[] createInput() {
        KeyFrame[] frames = {
                new KeyFrame(0, 0x7da8),
                new KeyFrame(20, 0x6184b)
        };
        return frames;
    }

}
