/*
 * Runs tile requests on a fixed pool of six threads and passes each finished request to one
 * RequestListener. submit hooks the request's callbacks to onRequestFinished, gives the request
 * the pool as its executor and starts it. A SerialExecutor on the same pool runs work that must
 * not overlap. cancelAll empties the pool queue, and dispose stops later results from reaching the
 * listener.
 */
package yo.radar.tile.cache2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.androidnetworking.AndroidNetworking;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import yo.radar.common.AppConstants;
import yo.radar.common.DebugLog;

public class RequestManager {
    public static final String TAG = AppConstants.LOG_TAG + "::RequestManager";

    private final ArrayBlockingQueue<String> pendingKeys;
    private final ThreadPoolExecutor threadPool;
    private final Map<String, List<BaseRequest>> requestsByKey;

    private int maxParallel = 2;
    private int activeCount = 0;
    private RequestListener listener;
    private final SerialExecutor serialExecutor;

    private boolean closed = false;

    // set on dispose, finished requests are ignored afterwards
    private volatile boolean disposed;

    private boolean debug;

    public RequestManager() {
        // Core and maximum size are both six, so extra work waits in this fair queue of 8000; once
        // it is full, the pool's default policy rejects new tasks with RejectedExecutionException.
        ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(8000, true);
        pendingKeys = new ArrayBlockingQueue<>(100, true);
        requestsByKey = new HashMap<>();
        threadPool = new ThreadPoolExecutor(6, 6, 30L, TimeUnit.SECONDS, queue);

        serialExecutor = new SerialExecutor(threadPool);
    }

    public void submit(TileRequest req) {

        req.callbacks.add((Listener<Event>) event -> {
            onRequestFinished(req.isSuccess(), req);
        });

        // The executor must be in place before load, because load may schedule its work through
        // getExecutor.
        req.setExecutor(threadPool);

        req.load();
    }

    public synchronized void cancelAll() {
        DebugLog.verbose(TAG, "cancelAll: ");

        AndroidNetworking.cancelAll();

        // A serial task dropped from the pool queue never schedules the next one, so its executor
        // is moved on here; otherwise no later serial task would run.
        synchronized (serialExecutor) {
            boolean serialDropped = threadPool.getQueue().remove(serialExecutor.running);
            threadPool.getQueue().clear();
            if (serialDropped) serialExecutor.scheduleNext();
        }
        pendingKeys.clear();
        requestsByKey.clear();
    }

    public void onRequestFinished(final boolean success, final TileRequest req) {
        log("onRequestFinished: success=%b, request=%s", success, req);
        // Once disposed, late completions from tasks still running are dropped without marking the
        // request finished or calling the listener.
        if (disposed) {
            return;
        }

        req.setFinished(true);

        if (listener != null) {
            listener.onFinished(req);
        }
    }

    private void log(final String msg, Object... args) {
        if (!debug) {
            return;
        }
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    public SerialExecutor getSerialExecutor() {
        return serialExecutor;
    }

    public void dispose() {
        // The flag is set first, so any request that finishes during cancelAll already sees it and
        // returns early.
        disposed = true;
        cancelAll();
        listener = null;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public interface RequestListener {
        void onFinished(TileRequest req);
    }

}
