/*
 * Describes a font by typeface name and size, and builds its measuring paint once, on first use.
 * equals and hashCode use only the name and the size, so two styles made separately count as the
 * same key.
 */
package rs.lib.core.display.font;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * A font: typeface family name ("sans-serif", "sans-serif-light"...) and text size in pixels.
 * Equal styles share one glyph cache.
 */
public class FontStyle {
	private final String myTypefaceName;
	private final float myTextSize;
	private TextPaint myPaint;

	public FontStyle(String typefaceName, float textSize) {
		myTypefaceName = typefaceName;
		myTextSize = textSize;
	}

	public String getTypefaceName() {
		return myTypefaceName;
	}

	public float getTextSize() {
		return myTextSize;
	}

	/**
	 * A paint of this font, for measuring text.
	 */
	public synchronized TextPaint getPaint() {
		// Built lazily under the lock, so concurrent first calls create only one paint.
		if (myPaint == null) {
			TextPaint p = new TextPaint();
			p.setTypeface(Typeface.create(myTypefaceName, Typeface.NORMAL));
			p.setTextSize(myTextSize);
			p.setAntiAlias(true);
			myPaint = p;
		}
		return myPaint;
	}

	/**
	 * Height of a line of text: descent minus ascent, at least the text size.
	 */
	public int getLineHeight() {
		Paint.FontMetricsInt fm = getPaint().getFontMetricsInt();
		int h = fm.descent - fm.ascent;
		// Example: ascent -15 and descent 4 give 19, above a size of 16; a size of 20.5 would
		// raise it to 21.
		return Math.max(h, (int) Math.ceil(myTextSize));
	}

	public float measureText(String text) {
		return getPaint().measureText(text);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof FontStyle)) return false;
		FontStyle s = (FontStyle) o;
		// The cached paint is left out, so a style compares the same before and after its paint is
		// built.
		return s.myTextSize == myTextSize && (myTypefaceName == null ? s.myTypefaceName == null : myTypefaceName.equals(s.myTypefaceName));
	}

	@Override
	public int hashCode() {
		return (myTypefaceName == null ? 0 : myTypefaceName.hashCode()) * 31 + Float.floatToIntBits(myTextSize);
	}

	@Override
	public String toString() {
		return "FontStyle " + myTypefaceName + " " + myTextSize;
	}
}
