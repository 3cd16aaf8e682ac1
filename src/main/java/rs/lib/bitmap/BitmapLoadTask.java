/*
 * Decodes one image into a NativeBuffer on its own background thread and reports the result to
 * BitmapManager. The source is an asset, a file path or a raw resource id, and the key from getKey
 * ties the task to its manager entry. doStart registers the task with the manager and starts a
 * Loader thread. Loader.run either reads the PNG size from the header and lets a native buffer
 * fill itself, or decodes through BitmapFactory, then posts onLoadFinish to the task's thread
 * controller. onLoadFinish releases the buffer on cancel or error; otherwise the manager adopts it
 * before done().
 */
package rs.lib.bitmap;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.core.BuildFlags;
import rs.lib.task.Task2;
import rs.lib.gl.TextureUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;

public class BitmapLoadTask extends Task2 {
    private String path;
    private boolean fromAssets;
    private NativeBuffer pixelBuffer;
    private Loader loader;
    private static long threadCount = 0L;
    public static boolean pngLoadEnabled = true;
    private int resourceId = -1;
    private Context context;

    /**
     * Path-based task. fromAssets picks AssetManager.open over plain file access and also adds the
     * "assets:" prefix to the key. resourceId stays -1, which getKey reads as "no resource".
     */
    public BitmapLoadTask(String myPath, boolean inAssets) {
        this.path = myPath;
        this.fromAssets = inAssets;
        this.setName(myPath);
    }

    /**
     * Resource-based task. path stays null, so Loader.run never takes the PNG branch, and
     * decodeBitmap falls through to openRawResource.
     */
    public BitmapLoadTask(Context context, int resourceId) {
        this.context = context;
        this.resourceId = resourceId;
        this.setName("resource=" + resourceId);
    }

    @Override
    protected void doStart() {
        if (AppLog.memoryLogging) AppLog.log("BitmapLoadTask.doStart(), key=" + this.getKey());
        // Fails the task instead of throwing when BitmapManager.init has not run yet.
        if (BitmapManager.getInstance() == null) {
            this.errorFinish(new TaskError("error", "BitmapManager is not initialized yet"));
        } else {
            // Records this task in the cache entry for getKey, so later requests for the same key
            // can wait on it. The entry must already exist, created by requestBitmap2/3; otherwise
            // the manager only logs an assert failure.
            BitmapManager.getInstance().onLoadTaskStart(this);
            // The Loader always gets the manager's AssetManager, but it is only used when
            // fromAssets is set.
            loader = new Loader(BitmapManager.getInstance().getContext().getAssets(), path);
            // lastFlushMillis serves as the total count of started load threads and lastLogMillis
            // as the running count; onLoadFinish decrements the latter. Both only feed the message
            // below.
            AppLog.lastFlushMillis++;
            AppLog.lastLogMillis++;
            try {
                // One new thread per load, so all I/O and decoding happen off the calling thread.
                new Thread(loader).start();
            } catch (OutOfMemoryError e) {
                String message = "Looks like too many download threads, running=" + AppLog.lastLogMillis + ", total="
                        + AppLog.lastFlushMillis + "\n" + AppLog.memoryInfo() + "\ncaused by " + ObjectUtils.stackTraceToString(e);
                // If the thread cannot be created for lack of memory, a RuntimeException is thrown
                // that carries the thread counts and memory info.
                throw new RuntimeException(message);
            }
        }
    }

