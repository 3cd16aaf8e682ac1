/*
 * Wraps one anti-aliased Paint with the default typeface. Each call to measure sets the current
 * textSize on it, so textSize may change between calls, and returns the width in pixels, or 0 for
 * null or empty text.
 */
package yo.widget.clock.layout;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Measures how wide a line of widget text is drawn, in pixels, at textSize pixels.
 */
public class DateTextMeasurer {
	public int textSize;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DateTextMeasurer(Context context) {
		paint.setTypeface(Typeface.DEFAULT);
	}

	public float measure(String text) {
		if (text == null || text.isEmpty()) return 0;
		paint.setTextSize(textSize);
		return paint.measureText(text);
	}

	/**
	 * The width rounded up to whole pixels; null or empty text is 0.
	 */
	public int measureWidth(String text) {
		return (int) Math.ceil(measure(text));
	}
}
