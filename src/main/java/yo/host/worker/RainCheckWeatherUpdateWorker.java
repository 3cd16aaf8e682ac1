/*
 * Refreshes the weather behind rain notifications: when the notification controller says a check
 * is due, it loads current and forecast weather for the controller's location and reports success
 * or retry. startWork marks the controller as running, waits for the host load, stores the
 * completer and calls checkWeather. checkWeather cancels the future when the feature is off, no
 * check is due, it is silence hours, or the remote switch forbids weather requests. A listener on
 * the future, run on the main executor, leaves the controller running only after a retry.
 * Otherwise it schedules the next automatic check, unless the result was an explicit failure. The
 * anonymous classes reach the private fields through the static accessors.
 */
package yo.host.worker;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.Executor;

import rs.lib.AppLog;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.util.ObjectUtils;

import yo.host.FeatureFlags;
import yo.host.Host;
import yo.host.settings.ForecastFeatures;
import yo.lib.model.location.Location;
import yo.lib.model.location.database.MainExecutor;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.notification.RainNotificationController;

public final class RainCheckWeatherUpdateWorker extends ListenableWorker {
    /**
     * Holds the cancel logic; the static cancel method delegates to it.
     */
    public static final Companion Companion = new Companion();
    private final RainNotificationController notificationController;
    /**
     * Assigned once weather loading starts; checkWeather expects it to be null on entry.
     */
    private CompositeTask loadTasks;
    /**
     * Taken from the host's preferences and read only for the "rain_notification_checks_weather"
     * switch.
     */
    private FeatureFlags remoteConfigController;
    private CallbackToFutureAdapter.Completer<Result> completer;

    public RainCheckWeatherUpdateWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        Host host = Host.getInstance();
        this.notificationController = host.getNotificationHelper();
        host = Host.getInstance();
        this.remoteConfigController = host.getPreferences();
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // Set before any work starts; the future listener resets it and leaves it true only when
        // the result is retry.
        notificationController.setRunning(true);
        if (BuildFlags.loggingEnabled) {
            Toast.makeText(getApplicationContext(), "RainCheckWeatherUpdateWorker ...", Toast.LENGTH_SHORT).show();
        }

        Data inputData = getInputData();
        // The "reason" input is only logged; a missing reason is logged as "Unknown".
        AppLog.logFormatted("RainCheckWeatherUpdateWorker", "startWork: reason=%s", inputData.getString("reason") != null ? inputData.getString("reason") : "Unknown");
        ListenableFuture<Result> future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
            @Override
            public Object attachCompleter(CallbackToFutureAdapter.Completer<Result> completer) {
                attach(completer);
                // The returned object serves as the future's debug tag.
                return Unit.INSTANCE;
            }

