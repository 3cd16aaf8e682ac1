/*
 * Gives a caller one reference-counted pixel buffer for a path or resource, reusing the cache and
 * any load already running for it. doStart takes a reference through BitmapManager and finishes at
 * once on a cache hit. On a miss, it goes to the main thread controller and joins a pending
 * BitmapLoadTask for the same key or starts a new one, listening on its finish signal. The
 * listener copies the result and finishes this task on its own thread controller. The reference
 * taken at start is given back by release(), which doCancel also calls.
 */
package rs.lib.bitmap;

import android.content.Context;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.util.HexFormatter;

public class BitmapRequestLoadTask extends Task2 {
    private NativeBuffer pixelBuffer;
    private String path;
    private boolean fromAssets;
    private BitmapLoadTask loadTask;
    /**
     * Finish handler for whichever BitmapLoadTask this request waits on; it is removed in the
     * handler itself or in doCancel.
     */
    private Listener listener = new Listener() {
        @Override
        public void onEvent(Object e) {
            onLoadFinish((Event) e);
        }

        // If this request was cancelled meanwhile, the event is ignored.
        public void onLoadFinish(rs.lib.core.event.Event kid) {
            if (!BitmapRequestLoadTask.this.isCancelled()) {
                BitmapLoadTask task = (BitmapLoadTask) ((TaskEvent) kid).getTypedTarget();
                if (AppLog.memoryLogging)
                    AppLog.log("BitmapRequestLoadTask, LoadTask.onLoadFinish(), " + BitmapRequestLoadTask.this.getName()
                            + ", cancelled=" + task.isCancelled() + ", task=" + HexFormatter.INSTANCE.toHex(task.hashCode()));
                // Detaches first, so the finished load keeps no reference to this request.
                task.getOnFinishSignal().remove(this);
                // The shared load was cancelled, so there is no buffer to hand out.
                if (task.isCancelled()) {
                    BitmapRequestLoadTask.this.errorFinish(new TaskError("error", "Cancelled"));
                } else {
                    // Buffer and error are read now, during the finish event, not inside the
                    // posted lambda, because BitmapLoadTask.onLoadFinish sets its pixelBuffer to
                    // null after done() returns.
                    NativeBuffer pixelBuffer = task.getPixelBuffer();
                    final TaskError error = task.getError();
                    if (error == null && pixelBuffer == null) {
                        throw new IllegalStateException("PixelBuffer is null with no error, myPath=" + BitmapRequestLoadTask.this.path);
                    }

                    // State changes and the finish happen on this task's own thread controller.
                    // isCancelled is checked again because a cancel can land between the event and
                    // this callback.
                    BitmapRequestLoadTask.this.getThreadController().callSoon( () -> {
                        BitmapRequestLoadTask.this.loadTask = null;
                        BitmapRequestLoadTask.this.pixelBuffer = pixelBuffer;
                        if (error != null) {
                            BitmapRequestLoadTask.this.errorFinish(error);
                        } else if (!BitmapRequestLoadTask.this.isCancelled()) {
                            BitmapRequestLoadTask.this.done();
                        }
                        return null;
                    });
                }
            }
        }
    };

    private int resourceId = -1;
    private Context context;

    /**
     * name is only a label; the task name becomes, for example, "sky-path=landscape/sky.png".
     */
    public BitmapRequestLoadTask(String myPath, boolean inAssets, String name) {
        this.path = myPath;
        this.fromAssets = inAssets;
        this.setName(name + "-path=" + myPath);
    }

    public BitmapRequestLoadTask(Context context, int resourceId, String name) {
        this.context = context;
        this.resourceId = resourceId;
        this.setName(name + "-resourceId=" + resourceId);
    }

