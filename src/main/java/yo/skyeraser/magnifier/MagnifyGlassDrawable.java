/*
 * Draws a circular magnifier. A square buffer is cleared and filled with an opaque circle, then
 * the source bitmap around the touch point is drawn into it with SRC_IN so only the circle keeps
 * pixels, and the circle is outlined. draw then copies the buffer onto the host canvas at a top
 * corner, under the canvas matrix, optionally with a crosshair. Setters only store state that the
 * next draw reads; after releaseBuffer, draw renders nothing.
 */
package yo.skyeraser.magnifier;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import rs.lib.DisplayConfig;

import yo.skyeraser.util.AppLog;

public class MagnifyGlassDrawable extends Drawable {
    private final int size;

    private final float radius;

    private Bitmap sourceBitmap;

    private final Paint circlePaint;

    private final Paint crosshairPaint;

    private final Paint basePaint = new Paint();

    private float touchX;

    private float touchY;

    private Matrix canvasMatrix;

    private boolean showCrosshair;

    private float offsetX;

    private float offsetY;

    private boolean alignRight;

    private int rotation;

    private float scale;

    private Bitmap buffer;

    private final Canvas bufferCanvas;

    private int margin;

    private final Paint maskPaint;

    public MagnifyGlassDrawable() {
        // The magnifier side is a fifth of the display's largest dimension. For example, 1920
        // gives a size of 384 and a radius of 192.
        size = DisplayConfig.getMaxDimension() / 5;
        radius = size/2;

        basePaint.setAntiAlias(true);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(1);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.FILL);

        crosshairPaint = new Paint();
        crosshairPaint.setAntiAlias(false);
        crosshairPaint.setColor(Color.BLACK);
        crosshairPaint.setStyle(Paint.Style.STROKE);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setDither(true);
        // SRC_IN keeps source pixels only where the buffer already has alpha, which clips the
        // magnified image to the white circle.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        buffer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);
    }

    /**
     * Frees the buffer; nothing is drawn afterwards.
     */
    public void releaseBuffer() {
        if (buffer != null) {
            buffer.recycle();
            buffer = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap gl = sourceBitmap;
        Bitmap bm = renderMagnifier(gl);
        if (bm != null) {
            int x = margin;
            int y = margin;
            // Right alignment places the buffer's right edge one margin in from the canvas's right
            // edge.
            if (alignRight) {
                x = canvas.getWidth() - margin - bm.getWidth();
            }
            drawAt(canvas, x, y, bm);
        }
    }

    private void drawAt(Canvas canvas, float x, float y, Bitmap bm) {
        canvas.save();
        canvas.concat(canvasMatrix);
        canvas.drawBitmap(bm, x, y, null);
        if (showCrosshair) {
            float cx = x + bm.getWidth()/2.0f;
            float cy = y + bm.getHeight()/2.0f;
            // The crosshair arms reach size/10 on each side of the centre, for example 38.4 px
            // when size is 384.
            float r = (float) size / 10;
            canvas.drawLine(cx, cy - r, cx, cy + r, crosshairPaint);
            canvas.drawLine(cx - r, cy, cx + r, cy, crosshairPaint);
        }
        canvas.restore();
    }

    private Bitmap renderMagnifier(Bitmap gl) {
        if (buffer == null) {
            return null;
        }
        // Clearing to transparent means SRC_IN only keeps pixels inside the circle drawn next, not
        // leftovers from the previous frame.
        buffer.eraseColor(0);
        bufferCanvas.drawCircle(radius, radius, radius, circlePaint);
        Matrix m = new Matrix();
        // Rotates, then scales, about the buffer centre. scale starts at 0 until setScale is
        // called, and a zero scale collapses the image to the centre point.
        m.setRotate(rotation, radius, radius);
        m.postScale(scale, scale, radius, radius);
        // Subtracting the offset converts the touch point to source bitmap coordinates, and
        // drawing at -(x - radius) puts that point at the buffer centre. For example, touch 500
        // with offset 100 gives x = 400; with radius 192 the bitmap is drawn at -208, so source
        // pixel 400 lands at 192.
        float x = touchX - offsetX;
        float y = touchY - offsetY;
        bufferCanvas.save();
        bufferCanvas.concat(m);
        bufferCanvas.drawBitmap(gl, -(x - radius), -(y - radius), maskPaint);
        bufferCanvas.restore();
        // The outline uses crosshairPaint's stroke, so setCrosshairWidth also sets the ring's
        // thickness.
        bufferCanvas.drawCircle(radius, radius, radius, crosshairPaint);
        return buffer;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    public void setSourceBitmap(Bitmap gl) {
        sourceBitmap = gl;
    }

    public void setTouchPosition(float x, float y) {
        touchX = x;
        touchY = y;
    }

    public void setCrosshairWidth(int crosshairWidth) {
        crosshairPaint.setStrokeWidth(crosshairWidth);
    }

    public void setCanvasMatrix(Matrix m) {
        canvasMatrix = m;
    }

    public void setShowCrosshair(boolean v) {
        showCrosshair = v;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void setAlignRight(boolean v) {
        alignRight = v;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setScale(float scale) {
        AppLog.log("MagnifyGlassDrawable", "setScale: scale=%f", scale);
        this.scale = scale;
    }
}
