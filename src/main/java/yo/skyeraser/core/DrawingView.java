/*
 * Hosts an Android View that shows a photo under a semi-transparent editing layer and turns
 * touches into red, blue and color kill edits. Touches go first to TouchMatrixController for pan
 * and zoom, which updates drawMatrix and its inverse. Other touches are mapped into photo
 * coordinates and passed to the StrokeHandler overlay, then to ColorKillController or PathTool
 * depending on the state. Edits build up in resultMask and in the color killer's mask;
 * buildDrawCache composites them with the photo into drawCache for onDraw. Each edit pushes an
 * UndoRecord. Undo work runs on the color killer's worker handler and swaps resultMask under
 * bitmapLock, then rebuilds the cache through post.
 */
package yo.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;

import com.crashlytics.android.Crashlytics;

import java.util.LinkedList;
import java.util.List;

import rs.lib.util.ObjectUtils;

import yo.skyeraser.core.bitmap.BitmapStore;
import yo.skyeraser.util.AppLog;
import yo.skyeraser.image.BitmapUtils;

public class DrawingView extends View {

    private static final String TAG = "DrawingView";

    @Keep
    public enum BrushType {
        YELLOW_PEN,
        RED_PEN,
        BLUE_PEN,
        SMART_ERASER
    }

    /**
     * In SELECT_SKY_PIXEL, handleTouch sends touches to the color killer instead of the path tool.
     * COLOR_ERASER is left for SIMPLE_EDIT when setBrushType picks a red or blue pen.
     */
    @Keep
    public enum State {
        SIMPLE_EDIT,
        SELECT_SKY_PIXEL,
        PAINT_OVER_AREA,
        COLOR_ERASER
    }

    /**
     * interface for getting informed about events that should be displayed on UI
     */
    public interface ColorKillerUiCallback {
        void onSkyColorSelected();
        void onColorKillPathAdded();
        /**
         * Fired when a red stroke is refused, either because no color kill mask exists yet or
         * because its bounds miss the mask.
         */
        void onRedPathRejected();
        void onColorKillStarted();
        void onColorKillFinished();
        /**
         * Fired by undo when the stack is empty; no undo work is posted in that case.
         */
        void onUndoStackEmpty();
        /**
         * onUndoStarted fires on the thread that called undo, while onUndoFinished is delivered
         * later through View.post after the stack work is done.
         */
        void onUndoStarted();
        void onUndoFinished();
    }

    /**
     * for saving path + some meta-data for undo
     */
    private static class UndoRecord {
        /**
         * Set only for blue strokes drawn before a color kill mask exists. Color kill path records
         * leave it null, and performUndo uses that to choose its branch.
         */
        public PathTool.DrawnPath path;
        int id; // 0 for simple editing and > 0 for color killing modes
        int type; // 1 - select sky pixel color, 2 - add a path to edit mode, 3 - commit changes in color killing mode

        // compressed red buffer to restore on undo
        byte[] redBuffer;

        @Override
        public String toString() {
            return super.toString() + String.format(": type=%d, id=%d", type, id);
        }
    }

    public interface EditEventListener {
        /**
         * Called on every touch event that reaches the path tool branch of handleTouch, not only
         * on the first event of an edit.
         */
        void onEditStarted();
    }

    /**
     * Set only through setContext, separately from the View's own context; dpToScaledPx reads the
     * display density through it.
     */
    private Context context;

    /**
     * Unrotated photo height, set in setPhoto together with photoWidth and used by getPhotoScale
     * and for the size of scratchBitmap.
     */
    private int photoHeight;
    private int paddingX; // pixels to pad the canvas and matrix
    private int paddingY; // pixels to pad the canvas and matrix
    /**
     * Degrees from setPhotoRotation. setPhoto, rotateBitmap and getPhotoScale treat an odd
     * multiple of 90 as swapping width and height.
     */
    private int rotation;
    private RectF photoRect; // without paddings

    private boolean drawPending = false;
    private boolean photoLoaded = false;
    /**
     * Maps photo coordinates (plus padding) to view coordinates. invertedDrawMatrix has to be
     * recomputed after every change so that touch mapping matches what onDraw shows.
     */
    private Matrix drawMatrix = new Matrix();
    private Matrix invertedDrawMatrix = new Matrix();
    private Bitmap photo; // initial photo

    /**
     * Edit layer of red pixels plus the color kill mask, created lazily from the photo in
     * buildDrawCache and drawn over the photo with editorPaint.
     */
    private Bitmap editorCache;
    private Canvas editorCacheCanvas;
    /**
     * Photo-sized working bitmap. It is cleared on each pen ACTION_DOWN, receives the paths drawn
     * over the mask during live drawing, and serves as an empty red base in commitColorKill.
     */
    private Bitmap scratchBitmap;
    private Canvas scratchCanvas;
    /**
     * RGB value picked in the constructor from the night mode resource and filled behind the photo
     * in onDraw.
     */
    private final int backgroundColor;
    private State state = State.SIMPLE_EDIT;
    private BrushType brushType;
    private int colorKillerMode = 2;
    /**
     * Cleared by setTouchEnabled(false) and by recycle; while it is false, handleTouch consumes no
     * events.
     */
    private boolean touchEnabled = true;

    /**
     * editorPaint draws editorCache at alpha 180 over the photo, which is why edits appear
     * semi-transparent in drawCache.
     */
    private Paint editorPaint;
    private Paint photoPaint;
    private Paint overlayPaint;
    private Paint dimPaint;
    /**
     * maskPaint uses DST_OVER, so the color kill mask is drawn beneath red pixels already in
     * editorCache instead of covering them.
     */
    private Paint maskPaint;
    private Bitmap drawCache; // editor output: with editor changes and the photo underlying
    private Canvas drawCacheCanvas;
    private Paint drawCachePaint;

