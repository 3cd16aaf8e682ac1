/*
 * Downloads a URL's whole body into memory on a new background thread and reports to the
 * controller that was current when the loader was built. load stores the URL, tells
 * DownloadsMonitor, bumps the AppLog counters and starts the worker. The worker checks the offline
 * state, builds the request and runs it on one static OkHttpClient shared by all loaders, then
 * copies the body into data. Results arrive only as LoaderEvents: onLoaderStart, then
 * onLoaderProgress per chunk, then onLoaderComplete or onLoaderIOError. setError and setCacheKey
 * must be called before load.
 */
package rs.lib.download;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.defer.Controller;
import rs.lib.defer.ControllerRegistry;
import rs.lib.event.BaseItem;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;

public final class HttpLoader extends BaseItem {
    /**
     * Static accessor through which the worker reads the shared client and the lock flag;
     * getSharedClient also goes through it.
     */
    public static final ClientAccess companion = new ClientAccess((DefaultConstructorMarker) null);
    /**
     * One client for every loader, built once in the static initializer with 10-second connect,
     * read and write timeouts.
     */
    private static final OkHttpClient client;
    /**
     * When true, each worker waits 5 seconds before sending its request.
     */
    private static boolean locked;
    private String cacheKey;
    private Exception error;
    private boolean forceReload;
    /**
     * Controller captured at construction; every LoaderEvent from this loader is dispatched with
     * it as the target.
     */
    private final Controller eventTarget;
    /**
     * Whole response body, assigned only just before onLoaderComplete is sent.
     */
    private byte[] data;
    /**
     * Running total of body bytes copied, reported as the progress value of each onLoaderProgress
     * event.
     */
    private int bytesRead;
    /**
     * Taken from the response Content-Length, so it is -1 when the server gives no length.
     */
    private int totalBytes;
    private String url;
    private final Runnable worker;

    public static final class ClientAccess {
        private ClientAccess() {
        }

        public ClientAccess(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public final OkHttpClient getClient() {
            return HttpLoader.client;
        }

        public final boolean isLocked() {
            return HttpLoader.locked;
        }
    }

    /**
     * Returns as soon as the thread is started; all outcomes come later as events. error and
     * cacheKey must already be set, because a null in either throws here before any thread exists.
     */
    public final void load(String url) {
        Engine.getInstance().mainThreadController.flush();
        this.url = url;
        DownloadsMonitor downloads = DownloadsMonitor.getInstance();
        if (downloads == null) {
            Intrinsics.throwNpe();
        }
        Exception exception = this.error;
        if (exception == null) {
            Intrinsics.throwNpe();
        }
        String cacheKey = this.cacheKey;
        if (cacheKey == null) {
            Intrinsics.throwNpe();
        }
        downloads.notifyStart(url, exception, cacheKey, this.forceReload);
        // These counters appear in the diagnostic message below; the worker lowers
        // runningDownloads once its request attempt has ended.
        AppLog.totalDownloads++;
        AppLog.runningDownloads++;
        try {
            new Thread(this.worker).start();
        } catch (OutOfMemoryError err) {
            throw new RuntimeException("Looks like too many download threads, running=" + AppLog.runningDownloads + ", total=" + AppLog.totalDownloads + "\n" + AppLog.memoryInfo() + "\ncaused by " + ObjectUtils.stackTraceToString(err));
        }
    }


    public final void reset() {
    }

