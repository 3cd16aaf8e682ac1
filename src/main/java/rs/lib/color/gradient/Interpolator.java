/*
 * Plugs gradient blending into Interpolator2: key-frame values are lists of gradient stops, and
 * the blend between two of them comes from GradientUtils.lerp.
 */
package rs.lib.color.gradient;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Interpolator2;
import rs.lib.KeyFrame;

/**
 * Interpolates gradients (lists of {@link GradientStop}) between key frames.
 */
public class Interpolator extends Interpolator2 {

	public Interpolator(KeyFrame[] input) {
		super(input);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object doInterpolate(float f, Object v0, Object v1) {
		// The casts are unchecked, so every key frame's value must be a List of GradientStop.
		return GradientUtils.lerp((List<GradientStop>) v0, (List<GradientStop>) v1, f);
	}

	/**
	 * The gradient at x as a list of new stops, that the caller may change.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<GradientStop> getCopy(float x) {
		// Copies stop by stop, so the caller's edits never reach the list that get returned.
		return GradientUtils.copy((List<GradientStop>) get(x));
	}
}
