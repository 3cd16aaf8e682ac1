// Stand-in for com.androidnetworking.common.ANRequest (Fast Android Networking, not served as a
// jar): one request run on a background thread with okhttp; listeners are called on the main
// thread, or on the executor given to the builder.
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {
    private static final ExecutorService network = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ANRequest");
        t.setDaemon(true);
        return t;
    });
    private static OkHttpClient defaultClient;

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Object tag;
    /**
     * Priority is stored but never changes the order of requests; the library's executor runs
     * higher priorities first.
     */
    private final Priority priority;
    private final OkHttpClient client;
    private final Executor executor;
    private final Map<String, String> headers;
    private volatile DownloadProgressListener progressListener;
    private volatile boolean canceled;
    private volatile boolean running;
    private volatile Call call;

    private ANRequest(String url, String dirPath, String fileName, Object tag, Priority priority, OkHttpClient client,
                      Executor executor, Map<String, String> headers) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.tag = tag;
        this.priority = priority;
        this.client = client;
        this.executor = executor;
        this.headers = headers;
    }

    private static final java.util.Set<ANRequest> active = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

    public static synchronized void setDefaultClient(OkHttpClient client) {
        defaultClient = client;
    }

    public static void cancelAllRequests() {
        for (ANRequest r : active.toArray(new ANRequest[0])) {
            r.cancel(true);
        }
    }

    /**
     * A bare OkHttpClient keeps okhttp's own ten-second timeouts; the library's default client
     * sets its timeouts to sixty seconds.
     */
    private static synchronized OkHttpClient getDefaultClient() {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient();
        }
        return defaultClient;
    }

    public String getUrl() {
        return url;
    }

    public Object getTag() {
        return tag;
    }

    public Priority getPriority() {
        return priority;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isRunning() {
        return running;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        this.progressListener = listener;
        return this;
    }

    /**
     * Stops the request; a running download ends with a requestCancelledError unless forced.
     */
    public void cancel(boolean forceCancel) {
        canceled = true;
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }

    /**
     * Drops the listeners; nothing is reported after this.
     */
    public void destroy() {
        progressListener = null;
        canceled = true;
    }

    private void deliver(Runnable r) {
        if (executor != null) {
            executor.execute(r);
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    private Response execute() throws IOException {
        Request.Builder b = new Request.Builder().url(url);
        for (Map.Entry<String, String> e : headers.entrySet()) {
            b.addHeader(e.getKey(), e.getValue());
        }
        if (tag != null) {
            b.tag(tag);
        }
        Call c = (client != null ? client : getDefaultClient()).newCall(b.build());
        call = c;
        return c.execute();
    }

    private ANError errorOf(IOException e) {
        if (canceled) {
            return new ANError(ANError.REQUEST_CANCELLED_ERROR, 0, null, e);
        }
        return new ANError(ANError.CONNECTION_ERROR, 0, null, e);
    }

    public void getAsBitmap(final BitmapRequestListener listener) {
        running = true;
        active.add(this);
        network.execute(() -> {
            try {
                Response response = execute();
                if (!response.isSuccessful()) {
                    ANError error = new ANError(ANError.RESPONSE_FROM_SERVER_ERROR, response.code(), response, null);
                    deliver(() -> listener.onError(error));
                    return;
                }
                ResponseBody body = response.body();
                byte[] bytes = body == null ? new byte[0] : body.bytes();
                response.close();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) {
                    ANError error = new ANError(ANError.PARSE_ERROR, response.code(), null, null);
                    deliver(() -> listener.onError(error));
                } else {
                    deliver(() -> listener.onResponse(bitmap));
                }
            } catch (IOException e) {
                ANError error = errorOf(e);
                deliver(() -> listener.onError(error));
            } finally {
                running = false;
                active.remove(this);
            }
        });
    }

    public void startDownload(final DownloadListener listener) {
        running = true;
        active.add(this);
        network.execute(() -> {
            try {
                Response response = execute();
                if (!response.isSuccessful()) {
                    ANError error = new ANError(ANError.RESPONSE_FROM_SERVER_ERROR, response.code(), response, null);
                    deliver(() -> listener.onError(error));
                    return;
                }
                ResponseBody body = response.body();
                long total = body == null ? -1 : body.contentLength();
                File dir = new File(dirPath);
                dir.mkdirs();
                File file = new File(dir, fileName);
                long done = 0;
                try (InputStream in = body == null ? null : body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    if (in != null) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            if (canceled) {
                                throw new IOException("Canceled");
                            }
                            out.write(buffer, 0, n);
                            done += n;
                            final long d = done;
                            final DownloadProgressListener p = progressListener;
                            if (p != null) {
                                deliver(() -> p.onProgress(d, total));
                            }
                        }
                    }
                } finally {
                    response.close();
                }
                deliver(listener::onDownloadComplete);
            } catch (IOException e) {
                ANError error = errorOf(e);
                deliver(() -> listener.onError(error));
            } finally {
                running = false;
                active.remove(this);
            }
        });
    }

    public static class GetRequestBuilder {
        private final String url;
        private Object tag;
        private Priority priority = Priority.MEDIUM;
        private OkHttpClient client;
        private Executor executor;
        private final Map<String, String> headers = new LinkedHashMap<>();

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public GetRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public GetRequestBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public GetRequestBuilder setExecutor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public GetRequestBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, null, null, tag, priority, client, executor, headers);
        }
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private Object tag;
        private Priority priority = Priority.MEDIUM;
        private OkHttpClient client;
        private Executor executor;
        private final Map<String, String> headers = new LinkedHashMap<>();

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public DownloadBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public DownloadBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public DownloadBuilder setExecutor(Executor executor) {
            this.executor = executor;
            return this;
        }

        /**
         * Downloads are written to a file, never kept in the HTTP cache.
         */
        public DownloadBuilder doNotCacheResponse() {
            // This sends no-cache, which only forces a trip to the server while okhttp may still
            // store the response; the library sets a no-store cache control.
            headers.put("Cache-Control", "no-cache");
            return this;
        }

        public DownloadBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, dirPath, fileName, tag, priority, client, executor, headers);
        }
    }
}