    /**
     * findCachedBuffer runs first and always adds one reference, hit or miss, which release()
     * later gives back.
     */
    @Override
    protected void doStart() {
        if (AppLog.memoryLogging) AppLog.log("BitmapRequestLoadTask.doStart(), " + this.getName());
        this.pixelBuffer = this.findCachedBuffer();
        if (this.pixelBuffer != null) {
            this.done();
        } else {
            // On a miss, the rest runs on the main thread controller, so load lookups and starts
            // from all requests happen on one thread.
            Engine.getInstance().mainThreadController.callSoon(() -> {
                if (!BitmapRequestLoadTask.this.isCancelled()) {
                    // A load already running for the same key is joined instead of starting a
                    // second one.
                    BitmapLoadTask loadTask = BitmapRequestLoadTask.this.findCachedLoadTask();
                    if (loadTask != null) {
                        loadTask.getOnFinishSignal().add(BitmapRequestLoadTask.this.listener);
                        BitmapRequestLoadTask.this.loadTask = loadTask;
                    } else {
                        // Second cache check, since a load may have finished between the first
                        // check and this callback. No reference is added here; the one from
                        // findCachedBuffer covers it.
                        BitmapRequestLoadTask.this.pixelBuffer = BitmapManager.getInstance().getBitmap(BitmapRequestLoadTask.this.path, BitmapRequestLoadTask.this.fromAssets);
                        if (BitmapRequestLoadTask.this.pixelBuffer != null) {
                            BitmapRequestLoadTask.this.getThreadController().callSoon( () -> {
                                BitmapRequestLoadTask.this.done();
                                return null;
                                }
                            );
                        } else {
                            // A path takes precedence over a resource id when choosing the
                            // BitmapLoadTask constructor.
                            if (BitmapRequestLoadTask.this.path != null) {
                                loadTask = new BitmapLoadTask(BitmapRequestLoadTask.this.path, BitmapRequestLoadTask.this.fromAssets);
                            } else if (BitmapRequestLoadTask.this.context != null) {
                                loadTask = new BitmapLoadTask(BitmapRequestLoadTask.this.context, BitmapRequestLoadTask.this.resourceId);
                            } else {
                                throw new IllegalStateException("Unexpected input, myPath=" + BitmapRequestLoadTask.this.path
                                        + ", myContext=" + BitmapRequestLoadTask.this.context);
                            }

                            // Listener and loadTask are set before start(), so the finish event
                            // has a handler and doCancel can find the load.
                            loadTask.getOnFinishSignal().add(BitmapRequestLoadTask.this.listener);
                            BitmapRequestLoadTask.this.loadTask = loadTask;
                            loadTask.start();
                        }
                    }
                }

                return null;
            });
        }
    }

    /**
     * Detaching is posted to the main thread controller, where loadTask is set, but the reference
     * is given back immediately. If it was the last one, the manager also cancels the shared load.
     * A cancelled request therefore needs no further release() call.
     */
    @Override
    protected void doCancel() {
        if (AppLog.memoryLogging) AppLog.log("BitmapRequestLoadTask.doCancel(), " + this.getName());
        Engine.getInstance().mainThreadController.callSoon(() -> {
            if (BitmapRequestLoadTask.this.loadTask != null) {
                BitmapRequestLoadTask.this.loadTask.getOnFinishSignal().remove(BitmapRequestLoadTask.this.listener);
                BitmapRequestLoadTask.this.loadTask = null;
            }

            return null;
        });
        this.release();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        if (AppLog.memoryLogging) AppLog.log("BitmapRequestLoadTask.doFinish(), " + this.getName());
    }

    public NativeBuffer getPixelBuffer() {
        return this.pixelBuffer;
    }

    /**
     * Adds a reference as a side effect, so it must be called once per start.
     */
    private NativeBuffer findCachedBuffer() {
        return this.resourceId != -1 ? BitmapManager.getInstance().requestBitmap3(this.context, this.resourceId)
                : BitmapManager.getInstance().requestBitmap2(this.path, this.fromAssets);
    }

    /**
     * Read-only: returns the manager's running load task for this key, or null.
     */
    private BitmapLoadTask findCachedLoadTask() {
        return this.resourceId != -1 ? BitmapManager.getInstance().getLoadTask(this.context, this.resourceId)
                : BitmapManager.getInstance().getLoadTask(this.path, this.fromAssets);
    }

    /**
     * Gives back the reference taken in doStart and drops the local pointer. The manager frees the
     * buffer only when no other request holds the key.
     */
    public void release() {
        if (this.resourceId != -1) {
            BitmapManager.getInstance().releaseBitmap3(this.context, this.resourceId);
        } else {
            BitmapManager.getInstance().releaseBitmap2(this.path, this.fromAssets);
        }

        this.pixelBuffer = null;
    }

    @Override
    public String toString() {
        return super.toString() + ", myPath=" + this.path;
    }

}
