/*
 * Interpolates key frame values that are packed RGB ints, blending each channel linearly through
 * ColorUtils.lerp.
 */
package rs.lib.color;

import rs.lib.KeyFrame;
import rs.lib.Interpolator2;

public class ColorInterpolator extends Interpolator2 {

	public ColorInterpolator(KeyFrame[] keyFrames) {
		super(keyFrames);
	}

	@Override
	protected Object doInterpolate(float p, Object v0, Object v1) {
		return ColorUtils.lerp((Integer) v0, (Integer) v1, p);
	}

}
