package rs.lib.color;

import rs.lib.AppLog;
import rs.lib.util.HexFormatter;

public class ColorUtils {

	/**
	 * Linear interpolation. It receives two colors, gets their components and
	 * interpolates them at given position, then creates color with these values
	 *
	 * @param color1 first color to interpolate between
	 * @param color2 second color to interpolate between
	 * @param p   gradient position
	 * @return interpolated color
	 */
	public static int lerp(int color1, int color2, float p) {
		// Position is clamped to 0..1, so out-of-range input returns one of the ends.
		if(p < 0) p = 0;
		if(p > 1) p = 1;
		int ra = (color1 >> 16) & 255;
		int ga = (color1 >> 8) & 255;
		int ba = (color1) & 255;
		int rb = (color2 >> 16) & 255;
		int gb = (color2 >> 8) & 255;
		int bb = (color2) & 255;
		// Truncated, not rounded, and alpha is dropped from the result.
		int r = (int) ((p * (rb - ra)) + ra);
		int g = (int) ((p * (gb - ga)) + ga);
		int b = (int) ((p * (bb - ba)) + ba);
		return b + (g << 8) + (r << 16);
	}

	/**
	 * Blends colorDst over colorSrc with given alpha
	 * @param colorSrc color underneath
	 * @param alphaCover weight of colorDst, expected in range 0..1
	 * @param colorDst color laid over colorSrc
	 * @return composite color
	 */
	public static int blendWithAlpha(int colorSrc, float alphaCover, int colorDst) {
		// Out-of-range alpha is logged and clamped, not rejected.
		if(alphaCover < 0) {
			AppLog.logSevere("ColorUtil.applyAlphaCover() alpha out of range, alpha=" + alphaCover);
			alphaCover = 0;
		}
		if(alphaCover > 1) {
			AppLog.logSevere("ColorUtil.applyAlphaCover() alpha out of range, alpha=" + alphaCover);
			alphaCover = 1;
		}

		int r = (int) (alphaCover * ((colorDst >> 16) & 255) + (1 - alphaCover) * ((colorSrc >> 16) & 255));
		int g = (int) (alphaCover * ((colorDst >> 8) & 255) + (1 - alphaCover) * ((colorSrc >> 8) & 255));
		int b = (int) (alphaCover * ((colorDst) & 255) + (1 - alphaCover) * ((colorSrc) & 255));

		return b + (g << 8) + (r << 16);
	}

	public static int multiply(int color1, int color2) {
		// Channels are multiplied as 0..1 fractions: 128*128/255 gives 64.
		return ((((color1 >> 16) & 255)  * ((color2 >> 16) & 255) / 255) << 16)
				+ ((((color1 >> 8) & 255)  * ((color2 >> 8) & 255) / 255) << 8)
				+ (((color1)  & 255)  * ((color2) & 255) / 255);
	}

	public static int alphaComposite(int color1, int color2) {
		// Alpha comes from the top byte of color2 only; color1's alpha is ignored and the result
		// has none.
		int alpha = (color2 >> 24) & 255;
		return ((((((color1 >> 16) & 255) * (255 - alpha) + ((color2 >> 16) & 255) * alpha))/255) << 16)
			+((((((color1 >> 8) & 255) * (255 - alpha) + alpha * ((color2 >> 8) & 255)))/255) << 8)
			+(((((color1) & 255) * (255 - alpha) + alpha * ((color2) & 255)))/255);
	}

	/**
	 * Multiplies each color component by given value
	 */
	public static int scale(int color, float value) {
		// Each channel is capped at 255, so values above 1 saturate rather than overflow into the
		// next channel.
		return (Math.min(255, Math.round(((color >> 16) & 0xFF) * value)) << 16)
			+ (Math.min(255, Math.round(((color >> 8) & 0xFF) * value)) << 8)
			+ (Math.min(255, Math.round((color & 0xFF) * value)));
	}

	/**
	 * Changes brightness of each color component
	 *
	 * @param clr - rgb color to change brightness
	 * @param br  - brightness factor, -1 <= br <= 0 to decrease brightness and br > 0 to increase brightness
	 * @return new color
	 */
	public static int adjustBrightness(int clr, float br) {
		int r = (clr >> 16) & 255;
		int g = (clr >> 8) & 255;
		int b = clr & 255;
		int res_r;
		int res_g;
		int res_b;
		if (br <= 0) {
			//decrease brightness
			float factor = 1 + br;
			if(br < -1) AppLog.logSevere("applyBrightness(), unexpected br value, br < -1, br=" + br);
			res_r = Math.min(255, Math.round(((int) r) * factor));
			res_g = Math.min(255, Math.round(((int) g) * factor));
			res_b = Math.min(255, Math.round(((int) b) * factor));
		} else {
			//increase brightness
			res_r = (int) Math.min(255, (r + br * 255));
			res_g = (int) Math.min(255, (g + br * 255));
			res_b = (int) Math.min(255, (b + br * 255));
		}
		return (res_r << 16) + (res_g << 8) + res_b;
	}

	public static float luminance(int color) {
		// Weighted sum divided by 255, giving 0..1; white returns 1.
		return ((((color >> 16) & 255) * 0.299f
			+ ((color >> 8) & 255) * 0.587f
			+ (color & 255) * 0.114f) / 255f);
	}

	public static int withAlpha(int color, float alpha) {
		// Assumes color has no alpha bits already, since the alpha is added, not OR-ed.
		return (((int) (255 * alpha)) << 24) + color;
	}

	public static int randomChoice(int[] colors) {
		return colors[(int) (Math.random() * colors.length)];
	}

	public static String toHexString(int color) {
		// -1 maps to null, so opaque white 0xFFFFFFFF cannot be formatted.
		return color == -1 ? null : "#" + HexFormatter.INSTANCE.toHexPadded(color, 6);
	}
}
