/*
 * Draws a bitmap fitted into the view by PhotoFitter and lets the user drag a horizon line over
 * it. photoMatrix maps bitmap pixels to view pixels and inverseMatrix maps them back. reconfigure
 * rebuilds both, plus photoRect (the bitmap's bounds in view space), whenever the photo or the
 * size changes. The horizon level is stored in bitmap y coordinates, and -1 means no horizon: then
 * the overlay is not drawn and touches are not handled. A drag turns the touch y into a bitmap y,
 * clamped below a top threshold, and setHorizonLevel tells the listener when it changes.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import app.R;
import yo.skyeraser.util.AppLog;
import yo.skyeraser.util.PhotoFitter;

public class PreviewPhotoView extends View {

    public PreviewPhotoView(Context context) {
        super(context);
        init();
    }

    public PreviewPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreviewPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        horizonFillPaint = new Paint();
        horizonFillPaint.setStyle(Paint.Style.FILL);
        horizonFillPaint.setColor(getContext().getResources().getColor(R.color.sky_eraser_horizon_fill));
        // MULTIPLY blends the fill colour into the photo below the horizon instead of covering it.
        horizonFillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        photoPaint = new Paint();
        photoPaint.setAntiAlias(true);
        horizonBubble = ResourcesCompat.getDrawable(getResources(), R.drawable.horizon_bubble, getContext().getTheme());

        // Adding half the bubble height keeps the bubble's top edge at the threshold. Example:
        // threshold 40, bubble 30 → maxHorizon 55; a bubble centred at 55 spans 40 to 70.
        maxHorizon = getContext().getResources().getDimensionPixelSize(R.dimen.preview_horizon_level_threshold)
                + horizonBubble.getIntrinsicHeight() / 2;
    }



    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        AppLog.debug("PreviewPhotoView", "onSizeChanged: w=%d, h=%d", w, h);

        // The listener gets the current level even when it has not changed, so it can reposition
        // after the matrices are rebuilt for the new size.
        reconfigure();
        if(null!=horizonLevelListener) {
            horizonLevelListener.onHorizonLevelChanged(horizonLevel);
        }

        if(null!=resizeListener) {
            resizeListener.onResize();
        }

        invalidate();
    }

    /**
     * Sets photo and triggers photo configuration
     */
    public void setPhoto(Bitmap bitmap) {
        // The bitmap must be non-null; it is read here before being stored.
        AppLog.debug("PreviewPhotoView", "setPhoto: w=%d, h=%d", bitmap.getWidth(), bitmap.getHeight());
        this.photo = bitmap;
        reconfigure();
        invalidate();
    }

    private void reconfigure() {
        AppLog.debug("PreviewPhotoView", "reconfigure");

        // Until a photo is set, the matrices and photoRect stay unset. levelToViewY returns 0 and
        // onDraw skips drawing.
        if (this.photo == null) {
            AppLog.debug("PreviewPhotoView", "reconfigure: photo NOT set yet");
            return;
        }

        Bitmap bitmap = this.photo;

        photoMatrix = new Matrix();
        // The target is the whole view. Before layout the size is 0×0, and onSizeChanged runs this
        // again with the real size.
        PhotoFitter.fit(bitmap.getWidth(), bitmap.getHeight(), new Rect(0, 0, getWidth(), getHeight()), photoMatrix);

        photoRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        photoMatrix.mapRect(photoRect);

        inverseMatrix = new Matrix();
        // The inverse lets onTouchEvent turn a view y back into a bitmap y.
        photoMatrix.invert(inverseMatrix);
    }

    public void setHorizonLevel(float level) {
        // Exact float comparison: the listener fires only on a real change, but the view is
        // redrawn every time.
        boolean horizonChanged = level != horizonLevel;
        horizonLevel = level;

        if (horizonChanged && horizonLevelListener != null) {
            horizonLevelListener.onHorizonLevelChanged(horizonLevel);
        }

        invalidate();
    }

    public float getThumbVerticalPosition() {
        return levelToViewY(horizonLevel);
    }

    public float levelToViewY(float level)
    {
        if (photo == null) {
            return 0;
        }

        float y;

        // Only the mapped y is used. Example: scale 0.5 with a y offset of 100 maps level 400 to
        // view y 300.
        pointBuffer[0] = photo.getWidth() / 2;
        pointBuffer[1] = level;
        photoMatrix.mapPoints(pointBuffer);
        y = pointBuffer[1];

        return y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clears the canvas to transparent before drawing.
        canvas.drawColor(0);
        if (photo != null) {
            canvas.save();
            // The bitmap is drawn in its own coordinates under photoMatrix. restore comes before
            // the overlay so the fill and bubble use view coordinates.
            canvas.concat(photoMatrix);

            canvas.drawBitmap(photo, 0, 0, photoPaint);
            canvas.restore();

            if (horizonLevel != -1) {
                int ty = (int) getThumbVerticalPosition();
                // draw sky
                canvas.drawRect(0, ty, getWidth(), getHeight(), horizonFillPaint);

                int horizonBubbleHeight = horizonBubble.getIntrinsicHeight();
                int horizonBubbleWidth = horizonBubble.getIntrinsicWidth();

                // The bubble is centred on the horizon both horizontally and vertically at its
                // intrinsic size, using integer halves.
                horizonBubble.setBounds((getWidth() - horizonBubbleWidth) / 2, ty - horizonBubbleHeight / 2, (getWidth() + horizonBubbleWidth) / 2, ty + horizonBubbleHeight / 2);
                horizonBubble.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no horizon, touches are not consumed and go on to other views.
        if (horizonLevel == -1) {
            return false;
        }

        if ((event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_DOWN)) {
            float y1 = event.getY();
            float maxHorizon = getMaxHorizonPosition();
            // touches above the threshold keep the horizon at the threshold
            boolean aboveLimit = maxHorizon != -1 && event.getY() <= maxHorizon;
            if (aboveLimit) {
                y1 = maxHorizon;
            } else {
                // Below the limit, y is clamped to 0..height.
                if (event.getY() < 0) {
                    y1 = 0;
                } else if (event.getY() >= getHeight()) {
                    y1 = getHeight();
                }
            }

            // The horizon never goes above the photo's visible top.
            if (y1 < photoRect.top) {
                y1 = photoRect.top;
            }

            pointBuffer[0] = getWidth() / 2f;
            pointBuffer[1] = y1;
            inverseMatrix.mapPoints(pointBuffer);

            float newHorizonLevel = pointBuffer[1];
            // Sticky flag: set once a touch moves the level and cleared only by
            // setHorizonLevelChanged.
            if (newHorizonLevel != horizonLevel && !horizonLevelChanged) {
                horizonLevelChanged = true;
            }
            setHorizonLevel(newHorizonLevel);
            invalidate();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            AppLog.debug("PreviewPhotoView", "onTouchEvent: myHorizonLevel=%f", horizonLevel);
            return true;
        }

        return false;
    }

    private float getMaxHorizonPosition() {
        return photoRect.top > maxHorizon ? photoRect.top : maxHorizon;
    }

    public void setHorizonLevelListener(HorizonLevelListener listener) {
        horizonLevelListener = listener;
    }

    public float getHorizonLevel() {
        return horizonLevel;
    }

    public void setHorizonLevelChanged(boolean value) {
        horizonLevelChanged = value;
    }

    public boolean isHorizonLevelChanged() {
        return horizonLevelChanged;
    }

    public void setColorFilter(LightingColorFilter colorFilter) {
        photoPaint.setColorFilter(colorFilter);
        invalidate();
    }

    public Matrix getPhotoMatrix() {
        return photoMatrix;
    }

    private Bitmap photo;
    private Paint photoPaint;
    private Matrix photoMatrix;
    private float horizonLevel = -1;
    private Paint horizonFillPaint;
    private float[] pointBuffer = new float[] { 0, 0 };
    private int maxHorizon;
    private boolean horizonLevelChanged;
    private float thumbOffset = 0;
    private Drawable horizonBubble;
    private Matrix inverseMatrix;
    private RectF photoRect;
    private HorizonLevelListener horizonLevelListener;

    public interface HorizonLevelListener {
        void onHorizonLevelChanged(float level);
    }

    public void setMaxHorizonThreshold(int maxThreshold) {
        int max = maxThreshold;
        // Same rule as init: the caller's threshold replaces the resource value, plus half the
        // bubble height.
        max += horizonBubble.getIntrinsicHeight() / 2;
        maxHorizon = max;
        invalidate();
    }

    public RectF getPhotoRect() {
        return photoRect;
    }

    public void setResizeListener(ResizeListener resizeListener) {
        this.resizeListener = resizeListener;
    }

    private ResizeListener resizeListener;

    public interface ResizeListener {
        void onResize();
    }

    public void clearPhoto() {
        // Only drops the bitmap. The matrices stay and nothing is redrawn until the next
        // invalidate.
        photo = null;
    }
}