    private EditEventListener editListener;

    /**
     * bitmap with the reds drawn by the user
     */
    private Bitmap resultMask = null;
    private Canvas resultMaskCanvas = null; // canvas of resultMask, on which reds are drawn

    // for drawing paths into the color kill mask
    private Canvas maskCanvas = new Canvas();

    private Paint destOverPaint = new Paint();

    /**
     * Compressed mask from setPhoto; resetChanges restores resultMask from it.
     */
    private byte[] originalState;
    private byte[] savedRedBuffer; // compressed copy of resultMask
    /**
     * Used as a stack whose top is the last element. Each record's type and id decide how
     * performUndo and popColorKillUndoRecords treat it.
     */
    private List<UndoRecord> undoStack = new LinkedList<>();
    /**
     * Holds the strokes and the current path; its listener calls back into onPathDrawingFinished
     * and onPathCancelled.
     */
    private final PathTool pathTool = new PathTool(this);
    private boolean touchStart = true; // reset editing when a transform gesture starts
    private ColorKillController colorKiller;
    private StrokeHandler overlay;
    private TouchMatrixController transformer;
    private ColorKillerUiCallback callback;
    private int colorKillSession = 0; // updated to be able to differentiate different session of color killing

    /**
     * Starts open. Code that replaces or reads resultMask waits for it to open, closes it while
     * working and reopens it afterwards.
     */
    private ConditionVariable bitmapLock = new ConditionVariable(true);

    /**
     * Margins subtracted from the view size when setPhoto fits the photo; setInsets replaces them.
     */
    private class Insets {
        int left, top, right, bottom;
        public Insets(int l, int t, int r, int b) {
            left = l;
            top = t;
            right = r;
            bottom = b;
        }
    }

    private Insets insets = new Insets(0, 0, 0, 0);

    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The resource boolean picks between a dark and a light background.
        boolean nightMode = context.getResources().getBoolean(app.R.bool.isNightMode);
        backgroundColor = nightMode ? 0x202124 : 0xFFFFFF;

        // initPaints calls setBrushType, which uses pathTool and state; field initializers have
        // already created both before this line runs.
        initPaints();

