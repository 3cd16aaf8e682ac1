// Stand-in for androidx.loader (an AAR, not served as a jar): AsyncTaskLoader, which runs
// loadInBackground on a worker thread and delivers the result on the main thread.
package androidx.loader.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTaskLoader<D> extends Loader<D> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "AsyncTaskLoader");
        t.setDaemon(true);
        return t;
    });

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile int generation;
    private volatile boolean canceled;

    public AsyncTaskLoader(Context context) {
        super(context);
    }

    public abstract D loadInBackground();

    public void onCanceled(D data) {
    }

    public boolean isLoadInBackgroundCanceled() {
        return canceled;
    }

    @Override
    protected void onForceLoad() {
        final int gen = ++generation;
        canceled = false;
        EXECUTOR.execute(() -> {
            D data;
            try {
                data = loadInBackground();
            } catch (RuntimeException e) {
                handler.post(() -> {
                    throw e;
                });
                return;
            }
            handler.post(() -> {
                if (gen != generation || canceled || isAbandoned() || isReset()) {
                    onCanceled(data);
                } else {
                    deliverResult(data);
                }
            });
        });
    }

    @Override
    protected boolean onCancelLoad() {
        canceled = true;
        generation++;
        return true;
    }
}
