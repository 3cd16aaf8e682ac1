/*
 * Converts between packed 0xRRGGBB ints and HslColor, with every field in 0..1. Lightness is
 * stored as the largest channel divided by 255, and saturation as (max - min) / max. hslToRgb
 * rebuilds the channels from those same two values.
 */
package rs.lib.color;

public class ColorConverter {

	/**
	 * Converts int color to HSL struct
	 */
	public static HslColor rgbToHsl(int color, HslColor h) {
		int r = (color >> 16) & 255;
		int g = (color >> 8) & 255;
		int b = (color) & 255;
		// The caller's HslColor is filled in and returned when given, so one instance can be
		// reused.
		if (h == null) h = new HslColor();
		int min;
		int max;
		int delta;
		if (r > g) {
			min = g;
			max = r;
		} else {
			min = r;
			max = g;
		}
		if (b > max) {
			max = b;
		} else if (b < min) {
			min = b;
		}

		delta = max - min;
		h.setLightness(max / 255f);
		if (max == 0) {
			h.setSaturation(0);
		} else {
			h.setSaturation((float) delta / max);
		}
		float _h;
		if (delta == 0) {
			_h = 0;
		} else {
			// Degrees per unit of channel difference. For 0xFF8000: max=255, min=0, so _h=60/255,
			// and hue=(60/255*128)/360≈0.084.
			_h = 60f / delta;
		}

		if (max == r) {
			// When g < b the raw angle is negative, so 360 is added to wrap it into 0..1.
			if (g < b) {
				h.setHue((360 + _h * (g - b)) / 360);
			} else {
				h.setHue(_h * (g - b) / 360);
			}

		} else if (max == g) {
			h.setHue((120 + _h * (b - r)) / 360);

		} else if (max == b) {
			h.setHue((240 + _h * (r - g)) / 360);
		} else {
			h.setHue(0);
		}
		return h;
	}

	/**
	 * Converts HSL struct to RGB color int
	 */
	public static int hslToRgb(HslColor h) {
		float _h = h.getHue();
		double s = h.getSaturation();
		float l = h.getLightness();

		if (l > 1)
			l = 1;

		double rgb_t = l / (double) 1;
		// These reverse rgbToHsl: max = 255*l and min = max*(1-s).
		float max = Math.round(255 * l);
		float min = Math.round((1 - s) * rgb_t * 255);

		// step*1530 (6*255) sweeps max-min across each sixth. For hue 1/12, s=1, l=1: step 1,
		// g=round(127.5)=128.
		float step = (max - min) / 255;
		int r = 0;
		int g = 0;
		int b = 0;
		// each sixth of the hue circle ramps one component between min and max
		if (_h >= 0 && _h <= 0.16666667f) {

			r = (int) max;
			g = Math.round((_h - 0) * step * 1530 + min);
			b = (int) min;

		} else if (_h <= 0.33333334f) {

			r = Math.round(max - (_h - 0.16666667f) * step * 1530);
			g = (int) max;
			b = (int) min;

		} else if (_h <= 0.5) {

			r = (int) min;
			g = (int) max;
			b = Math.round((_h - 0.33333334f) * step * 1530 + min);

		} else if (_h <= 0.6666667f) {

			r = (int) min;
			g = Math.round(max - (_h - 0.5f) * step * 1530);
			b = (int) max;
		} else if (_h <= 0.8333333f) {

			r = Math.round((_h - 0.6666667f) * step * 1530 + min);
			g = (int) min;
			b = (int) max;
		} else if (_h <= 1.0) {

			r = (int) max;
			g = (int) min;
			b = Math.round(max - (_h - 0.8333333f) * step * 1530);
		}
		// Packed with no alpha, so the top byte is zero.
		return b + (g << 8) + (r << 16);
	}
}