    /**
     * Runs on the task's thread controller, posted by Loader.run. Every branch calls
     * onLoadTaskFinish, so the manager always clears its loadTask reference. On cancel or error
     * the buffer is released here, because nothing else will take ownership of it.
     */
    private void onLoadFinish(NativeBuffer pixelBuffer, TaskError error) {
        if (AppLog.memoryLogging) AppLog.log("BitmapLoadTask.onLoadFinish(), key=" + this.getKey()
                + ", cancelled=" + this.isCancelled());
        // Balances the increment in doStart, whatever the outcome.
        AppLog.lastLogMillis--;
        // A cancelled task's buffer is freed rather than cached; the manager also skips cancelled
        // tasks when adopting buffers.
        if (this.isCancelled()) {
            if (pixelBuffer != null) {
                pixelBuffer.release(this.getKey());
                // At 4 bytes per pixel, a 2048x1024 buffer logs 8 MB (8388608 / 1000 / 1000 with
                // integer division).
                if (AppLog.memoryLogging) AppLog.log("bitmap released " + pixelBuffer.getWidth() + "x"
                        + pixelBuffer.getHeight() + ", " + pixelBuffer.getWidth() * pixelBuffer.getHeight()
                        * 4 / 1000 / 1000 + " MB, path=" + this.path);
            }
            this.pixelBuffer = null;
            BitmapManager.getInstance().onLoadTaskFinish(this);
        } else {
            this.pixelBuffer = pixelBuffer;
            // The manager ignores the buffer when getError() is set; the error is recorded by
            // errorFinish before the manager is told, so the buffer can be released here without
            // touching the cache.
            if (error != null) {
                if (this.pixelBuffer != null) {
                    this.pixelBuffer.release(this.getKey());
                }
                this.pixelBuffer = null;
                this.errorFinish(error);
                BitmapManager.getInstance().onLoadTaskFinish(this);
            } else {
                // No error and no buffer is reported and turned into a task error, so listeners
                // never see a successful finish without a buffer.
                if (pixelBuffer == null) {
                    Crashlytics.setString("myPath", path);
                    Crashlytics.logException(new IllegalStateException("PixelBuffer is null with no error"));
                    this.errorFinish(new TaskError("error", "bitmap is null, but no error"));
                    BitmapManager.getInstance().onLoadTaskFinish(this);
                } else {
                    // Order matters here. The manager reads getPixelBuffer() and stores it in the
                    // cache entry, so the field must still be set at this point. done() follows,
                    // and the field is cleared only after done() returns.
                    BitmapManager.getInstance().onLoadTaskFinish(this);
                    this.done();
                    // After the handoff the cache entry owns the buffer, so this task drops its
                    // reference.
                    this.pixelBuffer = null;
                }
            }
        }
    }

    /**
     * Must match the key the manager used when it created the entry. Resource tasks use
     * "res:<id>". Path tasks use keyFor(path, fromAssets), for example "assets:sky.png" for an
     * asset or the bare path for a file.
     */
    public String getKey() {
        return resourceId != -1 ? BitmapManager.resourceKey(resourceId) : BitmapManager.keyFor(this.getPath(), this.fromAssets);
    }

    public String getPath() {
        return this.path;
    }

    public NativeBuffer getPixelBuffer() {
        return this.pixelBuffer;
    }

     /**
      * Runs on the thread started in doStart. It writes only its own pixelBuffer field and reads
      * the outer task's fromAssets, context and resourceId, which are set only in the
      * constructors.
      */
     private class Loader implements Runnable {
        private String path;
        private AssetManager assetManager;
        private NativeBuffer pixelBuffer;

        public Loader(AssetManager assetManager, String myPath) {
            this.assetManager = assetManager;
            this.path = myPath;
        }

