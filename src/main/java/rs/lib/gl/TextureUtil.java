package rs.lib.gl;

import android.graphics.Bitmap;

import rs.lib.bitmap.ByteBufferPixelBuffer;
import rs.lib.bitmap.IntPixelBuffer;

/**
 * Turns bitmaps into pixel buffers ready for GL upload: RGBA bytes with premultiplied alpha, or
 * one alpha byte, or RGB bytes per pixel.
 */
public final class TextureUtil {
	public static final int FORMAT_RGBA = 0;
	public static final int FORMAT_ALPHA = 1;
	public static final int FORMAT_RGB = 2;

	private TextureUtil() {
	}

	public static IntPixelBuffer createPixelBuffer(Bitmap bitmap, String name) {
		return createPixelBuffer(bitmap, name, -1, false);
	}

	/**
	 * Pixels of the given colour (0xRRGGBB, any alpha) become fully transparent.
	 */
	public static IntPixelBuffer createPixelBuffer(Bitmap bitmap, String name, int transparentPixelColor) {
		return createPixelBuffer(bitmap, name, transparentPixelColor, true);
	}

	private static IntPixelBuffer createPixelBuffer(Bitmap bitmap, String name, int transparentColor, boolean useTransparent) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			if (useTransparent && (c & 0xffffff) == (transparentColor & 0xffffff)) {
				pixels[i] = 0;
				continue;
			}
			pixels[i] = toRgbaPremultiplied(c);
		}
		// array-backed: PhotoTextureLoadTask writes into the pixels through the buffer's array()
		return IntPixelBuffer.wrap(pixels, w, h, name);
	}

	/**
	 * ARGB colour to an int whose bytes in little-endian memory order are R, G, B, A, with the
	 * colour channels multiplied by alpha.
	 */
	static int toRgbaPremultiplied(int argb) {
		int a = argb >>> 24;
		int r = (argb >> 16) & 0xff;
		int g = (argb >> 8) & 0xff;
		int b = argb & 0xff;
		if (a != 255) {
			r = r * a / 255;
			g = g * a / 255;
			b = b * a / 255;
		}
		return (a << 24) | (b << 16) | (g << 8) | r;
	}

	/**
	 * A byte buffer of the pixels: one byte a pixel, the alpha (FORMAT_ALPHA), three: red,
	 * green, blue (FORMAT_RGB), or four: premultiplied red, green, blue, alpha (FORMAT_RGBA).
	 */
	public static ByteBufferPixelBuffer createPixelBuffer(Bitmap bitmap, int format, String name) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int bpp = format == FORMAT_ALPHA ? 1 : format == FORMAT_RGB ? 3 : 4;
		byte[] bytes = new byte[w * h * bpp];
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			if (format == FORMAT_ALPHA) {
				bytes[i] = (byte) (c >>> 24);
			} else if (format == FORMAT_RGB) {
				bytes[i * 3] = (byte) (c >> 16);
				bytes[i * 3 + 1] = (byte) (c >> 8);
				bytes[i * 3 + 2] = (byte) c;
			} else {
				int p = toRgbaPremultiplied(c);
				bytes[i * 4] = (byte) p;
				bytes[i * 4 + 1] = (byte) (p >> 8);
				bytes[i * 4 + 2] = (byte) (p >> 16);
				bytes[i * 4 + 3] = (byte) (p >>> 24);
			}
		}
		return ByteBufferPixelBuffer.create(bytes, w, h, name);
	}
}
