/*
 * Purges the weather cache on a periodic WorkManager schedule, every 8 days, or every 45 minutes
 * when logging is enabled. startWork waits for the host load, stores the completer and starts a
 * WeatherCachePurgeTask. The task's finish signal then completes the future with success. The
 * completer is assigned before the task starts because the finish listener reads it.
 */
package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import rs.lib.AppLog;
import rs.lib.core.BuildFlags;

import yo.host.Host;
import yo.lib.model.weather.cache.WeatherCachePurgeTask;

public class WeatherCachePurgeWorker extends ListenableWorker {
    private WeatherCachePurgeTask purgeTask;
    private CallbackToFutureAdapter.Completer<Result> completer;

    public static void enqueue(Context context) {
        AppLog.logTagged("WeatherCachePurgeWorker", "enqueue");
        long interval = 8;
        TimeUnit unit = TimeUnit.DAYS;
        if (BuildFlags.loggingEnabled) {
            interval = 45;
            unit = TimeUnit.MINUTES;
        }

        // Built with no constraints, so a purge may run without a network connection or charging.
        Constraints constraints = new Constraints.Builder()
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WeatherCachePurgeWorker.class, interval, unit)
                .addTag("weather_cache")
                .setConstraints(constraints)
                .build();
        // KEEP preserves an existing "weather_cache" schedule, so repeated enqueue calls do not
        // restart the 8-day period.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("weather_cache", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public WeatherCachePurgeWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        AppLog.logTagged("WeatherCachePurgeWorker", "startWork");
        return CallbackToFutureAdapter.getFuture((completer) -> {
            Host.getInstance().requestLoad(() -> {
               this.completer = completer;

               startPurge();
            });
            return this;
        });
    }

    private void startPurge() {
        AppLog.logTagged("WeatherCachePurgeWorker", "startTask");
        purgeTask = new WeatherCachePurgeTask();
        // Success is reported whatever the task's outcome, so WorkManager never retries a purge
        // before the next period.
        purgeTask.getOnFinishSignal().add((event) -> {
            AppLog.logTagged("WeatherCachePurgeWorker", "finished");
            completer.set(Result.success());
        });
        purgeTask.start();
    }
}
