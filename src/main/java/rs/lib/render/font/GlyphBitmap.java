/*
 * Holds one cached glyph: its bitmap, its atlas region, and its pixel offsets and advance.
 */
package rs.lib.render.font;

import android.graphics.Bitmap;

import rs.lib.texture.TextureRegion;

public class GlyphBitmap {

	public TextureRegion texture;
	public Bitmap bitmap;
	public int offsetX = 0;
	public int offsetY = 0;
	public int advance = 0;
}
