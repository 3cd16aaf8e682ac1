/*
 * Shows the photo under a fixed frame, lets the user pan and pinch-zoom it, and reports where the
 * frame sits in stored-photo pixels. One matrix maps bitmap pixels to view pixels. place builds it
 * from a cover scale and a centre, and zoomBy and drags post changes onto it. clamp runs after
 * every change to pull the photo back over the frame and refresh the inverse used by
 * getPhotoPivot. A new bitmap, new orientation info or a new view size redoes the placement, and
 * touches are ignored until a bitmap is placed.
 */
package yo.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import rs.lib.display.Point2;
import yo.lib.gl.stage.landscape.LandscapeManifest;

/**
 * Pan and crop editor: the view is the frame of the landscape on the screen, and the photo is
 * moved and zoomed under it. The photo always covers the frame. Positions are reported in pixels
 * of the stored photo, which the shown bitmap is sampled down from by the real sample size.
 */
public class CropImageView extends View {

    public interface CropEventListener {
        void onCropStarted();

        void onCropFinished();
    }

    private static final int SKY_COLOR = 0xFF8EC5F0;
    /**
     * An upper zoom limit relative to minScale, not to the bitmap's own pixels.
     */
    private static final float MAX_ZOOM = 8f;

    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private CropEventListener listener;
    private LandscapeManifest.OrientationInfo orientationInfo;
    private boolean cropEnabled = true;
    private boolean skyColorBackground;
    private int orientation;
    private int photoRotation;
    /**
     * The factor between decoded bitmap pixels and stored pixels. Stored pivots are divided by it,
     * and reported values are multiplied by it.
     */
    private int realSampleSize = 1;
    private float scale = 1f;
    /**
     * The smallest scale at which the bitmap covers the view in both directions; recomputed by
     * place.
     */
    private float minScale = 1f;
    private float lastX;
    private float lastY;
    private boolean dragging;
    /**
     * False until place succeeds, which needs a bitmap and a non-zero view size. Touch handling
     * waits for it.
     */
    private boolean placed;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
    }

    public void setCropEventListener(CropEventListener listener) {
        this.listener = listener;
    }

    public void setCurrentOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setPhotoRotation(int rotation) {
        photoRotation = rotation;
    }

    public void setRealPhotoSampleSize(int sampleSize) {
        // Values below 1, such as 0 from an unset field, are raised to 1, so the pivot division
        // never divides by 0.
        realSampleSize = Math.max(1, sampleSize);
    }

    public void setSkyColorBackground(boolean on) {
        skyColorBackground = on;
        invalidate();
    }

    /**
     * Stored placement of the photo for the current screen orientation; null lets the photo be
     * centred again.
     */
    public void setLandscapeOrientationInfo(LandscapeManifest.OrientationInfo info) {
        orientationInfo = info;
        placed = false;
        place();
    }

    public void setPhotoBitmap(Bitmap bitmap, int orientation) {
        this.bitmap = bitmap;
        this.orientation = orientation;
        placed = false;
        place();
    }

    public boolean isSetupFinished() {
        return bitmap != null && placed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placed = false;
        place();
    }

    /**
     * Scales the photo to cover the frame and centres it, or on the stored pivot when there is
     * one.
     */
    private void place() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        // The cover scale is the larger of the two ratios. For example, a 1080x1920 view over a
        // 2000x1500 bitmap gives max(0.54, 1.28) = 1.28, so the height fits exactly and the width
        // overflows to 2560.
        minScale = Math.max((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        scale = minScale;
        float cx = bitmap.getWidth() / 2f;
        float cy = bitmap.getHeight() / 2f;
        if (orientationInfo != null && orientationInfo.getPivot() != null) {
            // The stored pivot is in stored-photo pixels; dividing by the sample size brings it to
            // bitmap pixels, e.g. x 2000 at sample size 4 becomes 500.
            cx = orientationInfo.getPivot().getX() / realSampleSize;
            cy = orientationInfo.getPivot().getY() / realSampleSize;
        }
        matrix.reset();
        matrix.postScale(scale, scale);
        // Puts the pivot at the view centre. clamp may then move it off centre when the pivot lies
        // too close to an edge.
        matrix.postTranslate(getWidth() / 2f - cx * scale, getHeight() / 2f - cy * scale);
        clamp();
        placed = true;
        invalidate();
    }

    private void zoomBy(float factor, float fx, float fy) {
        // The new scale stays between minScale and 8 × minScale, and only its ratio to the old
        // scale is applied, around the gesture focus. For example, scale 1.28 with factor 10 is
        // capped at 10.24, so f is 8.
        float target = Math.max(minScale, Math.min(minScale * MAX_ZOOM, scale * factor));
        float f = target / scale;
        scale = target;
        matrix.postScale(f, f, fx, fy);
        clamp();
        invalidate();
    }

    /**
     * Keeps the photo over the whole frame.
     */
    private void clamp() {
        RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(r);
        float dx = 0;
        float dy = 0;
        // Because scale is at least minScale, at most one edge per axis can fall inside the frame,
        // so shifting by that one gap is enough.
        if (r.left > 0) dx = -r.left;
        else if (r.right < getWidth()) dx = getWidth() - r.right;
        if (r.top > 0) dy = -r.top;
        else if (r.bottom < getHeight()) dy = getHeight() - r.bottom;
        matrix.postTranslate(dx, dy);
        // Every matrix change ends here, so the inverse stays in step for getPhotoPivot.
        matrix.invert(inverse);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before setup lets the touch go to other views.
        if (!cropEnabled || !isSetupFinished()) return false;
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = true;
                if (listener != null) listener.onCropStarted();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Drags pause during a pinch or with several fingers. lastX and lastY still follow
                // the first pointer, so the photo does not jump when dragging resumes.
                if (dragging && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    clamp();
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (listener != null) listener.onCropFinished();
                return true;
        }
        return true;
    }

    /**
     * The stored-photo point under the centre of the frame.
     */
    public PointF getPhotoPivot() {
        float[] p = {getWidth() / 2f, getHeight() / 2f};
        inverse.mapPoints(p);
        return new PointF(p[0] * realSampleSize, p[1] * realSampleSize);
    }

    /**
     * Size of the part of the stored photo that the frame shows.
     */
    public Point2 getUndisclosedSize() {
        // The view size divided by the on-screen scale gives the bitmap pixels shown, and
        // multiplying by the sample size gives stored pixels, e.g. 1080 / 1.28 × 4 ≈ 3375.
        return new Point2(getWidth() / scale * realSampleSize, getHeight() / scale * realSampleSize);
    }

    public float getPhotoScale() {
        return scale;
    }

    public int getPhotoRotation() {
        return photoRotation;
    }

    public int getCurrentOrientation() {
        return orientation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (skyColorBackground) canvas.drawColor(SKY_COLOR);
        if (bitmap == null || bitmap.isRecycled()) return;
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    public void release() {
        bitmap = null;
        placed = false;
    }
}
