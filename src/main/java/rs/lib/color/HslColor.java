/*
 * Mutable holder for hue, saturation and lightness as floats. The constructor clamps each value to
 * 0..1, but the setters store their input unchanged, so ColorConverter's computed values pass
 * through as they are. toString prints each field to three decimals.
 */
package rs.lib.color;

import rs.lib.util.FloatFormatter;

public class HslColor {

	private float hue = 0;
	private float saturation = 0;
	private float lightness = 0;

	/**
	 * Default constructor, initializes color to black
	 *
	 */
	public HslColor() {
		this(0, 0, 0);
	}

	public HslColor(float hue, float saturation, float lightness) {
		// For example, HslColor(1.2f, -0.1f, 0.5f) stores 1, 0 and 0.5.
		this.hue = Math.max(0, Math.min(1, hue));
		this.saturation = Math.max(0, Math.min(1, saturation));
		this.lightness = Math.max(0, Math.min(1, lightness));
	}

	/**
	 * Set hue value
	 *
	 */
	public void setHue(float hue) {
		this.hue = hue;
	}

	/**
	 * Get hue value
	 *
	 */
	public float getHue() {
		return hue;
	}

	/**
	 * Set saturation value
	 *
	 */
	public void setSaturation(float saturation) {
		this.saturation = saturation;
	}

	/**
	 * Get saturation value
	 *
	 */
	public float getSaturation() {
		return saturation;
	}

	/**
	 * Set lightness
	 *
	 */
	public void setLightness(float lightness) {
		this.lightness = lightness;
	}

	/**
	 * Get lightness
	 *
	 */
	public float getLightness() {
		return lightness;
	}

	@Override
	public String toString() {
		return "h=" + FloatFormatter.format(getHue(), 3) + ", s=" + FloatFormatter.format(getSaturation(), 3) + ", l=" + FloatFormatter.format(getLightness(), 3);
	}
}
