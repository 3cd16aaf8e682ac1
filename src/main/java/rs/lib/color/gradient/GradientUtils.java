/*
 * Reads a gradient at one position and blends two gradients, either stop by stop or by resampling
 * both at a shared set of positions. Sampling writes into the caller's AlphaColor, so lerp reuses
 * two of them across its whole loop.
 */
package rs.lib.color.gradient;

import java.util.ArrayList;
import java.util.List;

import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtils;

/**
 * Sampling of gradients: lists of stops in ascending position order.
 */
public final class GradientUtils {
	private GradientUtils() {
	}

	/**
	 * Colour and alpha of the gradient at the position, blended between the two stops around it;
	 * before the first stop the first stop's, after the last stop the last one's. Equal positions
	 * make a hard edge: the later stop wins from there on. Returns out, or null for an empty
	 * gradient.
	 */
	public static AlphaColor sampleGradient(List<GradientStop> gradient, float position, AlphaColor out) {
		if (gradient == null || gradient.size() == 0) return null;
		if (out == null) out = new AlphaColor();
		GradientStop first = gradient.get(0);
		if (position <= first.position) {
			out.set(first.color, first.alpha);
			return out;
		}
		int n = gradient.size();
		// The first stop at or past the position closes the span. Example: stops at 0 (alpha 1)
		// and 255 (alpha 0) with position 51 give f 0.2 and alpha 0.8.
		for (int i = 1; i < n; i++) {
			GradientStop b = gradient.get(i);
			if (position <= b.position) {
				GradientStop a = gradient.get(i - 1);
				float span = b.position - a.position;
				// Equal positions give a span of 0, and f 1 picks the later stop instead of
				// dividing by zero.
				float f = span <= 0 ? 1 : (position - a.position) / span;
				out.set(ColorUtils.lerp(a.color, b.color, f), a.alpha + (b.alpha - a.alpha) * f);
				return out;
			}
		}
		GradientStop last = gradient.get(n - 1);
		out.set(last.color, last.alpha);
		return out;
	}

	public static ArrayList<GradientStop> copy(List<GradientStop> gradient) {
		ArrayList<GradientStop> result = new ArrayList<>(gradient.size());
		// Each stop is copied, so the new list shares no stop with the old one.
		for (GradientStop s : gradient) result.add(s.copy());
		return result;
	}

	/**
	 * The gradient between a and b at f (0 gives a, 1 gives b). Stop lists of the same length
	 * are blended stop by stop; otherwise both are sampled at the positions of either.
	 */
	public static ArrayList<GradientStop> lerp(List<GradientStop> a, List<GradientStop> b, float f) {
		ArrayList<GradientStop> result = new ArrayList<>();
		// When blending stop by stop, positions are blended too, so stops can slide between the
		// two gradients.
		if (a.size() == b.size()) {
			for (int i = 0; i < a.size(); i++) {
				GradientStop sa = a.get(i);
				GradientStop sb = b.get(i);
				result.add(new GradientStop(ColorUtils.lerp(sa.color, sb.color, f),
					sa.position + (sb.position - sa.position) * f, sa.alpha + (sb.alpha - sa.alpha) * f));
			}
			return result;
		}
		ArrayList<Float> positions = new ArrayList<>();
		// contains compares boxed floats by value, so a position found in both lists is taken
		// once.
		for (GradientStop s : a) if (!positions.contains(s.position)) positions.add(s.position);
		for (GradientStop s : b) if (!positions.contains(s.position)) positions.add(s.position);
		// Sorted so the result keeps the ascending order that sampleGradient needs. Example: a at
		// 0 and 255 with b at 0, 128 and 255 give stops at 0, 128 and 255.
		java.util.Collections.sort(positions);
		AlphaColor ca = new AlphaColor();
		AlphaColor cb = new AlphaColor();
		for (float p : positions) {
			sampleGradient(a, p, ca);
			sampleGradient(b, p, cb);
			result.add(new GradientStop(ColorUtils.lerp(ca.color, cb.color, f), p, ca.alpha + (cb.alpha - ca.alpha) * f));
		}
		return result;
	}
}
