/*
 * Rasterizes single code points of one font style into small ARGB bitmaps, caches them by code
 * point, and places each bitmap in the shared font atlas through the owning FontManager, which
 * gives back the atlas position for a texture region. A glyph keeps its bitmap when its region is
 * dropped, so after resetGlyphTextures the next getGlyph uploads it again. The canvas, fill paint
 * and text paint are handed to the StringGlyphCache, which is built only when LocaleManager.isRtl
 * is true, so both caches draw through the same canvas state.
 */
package rs.lib.render.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Pair;
import android.util.SparseArray;

import rs.lib.display.Rectangle;
import rs.lib.core.display.font.FontStyle;
import rs.lib.core.display.font.FontManagerBase;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.TextureRegion;

public class CharGlyphCache {
	
	/**
	 * Static, so it counts bitmaps created minus bitmaps recycled across every font style.
	 */
	private static int liveBitmapCount = 0;

    private final FontManagerBase fontManager;
	private final Paint fillPaint = new Paint();
	
	private final Canvas canvas = new Canvas();
	private final Rect bounds = new Rect();
	
	private final int ascent;
	private final int descent;
    private final TextPaint textPaint = new TextPaint();
    
    /**
     * Holds one code point as UTF-16; two slots fit a surrogate pair written by Character.toChars.
     */
    private final char[] charBuffer = new char[2];
    /**
     * Receives per-char widths, of which only the first entry is read as the advance.
     */
    private final float[] widthBuffer = new float[2];
    @SuppressWarnings("unused")
	private final float[] advanceBuffer = new float[1024];
    
    /**
     * Keyed by code point; entries are added here and never removed.
     */
    private final SparseArray<GlyphBitmap> glyphs = new SparseArray<GlyphBitmap>();
	private StringGlyphCache stringCache = null;

    
	protected CharGlyphCache (FontManagerBase fontManager, FontStyle fd) {
		this.fontManager = fontManager;
		
		Typeface typeface = Typeface.create(fd.getTypefaceName(), Typeface.NORMAL);
		
		fillPaint.setColor(Color.TRANSPARENT);
		fillPaint.setStyle(Paint.Style.FILL);
		
		textPaint.setTypeface(typeface);
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(fd.getTextSize());
		
		Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
		ascent = fontMetrics.ascent;
		descent = fontMetrics.descent;
		
		if (LocaleManager.isRtl == true) {
			stringCache = new StringGlyphCache(this);
		}
	}
	
	/**
	 * Works in two stages: the bitmap is made and cached once, and the atlas region is made
	 * whenever it is missing, on first use or after a reset.
	 */
	public GlyphBitmap getGlyph(int unicodePoint) {
		GlyphBitmap glyph = glyphs.get(unicodePoint);
		if (glyph == null) {
			glyph = createGlyph(unicodePoint);
			if (glyph == null) return null;
		
			glyphs.put(unicodePoint, glyph);
		}
		
		if (glyph.texture == null) {
			glyph.texture = createGlyphTexture(glyph);
		}
		
		return glyph;
	}
	
	/**
	 * Ascent is negative above the baseline, so ascent -18 with descent 5 gives a height of 25.
	 */
	public int getLineHeight() {
		return descent - ascent;
	}

	/**
	 * Called from FontManager on atlas reload; bitmaps are kept so the glyphs can be placed again.
	 */
	protected void resetGlyphTextures() {
		int n = glyphs.size();
		for (int i = 0; i < n; i++) {
			GlyphBitmap glyphBitmap = glyphs.valueAt(i);
			glyphBitmap.texture = null;
		}
	}

	/**
	 * Decrements the live counter once per recycled bitmap; called from FontManager.dispose.
	 */
	protected void releaseGlyphs () {
		int n = glyphs.size();
		for (int i = 0; i < n; i++) {
			GlyphBitmap glyph = glyphs.valueAt(i);
			
			Bitmap b = glyph.bitmap; 
			b.recycle();
			liveBitmapCount--;
			glyph.bitmap = null;
			glyph.texture = null;
		}
	}
	
	/**
	 * The region is the atlas position from placeBitmap plus the bitmap's own size.
	 */
	protected TextureRegion createGlyphTexture(GlyphBitmap glyph) {
		Bitmap bitmap = glyph.bitmap;
		Pair<Integer, Integer> p = ((FontManager)fontManager).placeBitmap(bitmap);
		Rectangle r = new Rectangle(p.first, p.second, bitmap.getWidth(), bitmap.getHeight());
		return new TextureRegion(((FontManager)fontManager).getTextureManager(), r);
	}
	
	private GlyphBitmap createGlyph(int unicodePoint) {
		int advance = 0;
		
		// set unicode point to one char array
		int charCount = Character.toChars(unicodePoint, charBuffer, 0);
		
		textPaint.getTextWidths(charBuffer, 0, charCount, widthBuffer);
		// The width is truncated, so 7.8 becomes 7; a zero advance is raised to 1 so that blank
		// glyphs still get a bitmap with a nonzero size.
		advance = (int)widthBuffer[0];
		
		if (advance == 0) {
			advance = 1;
		}
		
		// get bounds of first char
		textPaint.getTextBounds(charBuffer, 0, charCount, bounds);

		// Bounds are relative to the baseline origin, so top is negative for ink above the
		// baseline.
		int offsetX = bounds.left;
		int offsetY = bounds.top;
		int bitmapW = bounds.width();
		int bitmapH = bounds.height();
		
		GlyphBitmap glyph = new GlyphBitmap();
		glyph.advance = advance;
		
		// Whitespace and glyphs with no ink get a transparent square of advance by advance pixels
		// and keep zero offsets.
		boolean isWhiteSpace = Character.isWhitespace(unicodePoint) 
			|| bitmapW == 0 
			|| bitmapH == 0;
		if (isWhiteSpace) {
			// white space always create transparent bitmap
			bitmapW = advance;
			bitmapH = advance;  
		} else {
			glyph.offsetX = offsetX;
			// Makes the offset relative to the line top: bounds.top -14 with ascent -18 gives 4.
			glyph.offsetY = offsetY - ascent;
		}
		
		if (bitmapW <= 0 || bitmapH <= 0) {  
			throw new RuntimeException("bitmapW=" + bitmapW + ", bitmapH=" + bitmapW + ", myText=" + String.valueOf(charBuffer) + " bitmap width and hight must be > 0");
		}
		
		glyph.bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
		
		liveBitmapCount++;
		
		// fill background
		canvas.setBitmap(glyph.bitmap);
		canvas.drawRect(0, 0, bitmapW, bitmapH, fillPaint);
		
		// draw glyph if it is visible
		if (isWhiteSpace == false) {
			// Drawing at minus left and minus top moves the ink box to the bitmap origin; with
			// left 1 and top -14 the baseline lands at y 14.
			canvas.drawText(charBuffer, 0, charCount, -offsetX, -offsetY, textPaint);
		}
		
		return glyph;
	}

	public TextPaint getTextPaint() {
		return textPaint;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public int getAscent() {
		return ascent;
	}

	public StringGlyphCache getStringCache() {
		return stringCache;
	}
}
