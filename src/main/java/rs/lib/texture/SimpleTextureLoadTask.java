/*
 * Fills a texture's pixel buffer as a task, either from a bitmap cache or from a child
 * BitmapRequestLoadTask. Constructors take a texture from the SceneRenderer by path or Android
 * resource id, or wrap an existing texture. doStart runs on a live thread controller and ends at
 * once if pixels are already present or the cache has the bitmap; otherwise it starts the child
 * load and waits for its finish signal. The listener clears the pending child, checks the
 * renderer, cancellation and errors, and then gives the buffer to the texture or releases it.
 * doCancel detaches from and cancels any pending child.
 */
package rs.lib.texture;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import rs.lib.AppLog;
import rs.lib.TaskError;
import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.BitmapRequestLoadTask;
import rs.lib.bitmap.NativeBuffer;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.TaskEvent;

public class SimpleTextureLoadTask extends TextureNode {
    /**
     * Renderer that created or owns the texture; its name is passed to every child load request.
     */
    private SceneRenderer textureManager;
    /**
     * Set only while a child load is pending; cleared when it finishes or on cancel, so doCancel
     * can tell whether anything is in flight.
     */
    private BitmapRequestLoadTask loadTask;

    public SimpleTextureLoadTask(SceneRenderer textureManager, String url) {
        // Defaults to treating the url as an assets path.
        this(textureManager, url, true);
    }

    public SimpleTextureLoadTask(SceneRenderer textureManager, String url, boolean assetsPath) {
        super(textureManager.loadTexture(url, assetsPath));
        setName(url);
        this.textureManager = textureManager;
        // Loading constructors require a live thread controller and throw otherwise, naming the
        // path in the message.
        if (!getThreadController().isAlive()) throw new RuntimeException("main thread, path=" + url);
    }

    public SimpleTextureLoadTask(SceneRenderer textureManager, Context context, int resourceId, int scaleLevel) {
        super(textureManager.loadTextureFromContext(context, resourceId, scaleLevel));
        setName("resource:" + resourceId);
        this.textureManager = textureManager;
        // Same thread check as the path constructor, with the resource id in the message.
        if (!getThreadController().isAlive()) throw new RuntimeException("main thread, resourceId=" + resourceId);
    }

    /**
     * Expose existing texture to the task.
     */
    public SimpleTextureLoadTask(rs.lib.texture.Texture texture) {
        super(texture);
        setName(texture.getPath());
        // No thread check here; the renderer comes from the texture's own manager, so wrapping an
        // already loaded texture can happen anywhere.
        textureManager = texture.getTextureManager().getRenderer();
    }


    @Override
    protected void doStart() {
        // Every load step below touches GL-side state, so it must run on the live thread
        // controller.
        if (!getThreadController().isAlive()) {
            throw new RuntimeException("main thread, expecting GL thread");
        }
        if (AppLog.frameLogging) AppLog.log("SimpleTextureLoadTask.doStart(), path=" + myBaseTexture.getPath() + ", resourceId=" + myBaseTexture.getResourceId());

        // Pixels already present, for example from an earlier load of a shared texture, so nothing
        // is fetched.
        if (myBaseTexture.getPixelBuffer() != null) {
            done();
            return;
        }

        String path = myBaseTexture.getPath();
        boolean urlIsAsset = myBaseTexture.isAssetsPath();
        Context context = myBaseTexture.getContext();
        int resourceId = myBaseTexture.getResourceId();
        if (path != null) {
            // A cache hit is applied and finished in the same call, so no listener is ever
            // registered for it. It takes a reference first, which the texture gives back when it
            // releases the buffer.
            NativeBuffer nativeBuffer = BitmapManager.getInstance().getBitmap(path, urlIsAsset);
            if (nativeBuffer != null) {
                BitmapManager.getInstance().requestBitmap2(path, urlIsAsset);
                applyBitmapData(nativeBuffer);
                done();
                return;
            }
            loadTask = new BitmapRequestLoadTask(path, urlIsAsset, textureManager.name);
        }
        else if((context == null) || (resourceId == -1)) {
            throw new IllegalStateException("Unexpected input, path=" + path + ", resourceId=" + resourceId);
        }
        else {
            // The resource branch mirrors the path branch: on a cache hit it takes a reference,
            // applies the buffer and finishes synchronously.
            NativeBuffer bitmap = BitmapManager.getInstance().getBitmap(context, resourceId);
            if (bitmap != null) {
                BitmapManager.getInstance().requestBitmap3(context, resourceId);
                applyBitmapData(bitmap);
                done();
                return;
            }
            loadTask = new BitmapRequestLoadTask(context, resourceId, textureManager.name);
        }
        // The listener is attached before start(), so a finish dispatched during start() is still
        // handled.
        loadTask.getOnFinishSignal().add(loadListener);
        loadTask.start();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        //nothing
    }

