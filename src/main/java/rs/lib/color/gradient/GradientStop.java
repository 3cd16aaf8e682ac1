/*
 * A mutable colour stop; lists of these, ordered by position, form the gradients that
 * GradientUtils samples and blends.
 */
package rs.lib.color.gradient;

/**
 * A colour stop of a vertical gradient: RGB colour, position from 0 (top) to 255 (bottom), and
 * alpha from 0 to 1.
 */
public class GradientStop {
	public int color;
	public float position;
	public float alpha;

	public GradientStop(int color, float position) {
		this(color, position, 1);
	}

	public GradientStop(int color, float position, float alpha) {
		this.color = color;
		this.position = position;
		this.alpha = alpha;
	}

	public GradientStop copy() {
		// A separate stop, so changes to the copy leave this one as it is.
		return new GradientStop(color, position, alpha);
	}

	@Override
	public String toString() {
		return "color=0x" + Integer.toHexString(color) + ", position=" + position + ", alpha=" + alpha;
	}
}
