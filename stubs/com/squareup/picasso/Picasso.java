// Stand-in for Picasso (com.squareup.picasso, served only as an AAR): loads an image from a
// file path, file:// / content:// / android.resource:// uri, a resource id or http(s) url into an
// ImageView or a Target. Local images decode at once; remote ones on a worker thread, and the
// result is delivered on the main thread. Decoded bitmaps are kept in a small memory cache that
// invalidate() clears.
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Picasso {
    public enum LoadedFrom {MEMORY, DISK, NETWORK}

    public interface Listener {
        void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception);
    }

    private static Picasso singleton;

    final Context context;
    final Listener listener;
    /**
     * The flag is only stored and no debug indicators are drawn, unlike Picasso, which marks each
     * image with the colour of its source.
     */
    final boolean indicatorsEnabled;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "picasso-stand-in");
        t.setDaemon(true);
        return t;
    });
    /**
     * The map keeps insertion order, not access order, so a cache hit does not keep an entry
     * longer. Picasso's LruCache, in contrast, is sized in bytes of memory.
     */
    final Map<String, Bitmap> cache = new LinkedHashMap<>();
    /** The request each view or target waits for; a newer request or a cancel replaces it. */
    final Map<Object, RequestCreator> pending = new WeakHashMap<>();

    Picasso(Context context, Listener listener, boolean indicatorsEnabled) {
        this.context = context;
        this.listener = listener;
        this.indicatorsEnabled = indicatorsEnabled;
    }

    public static Picasso get() {
        synchronized (Picasso.class) {
            if (singleton == null) {
                // The default instance is built with no context, unlike Picasso, which takes the
                // application context. An ImageView load falls back to the view's context, but a
                // Target load of a resource id or content uri fails for lack of one.
                singleton = new Builder(null).build();
            }
            return singleton;
        }
    }

    public static void setSingletonInstance(Picasso picasso) {
        synchronized (Picasso.class) {
            if (singleton != null) {
                throw new IllegalStateException("Singleton instance already exists.");
            }
            singleton = picasso;
        }
    }

    public RequestCreator load(String path) {
        if (path != null && path.trim().length() == 0) {
            throw new IllegalArgumentException("Path must not be empty.");
        }
        if (path == null) {
            return new RequestCreator(this, null, 0);
        }
        if (path.startsWith("/")) {
            return new RequestCreator(this, Uri.fromFile(new File(path)), 0);
        }
        return new RequestCreator(this, Uri.parse(path), 0);
    }

    public RequestCreator load(Uri uri) {
        return new RequestCreator(this, uri, 0);
    }

    public RequestCreator load(File file) {
        return new RequestCreator(this, file == null ? null : Uri.fromFile(file), 0);
    }

    /**
     * A zero id gives an empty request that only sets the placeholder, unlike Picasso, which
     * throws for a zero resource id.
     */
    public RequestCreator load(int resourceId) {
        return new RequestCreator(this, null, resourceId);
    }

    public void invalidate(File file) {
        if (file != null) invalidate(Uri.fromFile(file));
    }

    public void invalidate(String path) {
        if (path != null) invalidate(path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path));
    }

    public void invalidate(Uri uri) {
        if (uri == null) return;
        String prefix = uri.toString() + "\n";
        synchronized (cache) {
            Iterator<String> it = cache.keySet().iterator();
            while (it.hasNext()) {
                if (it.next().startsWith(prefix)) it.remove();
            }
        }
    }

    public void cancelRequest(ImageView view) {
        cancelExistingRequest(view);
    }

    public void cancelRequest(Target target) {
        cancelExistingRequest(target);
    }

    public void cancelTag(Object tag) {
        synchronized (pending) {
            Iterator<Map.Entry<Object, RequestCreator>> it = pending.entrySet().iterator();
            while (it.hasNext()) {
                RequestCreator r = it.next().getValue();
                if (tag != null && tag.equals(r.tag)) {
                    r.cancelled = true;
                    it.remove();
                }
            }
        }
    }

    void cancelExistingRequest(Object key) {
        synchronized (pending) {
            RequestCreator r = pending.remove(key);
            if (r != null) r.cancelled = true;
        }
    }

    void track(Object key, RequestCreator r) {
        synchronized (pending) {
            RequestCreator old = pending.put(key, r);
            if (old != null && old != r) old.cancelled = true;
        }
    }

    boolean isCurrent(Object key, RequestCreator r) {
        synchronized (pending) {
            return pending.get(key) == r;
        }
    }

    void done(Object key, RequestCreator r) {
        synchronized (pending) {
            if (pending.get(key) == r) pending.remove(key);
        }
    }

    Bitmap cached(String key) {
        synchronized (cache) {
            return cache.get(key);
        }
    }

    void putCache(String key, Bitmap bitmap) {
        synchronized (cache) {
            cache.put(key, bitmap);
            // a small cache: the oldest entries go first
            while (cache.size() > 64) {
                Iterator<String> it = cache.keySet().iterator();
                it.next();
                it.remove();
            }
        }
    }

    static boolean isRemote(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /** Decodes the image behind the uri or resource id; throws when it cannot be read. */
    Bitmap decode(Context ctx, Uri uri, int resourceId) throws Exception {
        Bitmap bitmap;
        if (uri == null) {
            if (resourceId == 0 || ctx == null) throw new IllegalStateException("Nothing to load");
            bitmap = BitmapFactory.decodeResource(ctx.getResources(), resourceId);
        } else {
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                bitmap = BitmapFactory.decodeFile(uri.getPath());
            } else if (isRemote(uri)) {
                HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(20000);
                try {
                    int code = c.getResponseCode();
                    if (code >= 300) throw new java.io.IOException("HTTP " + code + " " + uri);
                    try (InputStream in = c.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                } finally {
                    c.disconnect();
                }
            } else {
                if (ctx == null) throw new IllegalStateException("No context for " + uri);
                try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new java.io.FileNotFoundException(uri.toString());
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
        }
        if (bitmap == null) {
            throw new java.io.IOException("Failed to decode " + (uri != null ? uri : "resource " + resourceId));
        }
        return bitmap;
    }

    void reportFailure(Uri uri, Exception e) {
        if (listener != null) listener.onImageLoadFailed(this, uri, e);
    }

    public static class Builder {
        private final Context context;
        private Listener listener;
        private boolean indicatorsEnabled;

        public Builder(Context context) {
            // A null context is accepted here, unlike Picasso, whose Builder throws for it.
            this.context = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder indicatorsEnabled(boolean enabled) {
            this.indicatorsEnabled = enabled;
            return this;
        }

        public Picasso build() {
            return new Picasso(context, listener, indicatorsEnabled);
        }
    }
}
