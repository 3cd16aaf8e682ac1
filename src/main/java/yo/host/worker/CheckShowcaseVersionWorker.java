/*
 * Keeps the landscape showcase current by running the repository's update task from WorkManager
 * and, after a successful update, decides whether to enqueue CheckNewLandscapesWorker. enqueue
 * registers a periodic unique "showcase" work, and enqueueWithDelay enqueues a one-off delayed run
 * under the same unique name with REPLACE. startWork waits for the host load, then checkForUpdates
 * starts the update task and completes the future from the task's finish signal. An error yields
 * retry; success schedules the new-landscapes check and yields success. runningTask is shared
 * between starting the task and its finish listener and is cleared before the result is set.
 */
package yo.host.worker;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.core.BuildFlags;
import rs.lib.task.Task2;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.host.settings.GmtCorrectionStore;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.repository.YoRepository;

/**
 * Retrieves the landscape showcase version from the server.
 */
public class CheckShowcaseVersionWorker extends ListenableWorker {
    private Task2 runningTask;
    private Handler handler = Engine.getInstance().getHandler();

    /**
     * delay is in milliseconds; REPLACE cancels any pending or running "showcase" work and puts
     * this run in its place.
     */
    public static void enqueueWithDelay(long delay, Context context) {
        WorkManager wm = WorkManager.getInstance(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build();
        wm.beginUniqueWork("showcase", ExistingWorkPolicy.REPLACE, request).enqueue();
    }

    public static void enqueue(Context context) {
        AppLog.logTagged("CheckShowcaseVersionWorker", "enqueue");
        // The period is 25 hours, or 60 minutes when logging is enabled.
        long interval = 25;
        TimeUnit unit = TimeUnit.HOURS;
        if (BuildFlags.loggingEnabled) {
            interval = 60;
            unit = TimeUnit.MINUTES;
        }

        // The run waits until a network connection is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker.class, interval, unit)
                .addTag("showcase")
                .setConstraints(constraints)
                .build();
        // KEEP leaves an existing periodic schedule untouched, so calling enqueue again does not
        // reset the period.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("showcase", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public CheckShowcaseVersionWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        AppLog.logTagged("CheckShowcaseVersionWorker", "startWork");
        return CallbackToFutureAdapter.getFuture((completer) -> {
            Host.getInstance().requestLoad(() -> checkForUpdates(completer));
            return this;
        });
    }

    private void checkForUpdates(CallbackToFutureAdapter.Completer<Result> completer) {
        AppLog.logTagged("CheckShowcaseVersionWorker", "checkForUpdates: ...");
        ObjectUtils.check(runningTask == null, "Task is already running");

        // A call made while a task is still in flight completes as success without starting
        // another update.
        if (runningTask != null) {
            completer.set(Result.success());
            return;
        }

        if (!LandscapeShowcaseRepository.sIsEnabled) {
            completer.set(Result.success());
            return;
        }

        if (!LandscapeShowcaseRepository.sIsEnabled) {
            completer.set(Result.success());
            return;
        }

        // The repository supplies the task, which may already be running, so start is only called
        // below when it is not.
        runningTask = YoRepository.geti().getShowcaseRepository().requestUpdateTask();
        // The listener copies runningTask and clears it before setting the result, so a later
        // checkForUpdates sees no task in flight.
        runningTask.getOnFinishSignal().add(event -> {
            ObjectUtils.assertNotNull(runningTask, "task is null");
            if (runningTask == null) {
                completer.set(Result.success());
                return;
            }
            Task2 task = runningTask;
            runningTask = null;

            boolean isSuccess = task.getError() == null;
            AppLog.logFormatted("CheckShowcaseVersionWorker", "doCheckForUpdates: finished ok=%b", isSuccess);
            if (!isSuccess) {
                // Retry makes WorkManager rerun this worker with its backoff after a failed
                // update.
                completer.set(Result.retry());
            } else {
                scheduleNewLandscapesCheck();
                completer.set(Result.success());
            }
        });
        if (!runningTask.isRunning()) {
            runningTask.start();
        }
    }

    private void scheduleNewLandscapesCheck() {
        if (!LandscapeShowcaseRepository.sIsEnabled) {
            return;
        }

        // While a notification from an earlier check is still pending, no further check is queued.
        if (GmtCorrectionStore.getBoolean("new_landscapes_notification_pending", false)) {
            return;
        }

        long now = TimeUtils.getNow();
        long time = GmtCorrectionStore.getLong("new_landscapes_check_gmt", 0L);
        // A value of 0 means no check time has been stored yet, so the first due time becomes now
        // plus the delay. For example, with now=1000 and delay D, time=1000+D, and the normal
        // comparison below does not enqueue yet.
        if (time == 0) {
            time = now + GmtCorrectionStore.newLandscapesCheckDelay;
            GmtCorrectionStore.putLong("new_landscapes_check_gmt", time);
        }

        // with logging on or a version code below 644 the check is enqueued right away
        if (now >= (BuildFlags.loggingEnabled || GmtCorrectionStore.getVersionCode() < 644 ? now : time)) {
            // CheckNewLandscapesWorker.finish stores a new due time, which pushes the next enqueue
            // forward again.
            CheckNewLandscapesWorker.enqueue(getApplicationContext());
        }
    }
}
