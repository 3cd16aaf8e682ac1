/*
 * Runs a rain check from the notification controller without loading weather first. Inside
 * getFuture, the resolver calls checkForRain, completes the future with success and then marks the
 * controller as no longer running. All of this happens synchronously, so unless checkForRain
 * throws, the future is already complete when startWork returns.
 */
package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import rs.lib.AppLog;

import yo.host.Host;
import yo.notification.RainNotificationController;

public final class RainCheckWorkerNoRequest extends ListenableWorker {
    /**
     * Fetched from the host in the constructor, so Host must already exist when WorkManager
     * creates this worker.
     */
    private final RainNotificationController notificationController;

    public RainCheckWorkerNoRequest(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        Host host = Host.getInstance();
        this.notificationController = host.getNotificationHelper();
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        AppLog.logTagged("RainCheckWorkerNoRequest", "startWork");
        RainCheckWorkerNoRequest worker = this;
        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
            @Override
            public Object attachCompleter(CallbackToFutureAdapter.Completer<Result> completer) {
                return this.attach(completer);
            }

            public final RainCheckWorkerNoRequest attach(CallbackToFutureAdapter.Completer<Result> completer) {
                notificationController.checkForRain();
                completer.set(Result.success());
                notificationController.setRunning(false);
                // The worker instance is returned as the future's debug tag.
                return worker;
            }
        });
    }

    public static final RainNotificationController getNotificationController(RainCheckWorkerNoRequest worker) {
        return worker.notificationController;
    }
}