    /**
     * Copies in 4096-byte chunks, adding each chunk's length to bytesRead and sending
     * onLoaderProgress after every write. For example, if every read fills the buffer, a
     * 10000-byte body with Content-Length 10000 reports 4096/10000, 8192/10000 and 10000/10000. A
     * null output stream throws before the first write.
     */
    private final void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] bytes = new byte[4096];
        while (true) {
            int len = inputStream.read(bytes);
            if (len == -1) {
                return;
            }
            this.bytesRead += len;
            OutputStream target = outputStream;
            if (target == null) {
                Intrinsics.throwNpe();
            }
            target.write(bytes, 0, len);
            dispatchEvent(new LoaderEvent("onLoaderProgress", this.bytesRead, this.totalBytes), this.eventTarget);
        }
    }

    public final void setCacheKey(String value) {
        this.cacheKey = value;
    }

    public final void setError(Exception value) {
        this.error = value;
    }

    public final void setForceReload(boolean value) {
        this.forceReload = value;
    }

    public final byte[] getData() {
        return this.data;
    }

    /**
     * Must run on a thread where ControllerRegistry has a current controller, otherwise it throws.
     * The worker Runnable is built once here and run by every load call on this instance.
     */
    public HttpLoader() {
        Controller currentController = ControllerRegistry.instance.currentController();
        if (currentController == null) {
            Intrinsics.throwNpe();
        }
        this.eventTarget = currentController;
        this.worker = new Runnable() {
            private void log(String format, Object... args) {
            }

            @Override
            public void run() {
                // Sent first, so listeners get onLoaderStart even when the download is refused
                // just below.
                dispatchEvent(new LoaderEvent("onLoaderStart"), eventTarget);
                // While offline no request is made; the error carries the internetAccessLocked id
                // and the worker stops here.
                if (OfflineState.isOffline()) {
                    TaskError taskError = new TaskError("internetAccessLocked", "Update error");
                    taskError.setDetails("InternetAccessLocked");
                    dispatchError(taskError);
                    return;
                }
                Request.Builder builder = new Request.Builder();
                try {
                    String requestUrl = HttpLoader.this.url;
                    if (requestUrl == null) {
                        Intrinsics.throwNpe();
                    }
                    builder.url(requestUrl);
                } catch (IllegalArgumentException e) {
                    Crashlytics.setString("myUrl", HttpLoader.this.url);
                    Crashlytics.logException(e);
                    dispatchEvent(new LoaderEvent("onLoaderIOError", new TaskError(e)), eventTarget);
                    return;
                }
                Request request = builder.build();
                // A set lock flag delays the request by 5 seconds; an interrupt during the wait is
                // rethrown unchanged through sneakyThrow and ends this thread.
                if (companion.isLocked()) {
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        throw HttpLoader.<RuntimeException>sneakyThrow(e);
                    }
                }
                try {
                    OkHttpClient httpClient = companion.getClient();
                    if (httpClient == null) {
                        Intrinsics.throwNpe();
                    }
                    // Blocks this worker thread until the response arrives or one of the 10-second
                    // timeouts fires.
                    Response response = httpClient.newCall(request).execute();
                    handleResponse(response);
                } catch (SocketTimeoutException e) {
                    AppLog.log("timeout error...\n" + e);
                    TaskError taskError = new TaskError("loadError", LocaleManager.translate("Update error"), e.getMessage());
                    dispatchEvent(new LoaderEvent("onLoaderIOError", taskError), eventTarget);
                } catch (IOException e) {
                    log("error=%s", e);
                    // When the engine reports no network the failure becomes noConnection;
                    // otherwise it is a generic loadError.
                    TaskError taskError = !Engine.getInstance().isNetworkAvailable()
                            ? new TaskError("noConnection", LocaleManager.translate("No connection"), e.getMessage())
                            : new TaskError("loadError", LocaleManager.translate("Update error"), e.getMessage());
                    dispatchEvent(new LoaderEvent("onLoaderIOError", taskError), eventTarget);
                } catch (Exception e) {
                    log("error=%s", e);
                    TaskError taskError = new TaskError("loadError", LocaleManager.translate("Update error"), e.getMessage());
                    dispatchEvent(new LoaderEvent("onLoaderIOError", taskError), eventTarget);
                }
                AppLog.runningDownloads--;
            }

            // Reads a successful body fully into data before announcing completion. Any other
            // status closes the response and puts the HTTP code into the error details. Both
            // streams are closed in finally on either branch, and failures while closing are
            // ignored.
            private void handleResponse(Response response) {
                InputStream inputStream = null;
                ByteArrayOutputStream outputStream = null;
                try {
                    int code = response.code();
                    boolean successful = response.isSuccessful();
                    log("response code=%d, successful=%b", Integer.valueOf(code), Boolean.valueOf(successful));
                    if (successful) {
                        ResponseBody body = response.body();
                        if (body == null) {
                            Intrinsics.throwNpe();
                        }
                        long contentLength = body.contentLength();
                        log("response contentLength=%d", Long.valueOf(contentLength));
                        // contentLength is -1 for an unknown length, so progress totals can be -1;
                        // a length above Integer.MAX_VALUE wraps when narrowed to int.
                        totalBytes = (int) contentLength;
                        ResponseBody streamBody = response.body();
                        if (streamBody == null) {
                            Intrinsics.throwNpe();
                        }
                        inputStream = new BufferedInputStream(streamBody.byteStream());
                        outputStream = new ByteArrayOutputStream();
                        copyStream(inputStream, outputStream);
                        data = outputStream.toByteArray();
                        log("reading response data finished");
                        // Sent only after data is assigned, so listeners of onLoaderComplete can
                        // read getData.
                        dispatchEvent(new LoaderEvent("onLoaderComplete"), eventTarget);
                    } else {
                        TaskError taskError = new TaskError("loadError", LocaleManager.translate("Update error"));
                        taskError.setDetails("Http error code=" + code);
                        response.close();
                        dispatchError(taskError);
                    }
                } catch (IOException e) {
                    log("handle response error=%s", e);
                    TaskError taskError = new TaskError("loadError", LocaleManager.translate("Update error"), e.getMessage());
                    dispatchEvent(new LoaderEvent("onLoaderIOError", taskError), eventTarget);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            // Wraps the given error in a new TaskError and sends it as onLoaderIOError to the
            // captured controller.
            private void dispatchError(TaskError taskError) {
                dispatchEvent(new LoaderEvent("onLoaderIOError", new TaskError(taskError)), eventTarget);
            }
        };
    }

    /**
     * Lets other code issue requests through the same client, with the same timeouts and
     * interceptor.
     */
    public static final OkHttpClient getSharedClient() {
        return companion.getClient();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Runs once when the class loads; the logging interceptor is installed at level NONE, and
        // any messages it passes on go through HttpLogger.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        com.androidnetworking.interceptors.HttpLoggingInterceptor loggingInterceptor = new com.androidnetworking.interceptors.HttpLoggingInterceptor((com.androidnetworking.interceptors.HttpLoggingInterceptor.Logger) HttpLogger.instance);
        loggingInterceptor.setLevel(com.androidnetworking.interceptors.HttpLoggingInterceptor.Level.NONE);
        builder.connectTimeout(10L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).addInterceptor((Interceptor) loggingInterceptor).writeTimeout(10L, TimeUnit.SECONDS);
        client = builder.build();
    }
}
