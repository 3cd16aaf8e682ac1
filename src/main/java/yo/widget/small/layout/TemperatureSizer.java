/*
 * Picks a font size for the mini widget's temperature so that the icon, the text and the padding
 * around them fit within maxWidth. Callers set text and maxWidth, call computeFontSize, then read
 * the result in dp from getFontSize.
 */
package yo.widget.small.layout;

import android.content.Context;

import rs.lib.Engine;
import rs.lib.android.util.ViewMatrixUtil;

import app.R;
import yo.widget.clock.layout.DateTextMeasurer;

public class TemperatureSizer {
    public String text;
    public int maxWidth;
    private Context context = Engine.getInstance().getContext();
    private int fontSize;
    private final DateTextMeasurer measurer = new DateTextMeasurer(context);

    public void computeFontSize() {
        int maxViewFontSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);
        // With no known width the maximum size is used.
        if (maxWidth <= 0) {
            fontSize = ViewMatrixUtil.pxToDp(context, maxViewFontSize);
            return;
        }
        int maxTemperatureWidth = 0;
        int halfContentPadding = context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
        maxTemperatureWidth  += halfContentPadding + context.getResources().getDimensionPixelSize(R.dimen.mini_widget_icon_size);

        measurer.textSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);
        int width = measurer.measureWidth(this.text);
        // The icon plus three half paddings plus the text width measured at the maximum font size.
        int fullWidth = maxTemperatureWidth + halfContentPadding + width + halfContentPadding;

        if(fullWidth > maxWidth) {
            // Example: maxWidth 200, fullWidth 230, half padding 8 and a 60 px font give 60 - (30
            // + 8) = 22, raised to the minimum if below it.
            int delta = Math.abs(maxWidth - fullWidth);
            int minViewFontSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_min_font_size);
            measurer.textSize = Math.max(measurer.textSize - (delta + halfContentPadding), minViewFontSize);
        }
        fontSize = ViewMatrixUtil.pxToDp(context, measurer.textSize);
    }

    public int getFontSize() {
        return fontSize;
    }
}
