/*
 * A deprecated worker that does no work: it completes with success as soon as it starts, so any
 * scheduled run of this class finishes immediately.
 */
package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

@Deprecated
public class RainCheckWorker extends ListenableWorker {

    public RainCheckWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture((completer) -> {
            completer.set(Result.success());
            return this;
        });
    }
}
