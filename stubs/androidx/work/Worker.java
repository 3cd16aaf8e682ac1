// Stand-in for androidx.work (an AAR, not served as a jar): Worker, whose doWork runs on the
// background executor.
package androidx.work;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public abstract Result doWork();

    @Override
    public final ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            getBackgroundExecutor().execute(() -> {
                try {
                    completer.set(doWork());
                } catch (Throwable t) {
                    completer.setException(t);
                }
            });
            return "Worker.doWork";
        });
    }
}
