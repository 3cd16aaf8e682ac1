/*
 * Draws a two-tone checkerboard: the whole canvas is painted with the darker translucent black,
 * then lighter squares go on alternate cells so the pattern alternates along both axes.
 */
package yo.radar.common;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CheckerboardDrawable extends Drawable {

    private int darkColor = 0x70000000;
    private int lightColor = 0x30000000;

    private Paint darkPaint = new Paint();
    private Paint lightPaint = new Paint();

    private int cellSize;

    public CheckerboardDrawable(int cellSize) {
        this.cellSize = cellSize;
        darkPaint.setColor(darkColor);
        lightPaint.setColor(lightColor);
    }

    @Override
    public void draw(Canvas canvas) {
        // Fill with dark color
        canvas.drawPaint(darkPaint);

        // draw light bars
        Rect r = getBounds();
        boolean odd = true;
        // Columns step by one cell and rows by two, and the offset b flips per column; with
        // cellSize 10 and bounds 0..40, column x=0 gets light squares at y 0..10 and 20..30,
        // column x=10 at y 10..20 and 30..40. cellSize must be positive or the loops never
        // advance.
        int cs2 = cellSize * 2;
        for (int x = r.left; x < r.right; x += cellSize) {
            int b = odd ? 0 : cellSize;
            for (int y = r.top; y < r.bottom; y += cs2) {
                canvas.drawRect(x, y + b, x + cellSize, y + b + cellSize, lightPaint);
            }
            odd = !odd;
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }
}