        pathTool.setListener(new PathTool.PathListener() {
            @Override
            public void onPathEnd() {
                onPathDrawingFinished();
            }

            @Override
            public void onPathCancel() {
                onPathCancelled();
            }
        });
        // The color killer's listener ties its lifecycle to the undo stack, the draw cache and the
        // UI callback.
        colorKiller = new ColorKillController(this);
        colorKiller.setListener(new ColorKillController.ColorKillListener() {
            @Override
            public void onColorKillStart() {
                if (callback != null) {
                    callback.onColorKillStarted();
                }
            }

            @Override
            public void onColorKillDone() {
                // A type 1 record carries the session id, so undo calls colorKiller.undo for it
                // and commitColorKill's pop removes it with the rest of the session.
                UndoRecord record = new UndoRecord();
                record.type = 1;
                record.id = colorKillSession;
                undoStack.add(record);
                buildDrawCache();
                invalidate();
                if (callback != null) callback.onColorKillFinished();
                if (callback != null) callback.onSkyColorSelected();
            }

            @Override
            public void onMaskUpdated() {
                // Runs after the color killer changes its mask and snapshots resultMask for the
                // record on top of the stack; see saveCurrentRedBuffer.
                saveCurrentRedBuffer();
            }
        });
        overlay = new StrokeHandler(this);
        transformer = new TouchMatrixController(context);
        // Both listeners receive an incremental matrix, append it to drawMatrix and re-invert,
        // keeping touch mapping and drawing in step.
        transformer.matrixListener = matrix -> {
            drawMatrix.postConcat(matrix);
            drawMatrix.invert(invertedDrawMatrix);
            invalidate();
        };
        transformer.scaleMatrixListener = matrix -> {
            drawMatrix.postConcat(matrix);
            drawMatrix.invert(invertedDrawMatrix);
            invalidate();
        };
    }

    /**
     * Gives the top record the previous snapshot and takes a new compressed snapshot of
     * resultMask. Only type 2 records take part, since types 1 and 3 are skipped. Undo of a path
     * record can then adopt its redBuffer as savedRedBuffer.
     */
    private void saveCurrentRedBuffer() {
        AppLog.log(TAG, "saveCurrentRedBuffer");
        if (undoStack.isEmpty()) return;

        UndoRecord record = undoStack.get(undoStack.size() - 1);
        // A record snapshots at most once, so later mask updates keep the first buffer it
        // received.
        if (record.redBuffer != null) return;

        if (record.type != 1 && record.type != 3) {
            record.redBuffer = savedRedBuffer;
            savedRedBuffer = BitmapStore.compress(resultMask);
            AppLog.log(TAG, "saveCurrentRedBuffer: finished");
        }
    }

    private void onPathCancelled() {
        updateMaskCanvas();
    }

    /**
     * Binds maskCanvas to whatever mask bitmap the color killer now returns, so later commits draw
     * into it; without a mask the old binding stays.
     */
    private void updateMaskCanvas() {
        if (colorKiller.getMask() != null) {
            maskCanvas.setBitmap(colorKiller.getMask());
        }
    }

    /**
     * Decides the fate of a finished stroke from the brush and from whether a color kill mask
     * exists. Red without a mask is refused. Blue without a mask goes into resultMask. With a
     * mask, blue always commits and red commits only when it touches the mask.
     */
    private void onPathDrawingFinished() {
        AppLog.log(TAG, "onPathDrawingFinished");

        if (brushType == BrushType.RED_PEN && !colorKiller.hasMask()) {
            pathTool.clearCurrentPath();
            if (callback != null) callback.onRedPathRejected();

        } else if (brushType == BrushType.BLUE_PEN && !colorKiller.hasMask()) {
            PathTool.DrawnPath path = pathTool.getCurrentPath();
            pathTool.clearCurrentPath();

            UndoRecord record = new UndoRecord();
            record.type = 2;
            record.path = path;
            undoStack.add(record);

            // Blue strokes made before any mask go straight into resultMask; undo later redraws
            // the remaining ones from the records' paths.
            resultMaskCanvas.drawPath(path.path, path.paint);

        } else if (colorKiller.hasMask()) {
            PathTool.DrawnPath path = pathTool.getCurrentPath();
            boolean drawPath = false;

            if (brushType == BrushType.BLUE_PEN) {
                drawPath = true;
            } else {
                // A red stroke only counts when its stroke bounds touch a nonzero mask pixel;
                // offsets convert padded coordinates to mask coordinates.
                drawPath = pathIntersectsMask(path.path, path.paint, paddingX, paddingY);
            }

            if (drawPath) {
                UndoRecord record = new UndoRecord();
                record.type = 2;
                record.id = colorKillSession;
                undoStack.add(record);

                // The stroke is committed into the mask bitmap, then the mask is laid under
                // editorCache's reds with maskPaint. The record has no path, which sends its undo
                // through pathTool.removeLastPath.
                pathTool.commitPath(maskCanvas);
                editorCacheCanvas.drawBitmap(colorKiller.getMask(), 0, 0, maskPaint);

                if (callback != null) callback.onColorKillPathAdded();
            } else if (brushType == BrushType.RED_PEN) {
                AppLog.log(TAG, "onPathDrawingFinished: skipping because path does NOT intersects with mask");
                // A rejected red stroke is discarded. Any other brush that misses the mask falls
                // through with no record and no callback.
                pathTool.discardPath();

                if (callback != null) callback.onRedPathRejected();
            }
        }
    }

    /**
     * find out if the stroke bounds of a given path touch any non-transparent pixel of the color kill mask
     *
     * @param path - path to test
     * @param paint - paint of the path
     * @return true if the path bounds touch the mask
     */
    private boolean pathIntersectsMask(Path path, Paint paint, int offsetX, int offsetY) {
        Bitmap mask = colorKiller.getMask();

        RectF pathRect = new RectF();
        float halfStroke = paint.getStrokeWidth() / 2;
        path.computeBounds(pathRect, true);
        // The union grows the bounds by half the stroke width on every side, because the expanded
        // rectangle contains the original one.
        pathRect.union(
                pathRect.left - halfStroke,
                pathRect.top - halfStroke,
                pathRect.right + halfStroke,
                pathRect.bottom + halfStroke);

        // Reads the whole mask once and then scans only the expanded rectangle. Example: a 20 px
        // stroke spanning x 100..150 with offsetX 0 tests columns 90..160.
        int[] buffer = new int[mask.getWidth() * mask.getHeight()];
        mask.getPixels(buffer, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());

        // Casts truncate toward zero. Cells outside the mask are skipped by the loop checks, so
        // partly or fully off-mask bounds are allowed.
        int left = (int)pathRect.left - offsetX;
        int top = (int)pathRect.top - offsetY;
        int right = (int)pathRect.right - offsetX;
        int bottom = (int)pathRect.bottom - offsetY;

        for (int i = left; i <= right; i++) {
            if (i < 0 || i >= mask.getWidth()) continue;

            for (int j = top; j <= bottom; j++) {
                if (j < 0 || j >= mask.getHeight()) continue;

                int c = buffer[mask.getWidth() * j + i];
                // Any nonzero ARGB value counts as a hit.
                if (c != 0) return true;
            }
        }
        return false;
    }

    private void initPaints() {
        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        // Starts with the red pen, so pathTool has a pen type before the first touch.
        setBrushType(BrushType.RED_PEN);

        photoPaint = new Paint(Paint.DITHER_FLAG);
        photoPaint.setAntiAlias(false);

        dimPaint = new Paint();
        dimPaint.setAlpha(180);
        dimPaint.setAntiAlias(false);

        overlayPaint = new Paint();
        overlayPaint.setAlpha(180);
        overlayPaint.setAntiAlias(false);
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        destOverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        editorPaint = new Paint();
        editorPaint.setAlpha(180);
        editorPaint.setAntiAlias(false);

        drawCachePaint = new Paint();
        drawCachePaint.setAntiAlias(false);
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public void undo() {
        AppLog.log(TAG, "undo: stack %d", undoStack.size());
        if (undoStack.isEmpty()) {
            if (callback != null) callback.onUndoStackEmpty();
            return;
        }

        if (callback != null) {
            callback.onUndoStarted();
        }

        // The heavy work runs on the color killer's worker handler. performUndo hands its view
        // work back with View.post.
        colorKiller.getWorkerHandler().post(() -> performUndo());
    }

    private void performUndo() {

        // Called only after undo() has seen a non-empty stack. A second undo posted before this
        // one runs can find the stack empty, and then nothing is undone.
        if (undoStack.isEmpty()) {
            post(() -> { if (callback != null) callback.onUndoFinished(); });
            return;
        }
        // The record is removed before the switch, so drawUndoPaths below no longer sees it.
        UndoRecord lastRecord = undoStack.remove(undoStack.size() - 1);
        AppLog.log(TAG, "undo: last record %s", lastRecord);

        switch (lastRecord.type) {
            case 1: // undo selection of sky color
                // Undoing a sky color selection reverts the color killer, restores the last saved
                // reds and redraws any trailing blue path records on top.
                colorKiller.undo();
                restoreRedBuffer();
                drawUndoPaths(resultMaskCanvas);
                break;
            case 2:
                // A color kill stroke: pathTool drops its last path, the mask is reloaded and
                // repainted with the remaining paths, and those paths are drawn over the restored
                // reds.
                if (lastRecord.path == null) {
                    pathTool.removeLastPath();
                    prepareMaskCanvas();
                    restoreRedBuffer();
                    pathTool.drawPaths(resultMaskCanvas);
                } else {
                    // A simple blue stroke: if its record took a snapshot, that snapshot becomes
                    // savedRedBuffer. The reds are restored and the remaining trailing blue paths
                    // are replayed, without the removed one.
                    if (lastRecord.redBuffer != null) savedRedBuffer = lastRecord.redBuffer;
                    restoreRedBuffer();
                    drawUndoPaths(resultMaskCanvas);
                }
                break;
            case 3:
                // Undoing a commit restores the reds saved before it. Trailing blue paths are
                // replayed only when the new top record has one.
                undoColorKillRecord(lastRecord);
                boolean hasPaths = !undoStack.isEmpty() && undoStack.get(undoStack.size() - 1).path != null;
                if (hasPaths) {
                    drawUndoPaths(resultMaskCanvas);
                }
                break;
        }

        // The cache rebuild, the callback and the invalidate are posted so they run on the view's
        // thread after the stack work.
        post(() -> {
            buildDrawCache();
            if (callback != null) {
                callback.onUndoFinished();
            }
            invalidate();
        });
    }

    /**
     * Repaints the mask from a fresh reload plus pathTool's remaining paths; nothing happens when
     * no mask exists.
     */
    private void prepareMaskCanvas() {
        if (colorKiller.hasMask()) {
            colorKiller.reloadMask();
            updateMaskCanvas();
            pathTool.drawPaths(maskCanvas);
        }
    }

    /**
     * replace red pixels with those kept in red bitmap
     */
    private void restoreRedBuffer() {
        AppLog.log(TAG, "restoreRedBuffer");
        long start = System.currentTimeMillis();
        // Erased first, so with no saved buffer resultMask ends up empty.
        resultMask.eraseColor(Color.TRANSPARENT);

        if (savedRedBuffer != null) {
            // Waits for the lock to open and closes it while resultMask is replaced, the same
            // pattern buildDrawCache uses around its reads.
            bitmapLock.block();
            bitmapLock.close();

            // The old bitmap goes back to BitmapStore before the decompressed one replaces it, and
            // the canvas is rebound to the new bitmap.
            BitmapStore.release(resultMask);
            resultMask = BitmapStore.decompress(savedRedBuffer);

            resultMaskCanvas.setBitmap(resultMask);

            bitmapLock.open();
            AppLog.log(TAG, "restoreRedBuffer: finished in %d ms", (System.currentTimeMillis() - start));
        }
    }

    /**
     * replace red pixels with those kept in red bitmap
     */
    public void undoColorKillRecord(UndoRecord record) {
        AppLog.log(TAG, "undoColorKillRecord");
        long start = System.currentTimeMillis();

        resultMask.eraseColor(Color.TRANSPARENT);

        if (record.redBuffer != null) {
            bitmapLock.block();
            bitmapLock.close();
            BitmapStore.release(resultMask);
            resultMask = BitmapStore.decompress(record.redBuffer);

            resultMaskCanvas.setBitmap(resultMask);
            bitmapLock.open();
        }

        // Assigned even when it is null, so the next restoreRedBuffer also yields an empty mask.
        savedRedBuffer = record.redBuffer;

        AppLog.log(TAG, "undoRecord: finished in %d ms", (System.currentTimeMillis() - start));
    }

    public void switchToSimpleEdit() {
        setState(State.SIMPLE_EDIT);
        setBrushType(BrushType.RED_PEN);
    }

    public float getPhotoScale() {
        // Measures how many photo pixels fall on one displayed pixel at the current pan and zoom,
        // by mapping the unpadded photo rectangle through drawMatrix.
        RectF dstPhotoRect = new RectF(photoRect);
        drawMatrix.mapRect(dstPhotoRect);

        int rot = rotation / 90;
        if (rot % 2 != 0) {
            // With an odd quarter turn the photo's width runs vertically on screen. Example:
            // photoWidth 4000 shown 800 tall gives 5.
            return photoWidth / dstPhotoRect.height();
        }
        // Horizontal ratio; for example, photoWidth 4000 shown 1000 wide gives sw=4. The larger of
        // sw and sh is returned.
        float sw = photoWidth / dstPhotoRect.width();
        // Vertical ratio of photo pixels to displayed pixels. Example: photoHeight 2000 shown
        // at 1000 gives sh=2.
        float sh = photoHeight / dstPhotoRect.height();
        return Math.max(sw, sh);
    }

    public Matrix getInvertedDrawMatrix() {
        return invertedDrawMatrix;
    }

    public int getPaddingX() {
        return paddingX;
    }

    public int getPaddingY() {
        return paddingY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    /**
     * handle touches: transform gestures first, then the overlay, the color killer or the path tool
     */
    private boolean handleTouch(MotionEvent event) {
        // Nothing is consumed before setPhoto has run, after recycle, or while touch is disabled.
        if (!photoLoaded || !touchEnabled) {
            return false;
        }
        // Pan and zoom take priority. The first event of each gesture cancels any path, color kill
        // selection and overlay stroke in progress.
        if (transformer.onTouchEvent(event)) {
            if (touchStart) {
                resetEditing();
                touchStart = false;
            }
            invalidate();
            return true;
        }
        // Any non-gesture event rearms touchStart, so the next gesture resets editing again.
        touchStart = true;

        float pointA[] = new float[] {event.getX(), event.getY()};
        // Converts view coordinates to photo coordinates that still include padding; pointA keeps
        // those values for the overlay and the path tool.
        invertedDrawMatrix.mapPoints(pointA);

        float x = pointA[0];
        float y = pointA[1];

        int xShift = paddingX;
        int yShift = paddingY;
        // Removes the padding, giving plain photo pixel coordinates for the color killer.
        x -= xShift;
        y -= yShift;

        // The overlay brush follows the current zoom and sees every event that passes the gesture
        // check.
        overlay.setBrushSize(transformer.getScale());
        overlay.onTouch(event, pointA[0], pointA[1]);

        // Sky pixel selection consumes every touch and never starts a path.
        if (state == State.SELECT_SKY_PIXEL) {
            colorKiller.onTouch(event, x, y);
            return true;
        } else if (state == State.PAINT_OVER_AREA &&
                colorKiller.getMask() == null &&
                pathTool.getPenType() == 1) { // if RED pen path

            if (callback != null) {
                callback.onRedPathRejected();
            }
            // Red strokes in PAINT_OVER_AREA need a mask. Without one the event is refused and not
            // consumed, so no path starts.
            return false;
        } else {
            if (editListener != null) {
                editListener.onEditStarted();
            }
            if (pathTool.onTouch(event, pointA[0], pointA[1])) {
                if (isPenBrush()) {
                    int action = event.getAction();
                    if (pathTool.isDrawing() && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
                        if (action == MotionEvent.ACTION_DOWN) {
                            // Each new pen stroke starts from an empty scratch bitmap, because
                            // refreshColorKillLayers redraws all paths over the mask into it.
                            scratchBitmap.eraseColor(Color.TRANSPARENT);
                        }
                        // While drawing, only the fast layer refresh runs; any other event, such
                        // as ACTION_UP, triggers a full buildDrawCache.
                        refreshColorKillLayers();
                    } else {
                        buildDrawCache();
                    }
                    invalidate();
                    return true;
                } else {
                    invalidate();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        AppLog.log(TAG, "onSizeChanged: w=%d, h=%d", w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!photoLoaded) {
            return;
        }
        // Fills the whole view, then draws the cached composite and the overlay in photo space so
        // both follow pan and zoom.
        canvas.drawColor(backgroundColor);
        canvas.save();
        canvas.concat(drawMatrix);
        canvas.drawBitmap(drawCache, paddingX, paddingY, drawCachePaint);
        overlay.draw(canvas);

        canvas.restore();
    }

    public boolean isPenBrush() {
        return brushType == BrushType.BLUE_PEN || brushType == BrushType.RED_PEN;
    }

    public int getColorKillRedPathLength() {
        if (!colorKiller.hasMask()) {
            return 0;
        }
        // Returns zero whenever no color kill mask exists, whatever pathTool holds.
        return pathTool.getRedPathLength();
    }

    private float dpToScaledPx(float dp) {
        // Converts dp to photo pixels at the current zoom, never below 1. Example: 50 dp at
        // density 2 and scale 4 gives 25.
        return Math.max(1, dp * context.getResources().getDisplayMetrics().density / transformer.getScale());
    }

    public float getPenStrokeWidth() {
        return dpToScaledPx(50);
    }

    public int getColorKillerMode() {
        return colorKillerMode;
    }

    public void setColorKillerMode(int colorKillerMode) {
        this.colorKillerMode = colorKillerMode;
    }

    /**
     * hide path, color kill selection and stroke, then rebuild the draw cache
     */
    private void resetEditing() {
        // Hides every partial edit and rebuilds the composite from the committed layers.
        pathTool.cancelPath();
        colorKiller.deactivate();
        overlay.cancelStroke();
        buildDrawCache();
        drawPending = false;
    }

    private Bitmap rotateBitmap(Bitmap in) {
        int width = in.getWidth();
        int height = in.getHeight();
        // Output size swaps width and height for an odd quarter turn; for example, 4000x3000 at 90
        // degrees gives 3000x4000.
        int outWidth = (rotation / 90) % 2 != 0 ? height : width;
        int outHeight = (rotation / 90) % 2 != 0 ? width : height;

        Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.TRANSPARENT);

        Matrix m = new Matrix();
        m.setRotate(rotation);

        // Rotation about the origin moves content into negative coordinates, and each translation
        // moves it back. Example: at 90, x becomes -y, so the image is shifted right by its
        // height. Only 90, 180 and 270 are shifted.
        if (rotation == 90) {
            m.postTranslate(in.getHeight(), 0);
        } else if (rotation == 270) {
            m.postTranslate(0, in.getWidth());
        } else if (rotation == 180) {
            m.postTranslate(in.getWidth(), in.getHeight());
        }

        Canvas canvas = new Canvas(result);
        canvas.concat(m);

        Paint pxMode = new Paint();
        // SRC_OUT keeps photo pixels only where the destination is transparent, so the result is
        // the photo with the red and masked areas cut out.
        pxMode.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        canvas.drawBitmap(resultMask, 0, 0, null);

        if (colorKiller.getMask() != null) {
            // editorCache is cleared and lent to applyPathsWithMask as a working bitmap, so the
            // displayed layer needs a rebuild after this call.
            editorCache.eraseColor(Color.TRANSPARENT);
            pathTool.applyPathsWithMask(canvas, editorCache, colorKiller.getMask());
        }
        canvas.drawBitmap(in, 0, 0, pxMode);

        return result;
    }

    public Bitmap getDrawCache() {
        return drawCache;
    }

    /**
     * rebuilds the draw cache from the photo, the reds and the color kill mask
     */
    private void buildDrawCache() {
        AppLog.log(TAG, "buildDrawCache");
        // Created on first use from the photo and then reused; it is erased below before every
        // rebuild.
        if (editorCache == null) {
            editorCache = BitmapStore.copy(photo);
            editorCacheCanvas = new Canvas(editorCache);
        }
        // The check runs after the lazy creation, so editorCache can exist even when the method
        // returns early.
        if (!photoLoaded) {
            AppLog.log(TAG, "buildEditorCache: photo recycled or null!!!");
            return;
        }
        editorCache.eraseColor(Color.TRANSPARENT);
        // Held while resultMask is read, so undo on the worker cannot swap the bitmap during
        // compositing.
        bitmapLock.block();
        bitmapLock.close();
        editorCacheCanvas.drawBitmap(resultMask, 0, 0, null);
        Bitmap mask = colorKiller.getMask();
        if (mask != null) {
            // The mask goes under the reds through maskPaint's DST_OVER.
            editorCacheCanvas.drawBitmap(mask, 0, 0, maskPaint);
        }

        // drawCache is rebuilt from scratch: the photo, then the edit layer at editorPaint's alpha
        // 180.
        drawCache.eraseColor(0);
        drawCacheCanvas.drawBitmap(photo, 0, 0, photoPaint);
        drawCacheCanvas.drawBitmap(editorCache, 0, 0, editorPaint);

        bitmapLock.open();
    }

    /**
     * fast refresh of the draw cache while a path is being drawn
     */
    private void refreshColorKillLayers() {
        // Blue strokes are drawn straight into both the edit layer and resultMask, then drawCache
        // is recomposed without a full rebuild.
        if (pathTool.getPenType() == 2) {
            pathTool.drawCurrentPath(editorCacheCanvas);
            pathTool.drawCurrentPath(resultMaskCanvas);

            drawCacheCanvas.drawBitmap(photo, 0, 0, null);
            drawCacheCanvas.drawBitmap(editorCache, 0, 0, editorPaint);
        }
        ObjectUtils.check(pathTool.getPenType() == 2 || colorKiller.hasMask(), "Mask null");
        if (colorKiller.hasMask()) {
            ObjectUtils.check(!colorKiller.getMask().isRecycled(), "Mask recycled");
            // A recycled mask is reported to Crashlytics with the view's state, and the refresh
            // stops there instead of drawing from it.
            if (colorKiller.getMask().isRecycled()) {
                Bitmap mask = colorKiller.getMask();
                Crashlytics.setBool("photoLoaded", photoLoaded);
                Crashlytics.setString("brushType", brushType.name());
                Crashlytics.setInt("penType", pathTool.getPenType());
                Crashlytics.setString("state", state.name());
                Crashlytics.setString("mask", mask == null ? "null" : (mask.isRecycled() ? "recycled" : mask.toString()));
                Crashlytics.setInt("undoStackSize", undoStack.size());
                Crashlytics.logException(new IllegalStateException("Color kill Mask is NOT available"));
                return;
            }
            // All paths over the mask go into the scratch bitmap, which is then laid onto the edit
            // layer before the photo and the layer are recomposed.
            pathTool.drawPathsOverMask(scratchCanvas, colorKiller.getMask());

            editorCacheCanvas.drawBitmap(scratchBitmap, 0, 0, null);

            drawCache.eraseColor(0);
            drawCacheCanvas.drawBitmap(photo, 0, 0, null);
            drawCacheCanvas.drawBitmap(editorCache, 0, 0, editorPaint);
        }
    }

    public void startColorKillPixel() {
        AppLog.log(TAG, "startColorKillPixel");
        // A new session id marks every record of this color kill, so commit and undo can tell it
        // apart from earlier sessions.
        colorKillSession += 1;
        BrushType brush = BrushType.YELLOW_PEN;
        setBrushType(brush);
        buildDrawCache();
    }

    public void finishSkyPixelSelection() {
        if (state == State.SELECT_SKY_PIXEL) {
            // The move to PAINT_OVER_AREA happens only from sky selection; the red pen is chosen
            // in every case.
            setState(State.PAINT_OVER_AREA);
        }
        BrushType brush = BrushType.RED_PEN;
        setBrushType(brush);
        buildDrawCache();
    }

    public void startBluePen() {
        setState(State.PAINT_OVER_AREA);
        BrushType brush = BrushType.BLUE_PEN;
        setBrushType(brush);
        buildDrawCache();
    }

    public void setTouchEnabled(boolean enabled) {
        AppLog.log(TAG, "setTouchEnabled: %b", enabled);
        touchEnabled = enabled;
    }

    public void commitColorKill() {
        AppLog.log(TAG, "commitColorKill");
        long start = System.currentTimeMillis();
        // resultMask is rebuilt from the last saved reds, decompressed into a temporary bitmap.
        // With no saved reds, scratchBitmap is cleared and serves as an empty red base.
        resultMask.eraseColor(Color.TRANSPARENT);
        colorKiller.reloadMask();

        Bitmap redBuffer;

        if (savedRedBuffer != null) {
            redBuffer = BitmapStore.decompress(savedRedBuffer);
            resultMaskCanvas.drawBitmap(redBuffer, 0, 0, null);
        } else {
            redBuffer = scratchBitmap;
            redBuffer.eraseColor(Color.TRANSPARENT);
        }

        // The session's records are popped before replaying trailing blue paths, so only the paths
        // left below the session are redrawn.
        popColorKillUndoRecords();

        drawUndoPaths(resultMaskCanvas);

        // pathTool applies the session's paths, clipped by the mask, into resultMask using the red
        // base; afterwards only a decompressed temporary is released.
        pathTool.applyPathsWithMask(resultMaskCanvas, redBuffer, colorKiller.getMask());

        if (savedRedBuffer != null) {
            BitmapStore.release(redBuffer);
        }

        colorKiller.reset();
        pathTool.clearCurrentPath();

        // The snapshot is taken after the paths are applied, so it holds the committed result.
        byte[] redBufferCompressed = BitmapStore.compress(resultMask);
        UndoRecord record = new UndoRecord();
        record.type = 3;
        // The type 3 record keeps the buffer from before the commit, so undoColorKillRecord
        // restores the earlier reds. savedRedBuffer then becomes the new snapshot.
        record.redBuffer = savedRedBuffer;
        record.id = colorKillSession;
        undoStack.add(record);
        AppLog.log(TAG, "commitColorKill: pushed to stack. Stack size %d", undoStack.size());

        savedRedBuffer = redBufferCompressed;
        switchToSimpleEdit();
        AppLog.log(TAG, "commitColorKill: finished in %d ms", (System.currentTimeMillis() - start));
    }

    private void drawUndoPaths(Canvas canvas) {
        // Finds the start of the run of path records at the top of the stack and draws them in
        // stack order. Example: [type 1, blue A, blue B] draws A then B; a path-less top record
        // draws nothing.
        int index = -1;

        if (!undoStack.isEmpty()) {
            for (int i = undoStack.size() - 1; i >= 0; i--) {
                UndoRecord record = undoStack.get(i);
                if (record.path == null) {
                    break;
                }
                index = i;
            }
        }
        if (index >= 0) {
            for (int i = index; i < undoStack.size(); i++) {
                UndoRecord record = undoStack.get(i);
                canvas.drawPath(record.path.path, record.path.paint);
            }
        }
    }

    private void popColorKillUndoRecords() {
        AppLog.log(TAG, "popColorKillUndoRecords: stack size %d", undoStack.size());
        if (undoStack.isEmpty()) {
            return;
        }
        UndoRecord record = undoStack.get(undoStack.size() - 1);
        int poppedCount = 0;
        // Pops from the top while records carry the current session id. Example: with session 2,
        // [path id 0, id 2, id 2] keeps only the id 0 path.
        while (record != null && record.id == colorKillSession) {
            poppedCount++;
            undoStack.remove(undoStack.size() - 1);
            if (undoStack.isEmpty()) {
                record = null;
            } else {
                record = undoStack.get(undoStack.size() - 1);
            }
        }
        AppLog.log(TAG, "popColorKillUndoRecords: popped %d records", poppedCount);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setBrushType(BrushType type) {
        AppLog.log(TAG, "setBrushType: type=%s", type);
        invalidate();

        // Picking a red or blue pen leaves color eraser mode for simple editing.
        if (state == State.COLOR_ERASER) {
            switch (type) {
                case RED_PEN:
                case BLUE_PEN:
                    setState(State.SIMPLE_EDIT);
                    break;
            }
        }

        switch (type) {
            case RED_PEN:
                pathTool.setPenType(PathTool.PEN_RED);
                break;
            case BLUE_PEN:
                pathTool.setPenType(PathTool.PEN_BLUE);
                break;
            case SMART_ERASER:
                throw new Error("NOT implemented");
            // The yellow pen sets no pen type; it switches touches to sky pixel selection.
            case YELLOW_PEN:
                setState(State.SELECT_SKY_PIXEL);
                break;
        }

        brushType = type;
        invalidate();
    }

    private void setState(State newState) {
        AppLog.log(TAG, "setState: state=%s, prev=%s", newState, state);
        state = newState;
    }

    public boolean isPhotoLoaded() {
        return photoLoaded;
    }

    private int photoWidth;

    public int getMaskColor() {
        return 0xB5000000;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photoBitmap, Bitmap maskBitmap) {
        AppLog.log(TAG, "setPhoto: %s", photoBitmap);
        // Fresh matrices and a reset transformer drop any pan and zoom left from a previous photo.
        drawMatrix = new Matrix();
        invertedDrawMatrix = new Matrix();

        transformer.reset();

        this.photoHeight = photoBitmap.getHeight();
        this.photoWidth = photoBitmap.getWidth();

        resultMask = BitmapStore.copy(photoBitmap);
        resultMaskCanvas = new Canvas(resultMask);

        if (maskBitmap != null) {
            resultMaskCanvas.drawBitmap(maskBitmap, 0, 0, null);
            // The incoming mask is drawn in and then recycled, so the caller must not use it
            // afterwards. Its compressed form serves both as the first undo base and as the reset
            // state.
            maskBitmap.recycle();

            savedRedBuffer = BitmapStore.compress(resultMask);
            originalState = savedRedBuffer;
        }

        drawCache = BitmapStore.copy(photoBitmap);
        drawCacheCanvas = new Canvas(drawCache);

        // Rotation is applied first, then fit scaling and centering are appended after it.
        BitmapUtils.applyRotation(drawMatrix, rotation, photoWidth, photoHeight);

        int canvasH = getHeight();
        int canvasW = getWidth();

        float w = photoBitmap.getWidth();
        float h = photoBitmap.getHeight();
        photoRect = new RectF(0, 0, w, h);

        // The swap gives the on-screen size of a quarter-turned photo.
        if ((rotation / 90) % 2 != 0) {
            float t = w; w = h; h = t;
        }
        // Fits the on-screen size into the view minus insets; the transformer is told the same
        // scale.
        float scale = BitmapUtils.fitScale(canvasW - (insets.left + insets.right), canvasH - (insets.top + insets.bottom), (int)w, (int)h);

        transformer.setScale(scale);
        drawMatrix.postScale(scale, scale);

        // Centers across the whole view without subtracting insets. Example: canvasW 1080, width
        // 4000 and scale 0.25 give dx = (1080 - 1000) / 2 = 40.
        int dx = (canvasW - (int)(w * scale)) / 2;
        int dy = (canvasH - (int)(h * scale)) / 2;
        drawMatrix.postTranslate(dx, dy);

        drawMatrix.invert(invertedDrawMatrix);

        this.photo = photoBitmap;
        this.paddingY = 0;
        this.paddingX = 0;

        // The transformer's minimum scale is the one that fits the photo into half the view's
        // width and height.
        transformer.setMinScale(BitmapUtils.fitScale(canvasW / 2, canvasH / 2, (int)w, (int)h));

        colorKiller.updatePhotoRect();

        overlay.startStroke();

        AppLog.log(TAG, "setPhoto: w=%d, h=%d, rot=%d", (int)w, (int)h, rotation);

        // Set before buildDrawCache, which returns early while the photo counts as unloaded.
        this.photoLoaded = true;

        // The scratch bitmap has the unrotated photo size, matching the mask and the editor cache.
        this.scratchBitmap = BitmapStore.create(photoWidth, photoHeight);
        this.scratchCanvas = new Canvas(scratchBitmap);

        // The first composite is built here; later rebuilds reuse the editorCache created now.
        buildDrawCache();

        requestLayout();
        invalidate();
    }

    public void resetChanges() {
        AppLog.log(TAG, "resetChanges");
        // Clears the undo state of this view, the color killer and pathTool, then puts resultMask
        // back to setPhoto's mask or drops it.
        colorKiller.clearUndoStack();
        pathTool.clear();
        undoStack.clear();
        if (originalState != null) {
            BitmapStore.release(resultMask);
            resultMask = BitmapStore.decompress(originalState);
            resultMaskCanvas.setBitmap(resultMask);
        } else {
            BitmapStore.release(resultMask);
            resultMask = null;
            resultMaskCanvas.setBitmap(null);
        }
    }

    public void recycle() {
        AppLog.log(TAG, "recycle");
        // Touch is disabled first. Each bitmap is handed back to BitmapStore and its field nulled,
        // so a second call skips what is already gone.
        touchEnabled = false;
        if (colorKiller != null) {
            colorKiller.release();
            colorKiller = null;
        }

        BitmapStore.release(editorCache);
        editorCache = null;
        if (editorCacheCanvas != null) {
            editorCacheCanvas.setBitmap(null);
        }
        editorCacheCanvas = null;

        BitmapStore.release(resultMask);
        resultMask = null;
        if (resultMaskCanvas != null) {
            resultMaskCanvas.setBitmap(null);
        }
        resultMaskCanvas = null;

        if (overlay != null) {
            overlay.releaseEraser();
            overlay = null;
        }

        if (drawCache != null) {
            drawCacheCanvas.setBitmap(null);
            BitmapStore.release(drawCache);
            drawCache = null;
        }
        if (scratchBitmap != null) {
            BitmapStore.release(scratchBitmap);
            scratchCanvas.setBitmap(null);
            scratchBitmap = null;
        }
        // With photoLoaded false, onDraw draws nothing and handleTouch consumes nothing.
        photoLoaded = false;
    }

    public Bitmap getRotatedPhoto() {
        // Builds a new bitmap on each call; see rotateBitmap for how it is composed.
        return rotateBitmap(photo);
    }

    public Bitmap getResultMask() {
        return resultMask;
    }

    public void setResultMask(Bitmap resultMask) {
        this.resultMask = resultMask;
        // A null mask marks the photo as unloaded, which stops drawing and touch handling.
        if (resultMask == null) {
            photoLoaded = false;
        }
    }

    public void setColorKillerUiCallback(ColorKillerUiCallback callback) {
        this.callback = callback;
    }

    public State getState() {
        return state;
    }

    public void setOnEditEventListener(EditEventListener listener) {
        editListener = listener;
    }

    public boolean hasColorKillMask() {
        return colorKiller.getMask() != null;
    }

    public void setInsets(int left, int top, int right, int bottom) {
        insets = new Insets(left, top, right, bottom);
    }

    public void setPhotoRotation(int degrees) {
        // Read by setPhoto, so it has to be set before setPhoto to affect the fit. The degrees are
        // also passed to the overlay's setStrength.
        this.rotation = degrees;
        overlay.setStrength(degrees);
    }

    public boolean isPathActive() {
        return pathTool.hasActivePath();
    }
}
