/*
 * Turns two-finger gestures into incremental matrices: a pinch yields a scale-about-focus matrix
 * for scaleMatrixListener, and moving fingers after a pinch yield a translation for
 * matrixListener. Each matrix holds only the change since the previous step, and the same Matrix
 * objects are reused between calls. A GestureState machine gates events: it stays END until a
 * second pointer goes down, becomes SCALE while the detector reports a pinch, then PRE_END and
 * DRAG as moves go on without scaling. A single-finger touch alone produces no matrix.
 */
package yo.skyeraser.core;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.view.MotionEventCompat;

/**
 * Скейлинг и драг
 */
public class TouchMatrixController {
    public MatrixListener matrixListener;
    public MatrixChangeListener scaleMatrixListener;
    /**
     * Pointer whose motion drives dragging; switched to the remaining finger when it lifts.
     */
    private int activePointerId;
    private Matrix scaleMatrix = new Matrix();
    private Matrix dragMatrix = new Matrix();
    private float lastX;
    private float lastY;
    private GestureState state = GestureState.END;
    /**
     * Accumulated zoom, checked against minScale and 100 before each pinch step.
     */
    private float scale = 1f;
    private float minScale;
    private final ScaleListener scaleListener = new ScaleListener();
    private final ScaleGestureDetector scaleDetector;
    private boolean touching;

    public TouchMatrixController(Context context) {
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    public boolean onTouchEvent(final MotionEvent ev) {
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                lastX = ev.getX();
                lastY = ev.getY();
                touching = true;
                // Returns false so a plain touch is left to other handlers; touching lets later
                // moves reach the gesture code.
                return false;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored until a second pointer has moved the state away from END.
                if (touching && state != GestureState.END) {
                    scaleDetector.onTouchEvent(ev);
                    if (state == GestureState.END || state == GestureState.SCALE) {
                        return true; // do not handle drag when user is scaling
                    }
                    return handleDrag(ev);
                }
                return false;
            case MotionEvent.ACTION_POINTER_DOWN: {
                scaleDetector.onTouchEvent(ev);
                // Starts a multi-touch gesture; the scale detector may switch to SCALE on a later
                // move.
                setState(GestureState.PRE_END);
                break;
            }
            // With no gesture under way the up is not consumed; otherwise it falls through to the
            // cancel case and still resets.
            case MotionEvent.ACTION_UP:
                if (state == GestureState.END) {
                    reset();
                    return false;
                }
            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                scaleDetector.onTouchEvent(ev);
                handlePointerUp(ev);
                // Run on pointer up only to set PRE_END, so the next move re-anchors lastX and
                // lastY instead of jumping.
                handleDrag(ev);
                break;
        }
        return true;
    }

    private void handlePointerUp(MotionEvent ev) {
        final int pointerIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = ev.getPointerId(newPointerIndex);
            final int pointerIndex1 = ev.findPointerIndex(activePointerId);
            lastX = ev.getX(pointerIndex1);
            lastY = ev.getY(pointerIndex1);
        } else {
            final int tempPointerIndex = ev.findPointerIndex(activePointerId);
            lastX = ev.getX(tempPointerIndex);
            lastY = ev.getY(tempPointerIndex);
        }
    }

    private boolean handleDrag(final MotionEvent ev) {
        final int pointerIndex = ev.findPointerIndex(activePointerId);
        final float x = ev.getX(pointerIndex);
        final float y = ev.getY(pointerIndex);
        final float dx = ev.getX(pointerIndex) - lastX;
        final float dy = ev.getY(pointerIndex) - lastY;
        if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            setState(GestureState.PRE_END);
        } else {
            switch (state) {
                case PRE_END:
                    // The first move after a pinch or pointer change only records the position, so
                    // no jump is applied.
                    setState(GestureState.DRAG);
                    lastX = x;
                    lastY = y;
                    break;
                case DRAG:
                    dragMatrix.reset();
                    dragMatrix.postTranslate(-lastX, -lastY);
                    // The two translations cancel the lastX and lastY terms, leaving a shift by dx
                    // and dy: from lastX 100 to x 110 the matrix moves by 10.
                    dragMatrix.postTranslate(dx + lastX, dy + lastY);

                    if (matrixListener != null) {
                        matrixListener.onMatrixChanged(dragMatrix);
                    }

                    lastX = x;
                    lastY = y;
                    break;
            }
        }
        return true;
    }

    private void setState(GestureState state) {
        this.state = state;
    }

    public void reset() {
        setState(GestureState.END);
        lastX = 0;
        lastY = 0;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    private enum GestureState {
        SCALE, DRAG, PRE_END, END
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float lastFocusX = 0;
        private float lastFocusY = 0;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            float newScale = scale * mScaleFactor;

            // Steps leaving the minScale to 100 range are dropped; returning true marks the event
            // handled, so the detector measures the next factor from the current span instead of
            // accumulating.
            if (newScale < minScale || newScale > 100f) {
                return true;
            }

            scale = newScale;

            final float focusX = detector.getFocusX();
            final float focusY = detector.getFocusY();

            scaleMatrix.reset();

            // move viewport
            scaleMatrix.postTranslate(-focusX, -focusY);

            // scale
            scaleMatrix.postScale(mScaleFactor, mScaleFactor);

            final float dx = focusX - lastFocusX;
            final float dy = focusY - lastFocusY;

            // return viewport back
            scaleMatrix.postTranslate(dx + focusX, dy + focusY);

            lastFocusX = focusX;
            lastFocusY = focusY;

            if (scaleMatrixListener != null) {
                scaleMatrixListener.onMatrixChanged(scaleMatrix);
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            setState(GestureState.SCALE);
            // Seeds the last focus so the first onScale step carries no pan from an earlier
            // gesture.
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Moves after a pinch are handled as drag, starting from PRE_END.
            setState(GestureState.PRE_END);
        }
    }

    public interface MatrixChangeListener {
        void onMatrixChanged(Matrix matrix);
    }

    public interface MatrixListener {
        void onMatrixChanged(Matrix matrix);
    }
}