        @Override
        public void run() {
            TaskError error = null;
            // Only non-null paths ending in ".png" (case-sensitive) use the header-based loader.
            // "a.PNG", resources and other formats go through BitmapFactory.
            boolean isPng = this.path != null && this.path.endsWith(".png");
            // pngLoadEnabled is a static switch; when it is false, every image is decoded by
            // BitmapFactory.
            if (BitmapLoadTask.pngLoadEnabled && isPng) {
                try {
                    this.pixelBuffer = this.loadPng();
                } catch (IOException e) {
                    if (BuildFlags.profilingEnabled) {
                        Crashlytics.setString("myPath", this.path);
                        Crashlytics.logException(new IllegalStateException("Bitmap load error"));
                    }
                    // An unreadable PNG becomes a generic task error with the I/O message as
                    // details, plus an analytics event tagged with the path.
                    error = new TaskError("error", "Bitmap load error");
                    error.setDetails(e.getMessage());
                    Bundle bundle = new Bundle();
                    bundle.putString("path", this.path);
                    Engine.getInstance().firebaseAnalytics.logEvent("bitmap_load_error", bundle);
                } catch (OutOfMemoryError e) {
                    // Running out of memory while allocating or filling the native buffer is
                    // reported as an "outOfMemory" task error instead of ending the thread.
                    Crashlytics.setString("path", this.path);
                    Crashlytics.setString("e", e.getMessage());
                    Crashlytics.logException(new OutOfMemoryError("PNG load"));
                    error = new TaskError("outOfMemory", "Out of memory png load");
                    error.setDetails(e.getMessage());
                    Bundle bundle = new Bundle();
                    bundle.putString("path", this.path);
                    Engine.getInstance().firebaseAnalytics.logEvent("bitmap_load_error_oom", bundle);
                }
            } else {
                try {
                    this.pixelBuffer = this.decodeBitmap();
                    // decodeBitmap returns null only when opening the source threw IOException,
                    // which it has already logged.
                    error = this.pixelBuffer == null ? new TaskError("error", "Unknown error") : null;
                } catch (OutOfMemoryError e) {
                    AppLog.logAnalyticsAssert("BitmapLoadTask.OutOfMemory", "myPath=" + this.path +
                            ", e...\n" + ObjectUtils.stackTraceToString(e));
                    error = new TaskError("outOfMemory", "Out of memory");
                } catch (TaskError te) {
                    // decodeBitmap throws TaskError when decoding yields no bitmap; it is passed
                    // on unchanged so its translated message and details reach listeners.
                    error = te;
                } catch (Error e) {
                    // Any other Error is wrapped with a translated "Error" title and the
                    // throwable's message.
                    error = new TaskError("error", LocaleManager.translate("Error"), e.getMessage());
                }
            }

            // Copied to an effectively final local so the lambda below can capture it.
            TaskError finalError = error;
            // Hands the result back to the task's own thread controller, so onLoadFinish and the
            // manager updates never run on this loader thread.
            BitmapLoadTask.this.getThreadController().callSoon(() -> {
                BitmapLoadTask.this.onLoadFinish(this.pixelBuffer, finalError);
                return null;
            });
        }

        /**
         * Decodes into a temporary Bitmap and copies it into a NativeBuffer. fromAssets opens the
         * asset; otherwise a non-null path is decoded as a file; otherwise context and resourceId
         * must both be set for openRawResource. Returns null on IOException and throws TaskError
         * when no bitmap results.
         */
        private NativeBuffer decodeBitmap() throws TaskError {
            NativeBuffer pixelBuffer;

            try {
                Bitmap bitmap;
                if (BitmapLoadTask.this.fromAssets) {
                    bitmap = BitmapFactory.decodeStream(this.assetManager.open(this.path));
                } else {
                    if (this.path != null) {
                        bitmap = BitmapFactory.decodeFile(this.path);
                    } else {
                        // Having neither a path nor a usable resource is a programming error, so
                        // it raises an unchecked exception rather than a TaskError.
                        if (BitmapLoadTask.this.context == null || BitmapLoadTask.this.resourceId == -1) {
                            throw new IllegalStateException("Unexpected input" + ", myResourceId=" + BitmapLoadTask.this.resourceId
                                    + ", myPath=" + this.path);
                        }
                        bitmap = BitmapFactory.decodeStream(BitmapLoadTask.this.context.getResources()
                                .openRawResource(BitmapLoadTask.this.resourceId));
                    }
                }

                // decodeFile returns null instead of throwing, so the file is checked here to tell
                // "missing" from "undecodable". On the asset branch this check goes through the
                // path as a plain file; the resource branch has no path and counts as undecodable.
                if (bitmap == null) {
                    File file = this.path != null ? new File(this.path) : null;
                    String message;
                    TaskError error;
                    if (file != null && !file.exists()) {
                        error = new TaskError("error", LocaleManager.translate("Landscape load error"));
                        message = "Bitmap file missing, myPath=" + this.path;
                        error.setDetails(message);
                        throw error;
                    } else {
                        AppLog.logAnalyticsAssert("BitmapLoadTask.loadJava(), bitmap is null, but file exists", "myPath=" + this.path);
                        error = new TaskError("error", LocaleManager.translate("Landscape load error"));
                        error.setDetails("Bitmap is null, but file exists");
                        throw error;
                    }
                }

                // The pixels are copied into a native buffer registered under the task key, so the
                // Java Bitmap can be recycled right away.
                pixelBuffer = TextureUtil.createPixelBuffer(bitmap, BitmapLoadTask.this.getKey());
                bitmap.recycle();
            } catch (IOException e) {
                // Covers a missing asset or raw resource, where open throws; run turns the null
                // result into "Unknown error".
                AppLog.logExceptionWithMessage("bitmap not found, path: \"" + this.path + "\"", e);
                return null;
            }

            return pixelBuffer;
        }

