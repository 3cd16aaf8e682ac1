/*
 * Loads landscape thumbnails into ImageViews with Picasso and, when a photo landscape or local
 * landscape thumbnail cannot be downloaded, generates one with a LandscapeThumbnailTask and
 * announces it through loadedItems. Every requested thumbnail URL and generated file URL is
 * recorded in pendingUrls so its Picasso cache entry can be invalidated later, either at once by
 * reset or after a delay by the static dispose timer that startDisposeTimer arms and the next
 * constructor call disarms. setSize must be called before those two kinds are loaded;
 * loadThumbnail, reset and startDisposeTimer assert the main thread.
 */
package yo.host.ui.landscape.thumbnail;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.android.util.ViewMatrixUtil;
import rs.lib.collect.CollectionUtils;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.download.OfflineState;
import rs.lib.event.EventDispatcher;
import rs.lib.display.Point2;
import rs.lib.util.ObjectUtils;

import app.R;
import yo.host.ui.landscape.LandscapeEntry;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.ui.RoundedTransformation;
import yo.skyeraser.core.PhotoLandscapeHelper;
import yo.skyeraser.landscape.LandscapeThumbnailTask;

public class LandscapeThumbnailLoader {


    /**
     * Carries the adapter position passed to loadThumbnail with the entry, so listeners can rebind
     * that row once a generated thumbnail is ready.
     */
    public static class ThumbnailReadyEvent extends Event {
        public int index;
        public LandscapeEntry item;

        public ThumbnailReadyEvent(int index, LandscapeEntry item) {
            super("thumbnailReady");
            this.index = index;
            this.item = item;
        }
    }
    private Handler handler;
    private final PhotoLandscapeHelper fileProvider;
    private List<String> pendingUrls = new ArrayList<>();
    private Picasso picasso;
    private RoundedTransformation roundedTransform;
    /**
     * One generation task per thumbnail URL; the entry is removed when its task completes, which
     * lets a later failure start a new one.
     */
    private Map<String, LandscapeThumbnailTask> tasks = new ConcurrentHashMap<>();
    /**
     * Static so a timer started by a discarded loader can be cancelled by the next instance, which
     * then keeps the cached thumbnails.
     */
    private static RsTimer disposeTimer;
    public EventDispatcher<ThumbnailReadyEvent> loadedItems = new EventDispatcher<>();
    public EventDispatcher updateSignal = new EventDispatcher();
    /**
     * Set by reset; after that, generated thumbnails are no longer announced and load callbacks
     * are ignored.
     */
    private boolean disposed;

    private Runnable notifyRunnable = new Runnable() {

        @Override
        public void run() {
            updateSignal.dispatch(null);
        }
    };
    /**
     * Holds every URL whose Picasso load has finished, successful or not; onLoadDone uses its
     * size.
     */
    private Set<String> failedUrls = new HashSet<>();
    private Map<String, DownloadCallback> callbacks = new HashMap<>();
    private Point2 targetSize;

    public LandscapeThumbnailLoader(Context context) {
        handler = Engine.getInstance().getHandler();
        if (disposeTimer != null) {
            AppLog.logTagged("LandscapeThumbnailLoader", "init: removing dispose timer");
            disposeTimer.dispose();
            disposeTimer.getTickSignal().clear();
            disposeTimer = null;
        }
        fileProvider = new PhotoLandscapeHelper(context);

        picasso = Picasso.get();
        int radiusPx = ViewMatrixUtil.dpToPx(context, 5);
        roundedTransform = new RoundedTransformation(radiusPx, 0);
    }

    /**
     * Detaches every listener and cancels tagged requests; with deleteCache the recorded URLs are
     * invalidated, though clearCache does so only while a dispose timer exists.
     */
    public void reset(boolean deleteCache) {
        ObjectUtils.assertMainThread();
        disposed = true;
        loadedItems.removeAll();
        updateSignal.removeAll();
        cancelRequests();
        if (deleteCache) {
            LandscapeThumbnailLoader.clearCache(picasso, pendingUrls);
        }
    }

