/*
 * Defines four key frames that map ambient light brightness from 0 to 1 onto a rain opacity
 * factor, running from 0.3 in darkness up to 1; callers share the static instance.
 */
package yo.lib.gl.stage.cover.rain;

import rs.lib.FloatInterpolator;
import rs.lib.KeyFrame;

public class AmbientBrightnessToRainAlphaInterpolator extends FloatInterpolator {

    public static AmbientBrightnessToRainAlphaInterpolator instance = new AmbientBrightnessToRainAlphaInterpolator();

    public AmbientBrightnessToRainAlphaInterpolator() {
        super(new KeyFrame[]{
                new KeyFrame(0, 0.3f),
                new KeyFrame(0.4f, 0.45f),
                new KeyFrame(0.6f, 0.9f),
                new KeyFrame(1, 1f)
        });
    }

}
