/*
 * Renders whole strings, keyed by exact text, as single bitmaps using its char cache's paint and
 * canvas, and places them in the same atlas through that cache. Unlike the per-char path, the
 * advance is the ink bounds width, and text with no ink, such as a single space, throws instead of
 * producing a blank bitmap.
 */
package rs.lib.render.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import java.util.HashMap;

public class StringGlyphCache {
	
	private final HashMap<String, GlyphBitmap> glyphs = new HashMap<String, GlyphBitmap>();
	private CharGlyphCache font;
	private final TextPaint textPaint;
	private final Canvas canvas;
	private final Paint fillPaint;
	private final Rect bounds = new Rect();

	
	public StringGlyphCache(CharGlyphCache font) {
		this.font = font;
		this.textPaint = font.getTextPaint();
		this.canvas = font.getCanvas();
		this.fillPaint = font.getFillPaint();
	}
	
	/**
	 * The region is rebuilt when it is missing, as it is after the char cache resets its textures.
	 */
	public GlyphBitmap getGlyph(String text) {
		
		GlyphBitmap glyph = glyphs.get(text);
		if (glyph == null) {
			glyph = createGlyph(text);
			if (glyph == null) return null;
		
			glyphs.put(text, glyph);
		}
		
		if (glyph.texture == null) {
			glyph.texture = font.createGlyphTexture(glyph);
		}
		
		return glyph;
	}
	

	
	private GlyphBitmap createGlyph(String text) {
		int len = text.length();
		
		textPaint.getTextBounds(text, 0, len, bounds);
		
		// Uses the ink width rather than the measured advance, so side bearings are not included.
		int advance = bounds.width();

		int offsetX = bounds.left;
		int offsetY = bounds.top;
		int bitmapW = bounds.width();
		int bitmapH = bounds.height();

		GlyphBitmap glyph = new GlyphBitmap();
		glyph.advance = advance;
		glyph.offsetX = offsetX;
		// Offset relative to the line top, as computed for single glyphs.
		glyph.offsetY = offsetY - font.getAscent();

		
		if (bitmapW <= 0 || bitmapH <= 0) {  
			throw new RuntimeException("bitmapW=" + bitmapW + ", bitmapH=" + bitmapW + ", myText=" + text + " bitmap width and hight must be > 0");
		}
		
		glyph.bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
		
		// fill background
		canvas.setBitmap(glyph.bitmap);
		canvas.drawRect(0, 0, bitmapW, bitmapH, fillPaint);
		
		// draw the text
		canvas.drawText(text, 0, len, -offsetX, -offsetY, textPaint);
		
		return glyph;
	}
}