    public void cancelRequests() {
        // Only requests started by loadUrl carry a URL tag, so these are the ones cancelled.
        for (int index = 0; index< pendingUrls.size(); index++) {
            String url = pendingUrls.get(index);
            picasso.cancelTag(url);
        }
    }

    public void startDisposeTimer() {
        AppLog.logTagged("LandscapeThumbnailLoader", "startDisposeTimer: ...");
        ObjectUtils.assertMainThread();
        // Ten seconds in debug builds and ten minutes otherwise; the listener holds Picasso and
        // the URL list but not this loader, since CacheDisposeListener is a static nested class.
        disposeTimer = new RsTimer(BuildFlags.debugMode ? TimeUnit.SECONDS.toMillis(10) : TimeUnit.MINUTES.toMillis(10), 1);
        CacheDisposeListener l = new CacheDisposeListener(picasso, pendingUrls);
        disposeTimer.getTickSignal().add(l);
        disposeTimer.start();
    }

    private static void clearCache(Picasso picasso, List<String> pendingUrls) {
        AppLog.logFormatted("LandscapeThumbnailLoader", "clearCache: items %d",pendingUrls.size());
        // The timer's presence marks that a clear is still due; it is stopped and dropped before
        // the URLs are invalidated, so a second call does nothing.
        if (disposeTimer != null) {
            disposeTimer.stop();
            disposeTimer = null;
            if (!pendingUrls.isEmpty()) {
                CollectionUtils.forEach(pendingUrls, new CollectionUtils.IndexedAction<String>() {
                    @Override
                    public void run() {
                        picasso.invalidate(Uri.parse(getItem()));
                    }
                });
            }
            AppLog.logTagged("LandscapeThumbnailLoader", "clearCache: finished");
        }
    }

    public void loadThumbnail(Context context, int position, LandscapeEntry item, ImageView imageView) {
        ObjectUtils.assertMainThread();
        // Recorded even when nothing is loaded below, so the URL still takes part in cache
        // clearing.
        if (!pendingUrls.contains(item.thumbnailUrl)) {
            pendingUrls.add(item.thumbnailUrl);
        }
        // Photo landscapes by content URL come first, then entries whose info is local; anything
        // else is fetched from its thumbnail URL unless the device is offline and the landscape is
        // remote, in which case the view is left as it was.
        if (LandscapeInfo.isContentUrl(item.id)) {
            loadRemoteThumbnail(position, item, imageView);
            return;
        }
        if (item.info!=null&&LandscapeInfo.isLocal(item.info.getId())) {
            loadLocalThumbnail(position, imageView, item);
            return;
        }
        if (!OfflineState.isOffline() || !LandscapeInfo.isRemote(item.id)) {
            loadUrl(context, item.thumbnailUrl, imageView);
        }
    }

    private void loadUrl(Context context, String url, ImageView imageView) {

        DownloadCallback callback = new DownloadCallback(url);
        callbacks.put(url, callback);

        RequestCreator creator = picasso.load(url);

        if (BuildFlags.traceThumbnail) {
        }
        // Cancels any earlier request bound to this possibly recycled view, so a slower old image
        // cannot land on it after the new one.
        picasso.cancelRequest(imageView);
        creator
            .tag(url)
            .placeholder(R.drawable.landscape_thumb_placeholder)
            .fit()
            .transform(roundedTransform)
            .into(imageView, callback);

    }

