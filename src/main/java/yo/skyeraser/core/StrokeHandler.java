/*
 * Shows a magnifier with a crosshair under the finger while the view is in the sky pixel or color
 * eraser state. startStroke builds the MagnifyGlassDrawable with the strength as rotation; a down
 * event in one of those states sets it up from the view's padding, inverted draw matrix, draw
 * cache and photo scale, moves follow the finger, and up hides it. draw paints it only while a
 * stroke is active.
 */
package yo.skyeraser.core;

import android.graphics.Canvas;
import android.view.MotionEvent;

import rs.lib.android.util.ViewMatrixUtil;
import yo.skyeraser.magnifier.MagnifyGlassDrawable;

public class StrokeHandler {
    private final DrawingView view;
    private final float density;
    private MagnifyGlassDrawable eraser;
    /**
     * Same object as eraser while a finger is down in a stroke state; null otherwise.
     */
    private MagnifyGlassDrawable stroke; // currently active
    private float size;
    private int strength;

    public StrokeHandler(DrawingView view) {
        this.view = view;
        density = view.getContext().getResources().getDisplayMetrics().density;
    }

    public void startStroke() {

        eraser = new MagnifyGlassDrawable();
        eraser.setRotation(strength);
    }

    public void releaseEraser() {
        if (eraser != null) {
            eraser.releaseBuffer();
            eraser = null;
        }
    }

    public void onTouch(MotionEvent e, float x, float y) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // startStroke must have run first, since createStroke configures the existing
                // eraser rather than building one.
                if (isStrokeTool()) {
                    stroke = createStroke();
                    // One density pixel divided by brush size, truncated: density 3 with size 2
                    // gives 1, with size 4 gives 0.
                    stroke.setCrosshairWidth((int) ((1 * density) / size));
                    stroke.setTouchPosition(x, y);

                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (stroke != null) {
                    stroke.setTouchPosition(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                cancelStroke();
                break;
        }
    }

    private boolean isStrokeTool() {
        switch (view.getState()) {
            case SELECT_SKY_PIXEL:
            case COLOR_ERASER:
                return true;
        }
        return false;
    }

    private MagnifyGlassDrawable createStroke() {
        MagnifyGlassDrawable stroke = null;

        switch (view.getState()) {
            case SELECT_SKY_PIXEL:
            case COLOR_ERASER:
                stroke = eraser;
                stroke.setShowCrosshair(true);
                stroke.setOffset(view.getPaddingX(), view.getPaddingY());
                stroke.setAlignRight(ViewMatrixUtil.isRtl(view));
                stroke.setCanvasMatrix(view.getInvertedDrawMatrix());
                stroke.setSourceBitmap(view.getDrawCache());
                // Magnification is 3 plus the photo scale, e.g. 4 at a photo scale of 1.
                stroke.setScale(3.0F + view.getPhotoScale());
                break;
        }
        return stroke;
    }

    public void cancelStroke() {
        // Only hides the magnifier; the eraser and its buffer stay until releaseEraser.
        stroke = null;
    }


    public void setBrushSize(float size) {
        this.size = size;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    public void draw(Canvas c) {
        if (stroke != null) {
            stroke.draw(c);
        }
    }
}