    @Override
    protected void doCancel() {
        // Nothing is pending after a cache hit, after an early finish, or once the listener has
        // run.
        if ((loadTask == null)) {
            return;
        }
        // The listener is removed first, so the finish signal from the child's own cancellation is
        // not handled as a load result.
        loadTask.getOnFinishSignal().remove(loadListener);
        loadTask.cancel();
        loadTask = null;
    }


    private final Listener loadListener = new Listener() {
        @Override
        public void onEvent(Object e) {
            onLoadFinished((Event)e);
        }
        public void onLoadFinished(Event e) {
            // Cleared first, so a cancel arriving after this point finds no child to cancel.
            loadTask = null;
            BitmapRequestLoadTask task = (BitmapRequestLoadTask)((TaskEvent)e).getTypedTarget();
            task.getOnFinishSignal().remove(this);

            // Checks run in a fixed order: renderer missing, renderer disposed, child cancelled,
            // child error, missing buffer, unwanted buffer, and only then apply. Renderer problems
            // are reported with the task's name and flags and end in an error.
            SceneRenderer r = myBaseTexture.getTextureManager().getRenderer();
            if (r == null) {
                Crashlytics.setString("key", "name=" + getName());
                Crashlytics.setBool("myIsCancelled", isCancelled());
                Crashlytics.setBool("myIsDisposed", getMyIsDisposed());
                Crashlytics.logException(new IllegalStateException("PixiRenderer is null, skipped"));
                errorFinish(new TaskError("error", "renderer is null"));
            } else if (r.isDisposed()) {
                Crashlytics.setString("key", "name=" + getName());
                Crashlytics.setBool("myIsCancelled", isCancelled());
                Crashlytics.setBool("myIsDisposed", getMyIsDisposed());
                Crashlytics.logException(new IllegalStateException("PixiRenderer is already disposed, skipped"));
                errorFinish(new TaskError("error", "renderer is null"));
            } else if (task.isCancelled()) {
                // A cancelled child cancels this task too, rather than finishing it with an error.
                cancel();
            } else if (task.getError() != null) {
                errorFinish(task.getError());
            } else {
                NativeBuffer nb = task.getPixelBuffer();
                // No error and no buffer is treated as a failure; the message records the child's
                // state and the child is released.
                if (nb == null) {
                    String errorMessage = "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null"
                            + ", path=" + myBaseTexture.getPath()
                            + ", error=" + task.getError()
                            + ", cancelled=" + task.isCancelled()
                            + ", finished=" + task.isFinished();
                    AppLog.logSevere(errorMessage);
                    task.release();
                    errorFinish(new TaskError("error", errorMessage));
                } else if ((myBaseTexture.isDisposed()) || (myBaseTexture.getPixelBuffer() != null)) {
                    task.release();
                    done();
                } else {
                    // Tags the report with name and label, then throws instead of applying data
                    // without a thread controller.
                    if (getThreadController() == null) {
                        Crashlytics.setString("name", getName());
                        Crashlytics.setString("label", getMyLabel());
                        throw new IllegalStateException("glThreadController is null");
                    }

                    applyBitmapData(nb);
                    done();
                }
            }
        }
    };

    /**
     * The texture takes over the buffer and the reference acquired for it.
     */
    private void applyBitmapData(NativeBuffer nativeBuffer) {
        int h = nativeBuffer.getHeight();
        myBaseTexture.setPixelBuffer(nativeBuffer);
    }

    /**
     * Builds tasks that wrap one existing texture through the single-argument constructor, so
     * create() does no loading and no thread check.
     */
    static public class Factory extends TextureNode.Builder {
        private final Texture baseTexture;

        public Factory(Texture texture) {
            baseTexture = texture;
        }

        @Override
        public TextureNode create() {
            return new SimpleTextureLoadTask(baseTexture);
        }
    }
}
