/*
 * Turns a tap on the photo into a color-kill step applied by a ColorKiller to a mask bitmap,
 * keeping PNG snapshots for undo. A touch on the UI thread samples the photo pixel, then messages
 * pass UI to worker to UI: INIT hands the photo to the ColorKiller, PREPARE on the worker builds
 * or saves the mask, kills the sampled color and starts compressing the mask, and READY reports
 * completion. maskReady is closed while a compression runs; undo, reset and reloadMask block on it
 * before touching mask or maskBytes.
 */
package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import yo.lib.skyeraser.colorkill.ColorKiller;
import yo.skyeraser.core.bitmap.BitmapUtil;
import yo.skyeraser.util.AppLog;

public class ColorKillController implements Handler.Callback {
    private static final String TAG = "ColorKillController";

    /**
     * INIT is handled on the UI thread, PREPARE on the worker thread and READY back on the UI
     * thread.
     */
    private static final int INIT_COLOR_KILLER = 2;
    private static final int PREPARE_COLOR_KILLER = 3;
    private static final int READY_COLOR_KILLER = 4;

    private long touchTime = 0;
    private float touchX = 0;
    private float touchY = 0;
    private boolean active;
    private RectF photoRect;
    private DrawingView drawingView;
    private ColorKiller colorKiller;
    private Bitmap mask;
    private ColorKillListener listener;
    private Handler workerHandler;
    private Handler uiHandler;
    private ColorSample sample; // sampled color
    private boolean preparingMask;
    /**
     * Open when maskBytes matches mask; closed from compressMaskAsync until the worker finishes
     * compressing.
     */
    private ConditionVariable maskReady;
    /**
     * PNG bytes of the current mask, or null while the mask has not been compressed yet.
     */
    private byte[] maskBytes;
    private boolean released;
    /**
     * Compressed masks from before each kill, newest last.
     */
    private List<byte[]> undoStack = new ArrayList<>();

    public ColorKillController(DrawingView drawingView) {
        this.drawingView = drawingView;
        colorKiller = new ColorKiller(drawingView.getMaskColor());
        HandlerThread ht = new HandlerThread(TAG + " handler thread");
        ht.start();
        workerHandler = new Handler(ht.getLooper(), this);
        // Bound to the looper of the constructing thread, so the controller must be built on a
        // thread that has a looper.
        uiHandler = new Handler(this);
        maskReady = new ConditionVariable();
        // Starts open so a block call returns at once when no compression has run.
        maskReady.open();


    }

    /**
     * Must run before a touch is released, since onTouch tests the tap point against photoRect.
     */
    public void updatePhotoRect() {
        Bitmap photo = drawingView.getPhoto();
        photoRect = new RectF(0, 0, photo.getWidth(), photo.getHeight());
    }

    public void release() {
        released = true;
        // Posted to the worker so it runs after any queued kill or compression; released also
        // keeps onColorKillDone from reaching the listener.
        workerHandler.post(this::releaseResources);
    }

    // runs on background thread
    private void releaseResources() {
        workerHandler.getLooper().quit();
        workerHandler = null;

        colorKiller.release();
        colorKiller = null;

        BitmapUtil.recycleBitmap(mask);
        mask = null;

        if (!undoStack.isEmpty()) {
            undoStack.clear();
        }
    }

    public void undo() {
        AppLog.d(TAG, "undo: stack size %d", undoStack.size());
        if (mask == null) {
            AppLog.d(TAG, "undo: nothing to do");
            return;
        }

        // The current mask is dropped even with an empty stack, so undoing the first kill leaves
        // no mask.
        // wait for mask compression
        maskReady.block();
        BitmapUtil.recycleBitmap(mask);
        mask = null;
        maskBytes = null;

        if (!undoStack.isEmpty()) {
            long t = System.currentTimeMillis();
            // The popped bytes become maskBytes, so the next kill can push them again without
            // recompressing.
            maskBytes = undoStack.remove(undoStack.size() - 1);
            mask = BitmapUtil.decodeBitmap(maskBytes);
            AppLog.d(TAG, "undo: restoring from stack time %d ms", System.currentTimeMillis() - t);
        }
    }