        /**
         * Reads only the first 24 bytes to learn the size, allocates an IntPixelBuffer of width x
         * height under the task key, then lets the buffer fill itself given only the asset manager
         * and path. The header stream is closed before that fill starts.
         */
        private NativeBuffer loadPng() throws IOException {
            InputStream is = null;
            // The 24 bytes cover the 8-byte PNG signature, the IHDR length and type (8 bytes),
            // then the 4-byte width and height.
            byte[] buf = new byte[24];

            try {
                if (this.path != null) {
                    if (BitmapLoadTask.this.fromAssets) {
                        is = this.assetManager.open(this.path);
                    } else {
                        File file = new File(this.path);
                        is = new FileInputStream(file);
                    }
                } else if (BitmapLoadTask.this.context == null || BitmapLoadTask.this.resourceId == -1) {
                    throw new IllegalStateException("Unexpected input, myResourceId=" + BitmapLoadTask.this.resourceId
                            + ", myPath=" + this.path);
                } else {
                    is = BitmapLoadTask.this.context.getResources().openRawResource(BitmapLoadTask.this.resourceId);
                }

                is.read(buf, 0, buf.length);
            } catch (IOException e) {
                AppLog.logSevere("PNG load error, path=" + this.path + ", e...\n" + e.getMessage());
                throw e;
            } finally {
                // Closed in finally on both success and failure. A close error is only logged, so
                // it does not replace the outcome of the read.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        AppLog.logSevere("PNG load error, path=" + this.path + ", e...\n" + ioe.getMessage());
                    }
                }
            }

            // PNG header: width and height are big-endian ints at bytes 16..23
            int width = (buf[16] & 255) << 24 | (buf[17] & 255) << 16 | (buf[18] & 255) << 8 | buf[19] & 255;
            // Example: header bytes 16..19 = 00 00 04 00 give width 1024 (0x04 << 8). The & 255
            // masks stop sign extension, so 0x80 counts as 128, not -128.
            int height = (buf[20] & 255) << 24 | (buf[21] & 255) << 16 | (buf[22] & 255) << 8 | buf[23] & 255;
            // Memory is reserved from the header values alone, before any pixel data is read; for
            // example, 1024x512 reserves 1024*512 ints.
            NativeBuffer pb = IntPixelBuffer.create(width, height, BitmapLoadTask.this.getKey());
            if (AppLog.memoryLogging) AppLog.log("BitmapManager.LOG, Before create pixelBuffer, path=" + this.path);
            if (this.path != null) {
                if (BitmapLoadTask.this.fromAssets) {
                    pb.loadFromAsset(this.assetManager, this.path);
                } else {
                    pb.loadFromPath(this.path);
                }
            } else {
                throw new IllegalStateException("resources without myPath are not supported");
            }
            return pb;
        }
    }
}