            public final void attach(CallbackToFutureAdapter.Completer<Result> completer) {
                Host.getInstance().requestLoad(new Runnable() {
                    @Override
                    public final void run() {
                        RainCheckWeatherUpdateWorker worker = RainCheckWeatherUpdateWorker.this;
                        // The completer is stored before checkWeather so that every branch there,
                        // including the asynchronous finish listener, completes or cancels this
                        // same future.
                        RainCheckWeatherUpdateWorker.setCompleter(worker, completer);
                        RainCheckWeatherUpdateWorker.this.checkWeather();
                    }
                });
            }
        });
        future.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    // A cancelled future has no result, so result stays null rather than calling
                    // get(), which would throw.
                    boolean cancelled = future.isCancelled();
                    Result result;
                    if (cancelled) {
                        result = null;
                    } else {
                        result = future.get();
                    }

                    AppLog.logTagged("RainCheckWeatherUpdateWorker", "onFinished: cancelled=" + cancelled + ", result=" + result);
                    // Only a retry leaves the controller marked running, since WorkManager will
                    // run the worker again.
                    RainCheckWeatherUpdateWorker.getNotificationController(RainCheckWeatherUpdateWorker.this).setRunning(Intrinsics.areEqual(result, Result.retry()));
                    if (!Intrinsics.areEqual(result, Result.retry())) {
                        // An explicit failure returns without scheduling; success and
                        // cancellation schedule the next automatic check.
                        if (result != null && Intrinsics.areEqual(result, Result.failure())) {
                            return;
                        }

                        RainCheckWeatherUpdateWorker.getNotificationController(RainCheckWeatherUpdateWorker.this).scheduleAutomaticCheck();
                    }
                } catch (Throwable e) {
                    // Any exception from get(), such as an ExecutionException, is thrown as is on
                    // the main executor.
                    throw this.<RuntimeException>rethrow(e);
                }
            }

            // rethrows the exceptions of get() unchanged, without wrapping them
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }, mainExecutor());
        return future;
    }

    // MainExecutor.geti() declares Throwable; an uninitialised executor is an Error anyway.
    private static Executor mainExecutor() {
        try {
            return MainExecutor.Companion.geti();
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    private final void checkWeather() {
        // The feature and due-time conditions are tested again below, so a disabled feature still
        // ends in cancellation.
        ObjectUtils.assertNull(loadTasks, "Ouch!");
        boolean enabled = ForecastFeatures.isRainNotificationEnabled();
        ObjectUtils.check(enabled, "Ouch!");
        // A check proceeds when the controller reports one is due today or a forced check was
        // requested.
        boolean isTimeForCheck = notificationController.needsCheckToday() || notificationController.isForceCheck();
        if (enabled && isTimeForCheck) {
            boolean isSilenceTime = notificationController.isSilenceHours();
            ObjectUtils.assertFalse(isSilenceTime, "Rain checks NOT allowed during silence hours");
            if (isSilenceTime) {
                AppLog.logTagged("RainCheckWeatherUpdateWorker", "checkWeather: isSilenceTime=" + isSilenceTime + ". Cancelling ...");
                // Cancelling leaves the listener with a null result, so it schedules the next
                // automatic check.
                completer.setCancelled();
            } else if (!remoteConfigController.getBoolean("rain_notification_checks_weather")) {
                AppLog.logTagged("RainCheckWeatherUpdateWorker", "checkWeather: weatherRequestsAllowed=false. Cancelling ...");
                completer.setCancelled();
            } else {
                // The location comes from the notification controller, and each request is built
                // by its own weather model.
                Location location = notificationController.getLocation();
                CurrentWeather current = location.weather.current;
                ForecastWeather forecast = location.weather.forecast;
                CompositeTask tasks = new CompositeTask();
                WeatherRequest currentRequest = current.createRequest();
                // ignoreLocalCache is cleared, so the load may use the local weather cache.
                currentRequest.ignoreLocalCache = false;
                // Both loads are added in parallel mode under one composite task, whose single
                // finish signal decides the result.
                tasks.add(new WeatherLoadTask(currentRequest), false, Task2.Companion.parallel());
                WeatherRequest forecastRequest = forecast.createRequest();
                forecastRequest.ignoreLocalCache = false;
                tasks.add(new WeatherLoadTask(forecastRequest), false, Task2.Companion.parallel());
                this.loadTasks = tasks;
                tasks.getOnFinishSignal().add(new Listener() {
                    @Override
                    public void onEvent(Object e) {
                        this.handleFinish((Event) e);
                    }

                    public void handleFinish(Event e) {
                        Result result = Result.success();
                        // If either load fails, the whole run becomes a retry, and the listener
                        // then keeps the controller running and skips scheduling.
                        if (!tasks.isSuccess()) {
                            result = Result.retry();
                        }

                        RainCheckWeatherUpdateWorker.getCompleter(RainCheckWeatherUpdateWorker.this).set(result);
                    }
                });
                tasks.start();
            }
        } else {
            AppLog.logTagged("RainCheckWeatherUpdateWorker", "checkWeather: enabled=" + enabled + ", isTimeForCheck=" + isTimeForCheck + ". Cancelling ...");
            completer.setCancelled();
        }

    }

    /**
     * Static accessors used by the anonymous runnables and listeners in this class to reach
     * private fields.
     */
    public static final CallbackToFutureAdapter.Completer<Result> getCompleter(RainCheckWeatherUpdateWorker worker) {
        return worker.completer;
    }

    public static final void setCompleter(RainCheckWeatherUpdateWorker worker, CallbackToFutureAdapter.Completer<Result> completer) {
        worker.completer = completer;
    }

    /**
     * Cancels any unique work named "WeatherUpdateWorker" through the companion.
     */
    public static final void cancel(Context context) {
        Companion.cancel(context);
    }

    public static final RainNotificationController getNotificationController(RainCheckWeatherUpdateWorker worker) {
        return worker.notificationController;
    }

    public static final class Companion {
        public final void cancel(Context context) {
            AppLog.logTagged("RainCheckWeatherUpdateWorker", "cancel");
            WorkManager workManager = WorkManager.getInstance(context);
            workManager.cancelUniqueWork("WeatherUpdateWorker");
        }

        /**
         * The constructor is private, so the Companion field holds the only instance.
         */
        private Companion() {
        }
    }
}
