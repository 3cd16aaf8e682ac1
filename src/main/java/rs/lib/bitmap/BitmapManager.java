/*
 * Reference-counted cache of native pixel buffers, shared by all requests for the same image and
 * keyed by a string built from the asset or file path or the resource id. requestBitmap2/3 create
 * the entry if needed and add one reference. releaseBitmap2/3 remove one, and the last release
 * cancels any pending load, frees the buffer and drops the entry. BitmapLoadTask reports through
 * onLoadTaskStart/onLoadTaskFinish, so concurrent requests can wait on one load. A single instance
 * is set by init; apart from describe and hasEntries, the methods that touch entries are
 * synchronized on it.
 */
package rs.lib.bitmap;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.Engine;

public class BitmapManager {
    /**
     * Null until init runs; BitmapLoadTask.doStart checks for that and fails the task.
     */
    private static BitmapManager instance;
    /**
     * One entry per key. It exists from the first request until its count drops back to zero,
     * whether or not a buffer has loaded yet.
     */
    private Map<String, CacheEntry> cache = new HashMap();
    private Context context;

    private BitmapManager(Context context) {
        this.context = context;
    }

    /**
     * Replaces any earlier instance together with its cache.
     */
    public static void init(Context context) {
        instance = new BitmapManager(context);
    }

    /**
     * Adds one reference for the path and returns the cached buffer, or null while none has loaded
     * yet. Each call must be matched by one releaseBitmap2 with the same arguments.
     */
    public synchronized NativeBuffer requestBitmap2(String myPath, boolean inAssets) {
        String key = keyFor(myPath, inAssets);
        CacheEntry entry = this.cache.get(key);
        if (entry == null) {
            entry = new CacheEntry();
            this.cache.put(key, entry);
        }

        ++entry.requestCount;
        if (AppLog.memoryLogging)
            AppLog.logTagged("BitmapManager", "requestBitmap(), path=" + myPath + ", counter=" + entry.requestCount);
        return entry.pixelBuffer;
    }

    /**
     * Resource-id counterpart of requestBitmap2, keyed "res:<id>".
     */
    public synchronized NativeBuffer requestBitmap3(Context context, int resourceId) {
        String key = resourceKey(resourceId);
        CacheEntry entry = this.cache.get(key);
        if (entry == null) {
            entry = new CacheEntry();
            this.cache.put(key, entry);
        }

        ++entry.requestCount;
        if (AppLog.memoryLogging)
            AppLog.logTagged("BitmapManager", "requestBitmap(), resourceId=" + resourceId + ", counter="
                    + entry.requestCount);
        return entry.pixelBuffer;
    }

    /**
     * Read-only lookup: unlike requestBitmap2, it adds no reference and creates no entry.
     */
    public synchronized NativeBuffer getBitmap(String myPath, boolean inAssets) {
        String key = keyFor(myPath, inAssets);
        CacheEntry entry = this.cache.get(key);
        return entry == null ? null : entry.pixelBuffer;
    }

    public synchronized NativeBuffer getBitmap(Context context, int resourceId) {
        String key = resourceKey(resourceId);
        CacheEntry entry = this.cache.get(key);
        if (entry == null)
            return null;

        // releaseByKey nulls the field right after freeing the buffer, so a freed buffer still in
        // an entry is thrown rather than handed out.
        if (entry.pixelBuffer != null && entry.pixelBuffer.isReleased()) {
            Crashlytics.setString("key", key);
            throw new IllegalStateException("PixelBuffer released");
        }

        return entry.pixelBuffer;
    }

    public synchronized BitmapLoadTask getLoadTask(String myPath, boolean inAssets) {
        String key = keyFor(myPath, inAssets);
        CacheEntry entry = this.cache.get(key);
        return entry == null ? null : entry.loadTask;
    }

    public synchronized BitmapLoadTask getLoadTask(Context context, int resourceId) {
        String key = resourceKey(resourceId);
        CacheEntry entry = this.cache.get(key);
        return entry == null ? null : entry.loadTask;
    }

    /**
     * Called from BitmapLoadTask.doStart. The entry normally exists because the requesting task
     * called requestBitmap2/3 first.
     */
    synchronized void onLoadTaskStart(BitmapLoadTask task) {
        String key = task.getKey();
        CacheEntry entry = this.cache.get(key);
        if (entry == null) {
            AppLog.assertFailed("BitmapManager.onLoadTaskStart(), task not found, path=" + task.getPath());
        } else {
            entry.loadTask = task;
        }

    }