    private void startColorKill(int x, int y) {
        AppLog.d(TAG, "onStartColorKill: x=%d, y=%d", x, y);
        if (listener != null) {
            listener.onColorKillStart();
        }
        sample = new ColorSample();
        sample.color = drawingView.getPhoto().getPixel(x, y);
        sample.x = x;
        sample.y = y;
        // Sent through the UI handler, so the kill starts on a later turn of the UI loop rather
        // than inside the touch handler.
        uiHandler.obtainMessage(INIT_COLOR_KILLER).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        AppLog.v(TAG, "handleMessage: %s", msg);
        switch (msg.what) {
            case INIT_COLOR_KILLER:
                colorKiller.setPhoto(drawingView.getPhoto());
                workerHandler.obtainMessage(PREPARE_COLOR_KILLER).sendToTarget();
                break;
            case PREPARE_COLOR_KILLER:
                prepareMask();
                colorKiller.setMask(mask);
                colorKiller.setTargetColor(sample.color);
                colorKiller.killColorAt(sample.x, sample.y);
                compressMaskAsync();
                if (listener != null) {
                    // onMaskUpdated is called on the worker thread, not the UI thread.
                    listener.onMaskUpdated();
                }
                uiHandler.obtainMessage(READY_COLOR_KILLER).sendToTarget();
                break;
            case READY_COLOR_KILLER:
                onColorKillFinished();
                break;
        }
        return true;

    }

    // blocking goodness
    private byte[] getMaskBytes() {
        maskReady.block();
        return maskBytes;
    }

    private void compressMaskAsync() {
        AppLog.d(TAG, "compressAsync:");
        // Closed before posting, so a block call made before the worker reaches the task still
        // waits.
        maskReady.close();
        workerHandler.post(() -> {
            compressMask();
            maskReady.open();
        });
    }

    // runs on worker thread
    private void compressMask() {
        AppLog.d(TAG, "compressMask: ...");
        long t = System.currentTimeMillis();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        mask.compress(Bitmap.CompressFormat.PNG, 100, os);
        maskBytes = os.toByteArray();
        AppLog.d(TAG, "compressMask: finished in %d ms", System.currentTimeMillis() - t);
    }

    // worker thread
    private void prepareMask() {
        preparingMask = true;

        if (mask != null) {
            // Pushes the mask from before this kill. The block waits for the earlier compression,
            // which was posted to this same worker queue ahead of this message and so has already
            // run.
            undoStack.add(getMaskBytes());
            AppLog.d(TAG, "prepareMask: saving mask to stack. Stack size %d", undoStack.size());
        }

        if (mask == null) {
            // First kill: the mask starts as a copy of the photo and has no compressed bytes yet.
            mask = BitmapUtil.copyBitmap(drawingView.getPhoto());
            maskBytes = null;
        }
        preparingMask = false;
    }

    public void onTouch(MotionEvent e, float x, float y) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            active = true;
            recordTouch(System.currentTimeMillis(), x, y);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            // The color is taken at the last recorded touch point, not where the finger lifted.
            float x1 = touchX;
            float y1 = touchY;
            if (active && photoRect.contains(x1, y1)) {
                startColorKill((int) x1, (int) y1);
            }
            active = false;
        } else {
            // Moves refresh the recorded point at most every 250 ms; a move 100 ms after the down
            // keeps the down position.
            long dt = System.currentTimeMillis() - touchTime;
            if (dt >= 250L) {
                recordTouch(System.currentTimeMillis(), x, y);
            }
        }

        drawingView.invalidate();

    }

    private void recordTouch(long time, float x, float y) {
        touchTime = time;
        touchX = x;
        touchY = y;
    }

    private void onColorKillFinished() {
        AppLog.d(TAG, "onColorKillFinished");
        if (!released && listener != null) {
            listener.onColorKillDone();
        }
    }

    public void deactivate() {
        active = false;
    }

    public void setListener(ColorKillListener l) {
        listener = l;
    }

    public Bitmap getMask() {
        return mask;
    }

    public void reloadMask() {
        // Blocks until compression finishes; with no bytes the current mask is kept as it is.
        byte[] bytes = getMaskBytes();
        boolean hasMask = bytes != null;
        AppLog.d(TAG, "reloadMask: hasMask=%b", hasMask);
        if (hasMask) {
            BitmapUtil.recycleBitmap(mask);
            mask = BitmapUtil.decodeBitmap(bytes);
        }
    }

    public void reset() {
        AppLog.d(TAG, "reset");
        maskReady.block(); // wait for compression
        BitmapUtil.recycleBitmap(mask);
        mask = null;
        maskBytes = null;
        undoStack.clear();
    }

    public boolean hasMask() {
        return mask != null;
    }

    public Handler getWorkerHandler() {
        return workerHandler;
    }

    public void clearUndoStack() {
        undoStack.clear();
    }

    public interface ColorKillListener {
        void onColorKillStart();

        void onColorKillDone();

        void onMaskUpdated();
    }

    private class ColorSample {
        int color;
        int x;
        int y;
    }

}
