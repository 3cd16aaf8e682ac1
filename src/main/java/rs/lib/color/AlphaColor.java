/*
 * Pairs an RGB colour with a separate alpha; gradient sampling writes its result into one of these
 * and reuses it through set.
 */
package rs.lib.color;

/**
 * An RGB colour (0xRRGGBB) and an alpha from 0 to 1.
 */
public class AlphaColor {
	public int color;
	public float alpha;

	public AlphaColor() {
		// Opaque black.
		this(0, 1);
	}

	public AlphaColor(int color, float alpha) {
		this.color = color;
		this.alpha = alpha;
	}

	public void set(int color, float alpha) {
		this.color = color;
		this.alpha = alpha;
	}

	@Override
	public String toString() {
		return "color=0x" + Integer.toHexString(color) + ", alpha=" + alpha;
	}
}