    /**
     * Called once per load task at the end of onLoadFinish, for success, error and cancel alike.
     * It always clears loadTask so new requests stop waiting on that task, but adopts the buffer
     * only on success. If the last release already removed the entry, the call does nothing.
     */
    synchronized void onLoadTaskFinish(BitmapLoadTask task) {
        String key = task.getKey();
        CacheEntry entry = this.cache.get(key);
        if (entry != null) {
            NativeBuffer pb = task.getPixelBuffer();
            entry.loadTask = null;
            // Reached after BitmapLoadTask.errorFinish, so a failed task has getError() set and
            // its buffer is not taken.
            if (!task.isCancelled() && task.getError() == null) {
                if (pb == null) {
                    Crashlytics.setString("key", key);
                    Crashlytics.logException(new IllegalStateException("bitmap is null, but BitmapLoadTask finished with no error"));
                } else {
                    // A buffer freed before it reaches the cache is thrown, not cached.
                    if (!pb.isReleased()) {
                        entry.pixelBuffer = pb;
                    } else {
                        Crashlytics.setString("key", key);
                        throw new IllegalStateException("bitmap is released");
                    }
                }
            }
        }

    }

    /**
     * Drops one reference; see releaseByKey.
     */
    public synchronized void releaseBitmap2(String myPath, boolean inAssets) {
        String key = keyFor(myPath, inAssets);
        this.releaseByKey(key);
    }

    public synchronized void releaseBitmap3(Context context, int resourceId) {
        String key = resourceKey(resourceId);
        this.releaseByKey(key);
    }

    /**
     * Callers hold the monitor, since both public callers are synchronized. A release without a
     * matching request only logs. Example: two requests give requestCount 2; the first release
     * leaves 1 and keeps the buffer, and the second reaches 0 and frees everything.
     */
    private void releaseByKey(String key) {
        CacheEntry entry = this.cache.get(key);
        if (entry != null) {
            if (entry.requestCount < 1) {
                AppLog.logSevere("BitmapManager.releaseBitmap(), unexpected requestCount=" + entry.requestCount
                        + ", key=" + key);
            } else {
                --entry.requestCount;
                if (AppLog.memoryLogging)
                    AppLog.logTagged("BitmapManager", "releaseBitmap(), key=" + key + ", counter=" + entry.requestCount);
                if (entry.requestCount == 0) {
                    // Still loading but nobody is left to use the result. loadTask is cleared
                    // first, and cancel is posted to the task's own thread controller instead of
                    // running under this lock.
                    if (entry.loadTask != null) {
                        BitmapLoadTask task = entry.loadTask;
                        entry.loadTask = null;
                        task.getThreadController().callSoon(() -> {
                            task.cancel();
                            return null;
                        });
                    }

                    if (entry.pixelBuffer != null) {
                        if (AppLog.memoryLogging) ;

                        // Freed under the same key it was created with, so allocation tracking
                        // pairs up.
                        entry.pixelBuffer.release(key);
                        if (AppLog.memoryLogging)
                            AppLog.logTagged("BitmapManager", "bitmap released " + entry.pixelBuffer.getWidth() + "x"
                                    + entry.pixelBuffer.getHeight() + ", " + entry.pixelBuffer.getWidth()
                                    * entry.pixelBuffer.getHeight() * 4 / 1000 / 1000 + " MB, key=" + key);
                        entry.pixelBuffer = null;
                    }

                    // With the entry gone, the next request for this key starts a fresh load.
                    this.cache.remove(key);
                }
            }
        }

    }

    /**
     * Debug string of keys with their reference counts, for example "assets:a.png(2) res:7(1) ".
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Iterator iter = this.cache.entrySet().iterator();

        while (iter.hasNext()) {
            Entry entry = (Entry) iter.next();
            CacheEntry cacheEntry = (CacheEntry) entry.getValue();
            sb.append((String) entry.getKey() + "(" + cacheEntry.requestCount + ") ");
        }

        return sb.toString();
    }

    public Context getContext() {
        return this.context;
    }

    public static BitmapManager getInstance() {
        return instance;
    }

    /**
     * A file path is its own key and asset paths get an "assets:" prefix, so the same relative
     * path in assets and on disk maps to different entries.
     */
    public static String keyFor(String path, boolean inAssets) {
        return inAssets ? "assets:" + path : path;
    }

    /**
     * For example, id 42 gives "res:42".
     */
    public static String resourceKey(int resourceId) {
        return "res:" + resourceId;
    }

    public boolean hasEntries() {
        return this.cache.size() != 0;
    }


    /**
     * Mutable record for one key, changed only inside the manager's synchronized methods.
     */
    private static class CacheEntry {
        public BitmapLoadTask loadTask = null;
        public NativeBuffer pixelBuffer = null;
        /**
         * Number of live requests; the entry is removed when this drops back to 0.
         */
        public int requestCount = 0;

    }


}