    private void loadRemoteThumbnail(int position, LandscapeEntry item, ImageView imageView) {
        imageView.setImageResource(R.drawable.landscape_thumb_placeholder);

        // While a generation task for this URL is running only the placeholder is shown; the
        // result arrives later through loadedItems.
        LandscapeThumbnailTask task = tasks.get(item.thumbnailUrl);
        if (task == null) {
            picasso.load(item.thumbnailUrl)
                    .placeholder(R.drawable.landscape_thumb_placeholder)
                    .centerCrop()
                    .resize(Math.round(targetSize.x), Math.round(targetSize.y))
                    .transform(roundedTransform)
                    .into(imageView, new Callback(){

                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                            // A failed download falls back to generating the thumbnail from the
                            // landscape file.
                            generateThumbnail(position, item);
                        }
                    });
        }
    }

    private void loadLocalThumbnail(int position, ImageView imageView, LandscapeEntry item) {
        imageView.setImageResource(R.drawable.landscape_thumb_placeholder);

        LandscapeThumbnailTask task = tasks.get(item.thumbnailUrl);
        if (task == null) {
            picasso.load(item.thumbnailUrl)
                    .placeholder(R.drawable.landscape_thumb_placeholder)
                    .centerCrop()
                    .resize(Math.round(targetSize.x), Math.round(targetSize.y))
                    .transform(roundedTransform)
                    .into(imageView, new Callback(){

                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                            generateThumbnail(position, item);
                        }
                    });
        }
    }

    private void generateThumbnail(int position, LandscapeEntry item) {
        ObjectUtils.assertMainThread();
        LandscapeInfo landscape = item.info;
        // item.info must be non-null here, since its id and paths are read unconditionally.
        if (!tasks.containsKey(item.thumbnailUrl)) {
            LandscapeThumbnailTask task = new LandscapeThumbnailTask();
            task.setLandscapeInfo(landscape);
            task.completionDispatcher.add(e -> tasks.remove(item.thumbnailUrl));
            task.fileDispatcher.add(thumbnailFile -> {
                AppLog.logFormatted("LandscapeThumbnailLoader", "onThumbFileReady: %s", thumbnailFile);
                if (!disposed) {
                    // The generated file URL is recorded so it is invalidated along with the
                    // downloaded ones.
                    pendingUrls.add("file://" + thumbnailFile.getAbsolutePath());
                    loadedItems.dispatch(new ThumbnailReadyEvent(position, item));
                }
            });
            task.setLandscapeId(landscape.getId());
            tasks.put(item.thumbnailUrl, task);


            // Prefers the local path when there is one, otherwise the landscape URI. The task is a
            // raw AsyncTask that reads its arguments as a String[], so they go as one.
            Uri landscapeFileUri = landscape.getLocalPath() != null ? Uri.parse("file://" + landscape.getLocalPath()) : landscape.getUri();
            task.execute(new String[]{landscapeFileUri.toString(), String.valueOf(Math.round(targetSize.x)), String.valueOf(Math.round(targetSize.y))});
        }
    }

    /**
     * Each URL counts once, and the notification is posted when the second distinct URL finishes;
     * since the set is never cleared it fires at most once per loader, so A, A, B posts on B and a
     * later C does not.
     */
    private void onLoadDone(String url) {
        if (disposed) return;
        if (failedUrls.contains(url)) {
            return;
        }
        failedUrls.add(url);
        // notify once the second url has been reported
        boolean activate = 2 == failedUrls.size();
        if (activate) {
            handler.post(notifyRunnable);
        }
    }

    /**
     * Target pixel size for resized and generated thumbnails; x and y are rounded before use.
     */
    public void setSize(Point2 size) {
        targetSize = size;
    }

    protected static class CacheDisposeListener implements Listener {
        private final Picasso picasso;
        private final List<String> pendingUrls;

        public CacheDisposeListener(Picasso picasso, List<String> pendingUrls) {
            this.picasso = picasso;
            this.pendingUrls = pendingUrls;
        }

        @Override
        public void onEvent(Object event) {
            onDisposeTimer((Event) event);
        }

        public void onDisposeTimer(Event event) {
            LandscapeThumbnailLoader.clearCache(picasso, pendingUrls);
        }
    }
    /**
     * Routes both success and failure to onLoadDone, since only completion matters for the update
     * signal.
     */
    private class DownloadCallback implements Callback {
        private final String url;

        public DownloadCallback(String url) {
            this.url = url;
        }

        @Override
        public void onSuccess() {
            onLoadDone(url);
        }

        @Override
        public void onError(Exception e) {
            AppLog.logFormattedIfDebug("LandscapeThumbnailLoader", "download: onError %s", url);
            onLoadDone(url);
        }
    }
}
