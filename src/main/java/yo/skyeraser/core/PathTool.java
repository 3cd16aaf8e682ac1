/*
 * Records touch strokes as Android Paths and draws them onto canvases supplied by the caller.
 * onTouch builds the current stroke between down and up, and then the listener is told. The caller
 * either commits the stroke into the kept list or discards it. Kept red strokes can also be
 * clipped to a colour mask through a DST_IN paint, for previewing or applying that mask, and their
 * total length can be measured.
 */
package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Freehand strokes of the sky editor, in photo pixels. Pen type 1 (red) marks where the colour
 * removal mask is applied; pen type 2 (blue) paints the erased area directly. A stroke in
 * progress is the current path; committed strokes are kept in order for undo and redrawing.
 */
public class PathTool {

    public static final int PEN_RED = 1;
    public static final int PEN_BLUE = 2;

    private static final int RED_COLOR = 0xFFFF3D00;
    /**
     * Any pen type other than PEN_BLUE draws in the red colour.
     */
    private static final int BLUE_COLOR = 0xFF2979FF;

    /**
     * A finished or growing stroke with the paint it is drawn with.
     */
    public static class DrawnPath {
        public final Path path;
        /**
         * Made when the stroke starts, so later pen or width changes leave it untouched.
         */
        public final Paint paint;
        public final int penType;

        DrawnPath(Path path, Paint paint, int penType) {
            this.path = path;
            this.paint = paint;
            this.penType = penType;
        }
    }

    public interface PathListener {
        /**
         * The finger left the screen; the stroke is still the current path.
         */
        void onPathEnd();

        /**
         * Called only when a stroke was in progress or pending.
         */
        void onPathCancel();
    }

    private final DrawingView view;
    private final List<DrawnPath> paths = new ArrayList<>();
    private DrawnPath currentPath;
    private PathListener listener;
    private int penType = PEN_RED;
    /**
     * True from ACTION_DOWN to ACTION_UP; currentPath may outlive it until commit or discard.
     */
    private boolean drawing;
    private float lastX;
    private float lastY;
    /**
     * DST_IN keeps what is already drawn only where the drawn bitmap has alpha, scaled by that
     * alpha.
     */
    private final Paint dstInPaint = new Paint();

    public PathTool(DrawingView view) {
        this.view = view;
        dstInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public void setListener(PathListener listener) {
        this.listener = listener;
    }

    public void setPenType(int penType) {
        this.penType = penType;
    }

    public int getPenType() {
        return penType;
    }

    private Paint createPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Width comes from the view at the moment the stroke starts.
        paint.setStrokeWidth(view.getPenStrokeWidth());
        paint.setColor(penType == PEN_BLUE ? BLUE_COLOR : RED_COLOR);
        return paint;
    }

    /**
     * Grows the current stroke; returns true while the event belongs to a stroke.
     */
    public boolean onTouch(MotionEvent event, float x, float y) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Any uncommitted current path is replaced without a listener call.
                Path path = new Path();
                path.moveTo(x, y);
                // A dot is drawn even when the finger does not move.
                path.lineTo(x + 0.1f, y);
                currentPath = new DrawnPath(path, createPaint(), penType);
                lastX = x;
                lastY = y;
                drawing = true;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!drawing || currentPath == null) return false;
                // Smooths the stroke through the midpoints of the touch samples.
                currentPath.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (!drawing || currentPath == null) return false;
                // Closes the gap between the last midpoint and the lift point.
                currentPath.path.lineTo(x, y);
                // isDrawing() turns false here, while hasActivePath() stays true until the caller
                // commits or discards.
                drawing = false;
                if (listener != null) listener.onPathEnd();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // Consumed even when no stroke is in progress.
                if (drawing) cancelPath();
                return true;
        }
        // Other actions, such as a second pointer, are not handled here.
        return false;
    }

    public boolean isDrawing() {
        return drawing;
    }

    public boolean hasActivePath() {
        return currentPath != null;
    }

    public DrawnPath getCurrentPath() {
        return currentPath;
    }

    public void clearCurrentPath() {
        currentPath = null;
        drawing = false;
    }

    /**
     * Drops the finished stroke without keeping it.
     */
    public void discardPath() {
        // Unlike cancelPath(), this does not tell the listener.
        clearCurrentPath();
    }

    /**
     * Stops a stroke in progress, as when a zoom gesture starts.
     */
    public void cancelPath() {
        boolean hadPath = currentPath != null;
        clearCurrentPath();
        if (hadPath && listener != null) listener.onPathCancel();
    }

    /**
     * Keeps the current stroke and draws it on the canvas.
     */
    public void commitPath(Canvas canvas) {
        if (currentPath == null) return;
        paths.add(currentPath);
        // A null canvas only keeps the stroke for later redrawing.
        if (canvas != null) canvas.drawPath(currentPath.path, currentPath.paint);
        clearCurrentPath();
    }

    public void removeLastPath() {
        // Strokes already drawn onto a canvas stay there until the caller redraws with
        // drawPaths().
        if (!paths.isEmpty()) paths.remove(paths.size() - 1);
    }

    public void drawPaths(Canvas canvas) {
        for (DrawnPath p : paths) {
            canvas.drawPath(p.path, p.paint);
        }
    }

    public void drawCurrentPath(Canvas canvas) {
        if (currentPath != null) {
            canvas.drawPath(currentPath.path, currentPath.paint);
        }
    }

    /**
     * Shows what the red strokes would remove: the strokes, kept only where the colour mask is.
     */
    public void drawPathsOverMask(Canvas canvas, Bitmap mask) {
        // Clears first, so strokes from an earlier preview do not remain.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        drawRedPaths(canvas);
        // The strokes keep their colour but survive only where the mask is opaque.
        canvas.drawBitmap(mask, 0, 0, dstInPaint);
    }

    /**
     * Adds to the canvas the part of the colour mask covered by red strokes; buffer is a layer of
     * the mask's size used as scratch space.
     */
    public void applyPathsWithMask(Canvas canvas, Bitmap buffer, Bitmap mask) {
        // The buffer is cleared each time because DST_IN would otherwise keep its old content. The
        // target canvas keeps what it has, and the result is drawn over it.
        buffer.eraseColor(Color.TRANSPARENT);
        Canvas bufferCanvas = new Canvas(buffer);
        drawRedPaths(bufferCanvas);
        bufferCanvas.drawBitmap(mask, 0, 0, dstInPaint);
        canvas.drawBitmap(buffer, 0, 0, null);
    }

    private void drawRedPaths(Canvas canvas) {
        for (DrawnPath p : paths) {
            if (p.penType == PEN_RED) canvas.drawPath(p.path, p.paint);
        }
        // The stroke in progress is included, so the previews follow the finger.
        if (currentPath != null && currentPath.penType == PEN_RED) {
            canvas.drawPath(currentPath.path, currentPath.paint);
        }
    }

    /**
     * Total length of the kept red strokes, in photo pixels.
     */
    public int getRedPathLength() {
        float length = 0;
        for (DrawnPath p : paths) {
            if (p.penType != PEN_RED) continue;
            // The current stroke is not counted; each kept stroke is summed over all its contours.
            PathMeasure measure = new PathMeasure(p.path, false);
            do {
                length += measure.getLength();
            } while (measure.nextContour());
        }
        // Strokes of 120.4 and 30.3 pixels give 150.7, returned as 151.
        return Math.round(length);
    }

    public void clear() {
        paths.clear();
        // Also drops the current stroke without telling the listener.
        clearCurrentPath();
    }
}
