/*
 * Gets weather for one request, either by reusing a fresh cached record or by downloading it.
 * doStart first asks WeatherManager for a running task with the same location, request id and
 * provider. If one exists, this task only mirrors that task's progress and outcome. Otherwise it
 * registers itself, takes the record from memory or from WeatherCacheFileLoadTask, and
 * onCacheRecordReady decides whether WeatherDownloadTask must run. An optional timeout, set
 * through setTimeoutMs before start, fails the task if it runs too long. doFinish detaches every
 * listener, cancels an unfinished download, and reports to WeatherManager only when this task did
 * not attach to another.
 */
package yo.lib.model.weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.timer.RsTimer;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;
import com.crashlytics.android.Crashlytics;

import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheFileLoadTask;
import yo.lib.model.weather.cache.WeatherCacheRecord;

public class WeatherLoadTask extends Task2 {
    private static final long DEFAULT_TIMEOUT = 0;
    private WeatherDownloadTask myDownloadTask;
    private WeatherLoadTask myPendingTask;
    private WeatherRequest myRequest;
    private RsTimer myTimeoutTimer;
    private long myTimeoutMs = 0;
    /**
     * A missing file record is replaced by an empty one and stored, so the next lookup finds it in
     * memory; the record then goes through the same freshness check as an in-memory one.
     */
    private OnFinishListener onCacheRecordTaskFinish = new OnFinishListener() {
        @Override
        public void onFinish(TaskEvent event) {
            if (!WeatherLoadTask.this.isCancelled()) {
                WeatherCacheFileLoadTask task = (WeatherCacheFileLoadTask) event.getTypedTarget();
                WeatherCacheRecord record = task.getRecord();
                if (record == null) {
                    record = WeatherLoadFromCacheTask.buildCacheRecord(WeatherLoadTask.this.myRequest);
                }
                WeatherManager.geti().getCache().putRecord(record);
                WeatherLoadTask.this.onCacheRecordReady(record);
            }
        }
    };
    private Listener onPendingLoadProgress = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            TaskEvent te = (TaskEvent) e;
            WeatherLoadTask.this.progress(te.getProgressValue(), te.getTotalValue());
        }
    };
    private Listener onPendingLoadFinish = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            // The waiting task copies the other task's outcome: a cancellation cancels it if it is
            // still running, an error is passed on unchanged, and success ends it with done().
            Task2 task = WeatherLoadTask.this.myPendingTask;
            if (task.isCancelled()) {
                if (WeatherLoadTask.this.isRunning()) {
                    WeatherLoadTask.this.cancel();
                }
            } else if (task.getError() != null) {
                WeatherLoadTask.this.errorFinish(task.getError());
            } else {
                WeatherLoadTask.this.done();
            }
        }
    };
    private Listener onWeatherDownloadProgress = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            if (!WeatherLoadTask.this.isCancelled()) {
                TaskEvent event = (TaskEvent) e;
                WeatherLoadTask.this.progress(event.getProgressValue(), event.getTotalValue());
            }
        }
    };
    private Listener onWeatherDownloadFinish = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            // checkWeather runs before the cache sees the download, so in profiling builds an
            // unexpected forecast value throws before anything is cached.
            WeatherLoadTask.this.checkWeather(WeatherLoadTask.this.myDownloadTask);
            WeatherCache cache = WeatherManager.geti().getCache();
            cache.afterWeatherDownload(WeatherLoadTask.this.myDownloadTask);
            TaskError error = WeatherLoadTask.this.myDownloadTask.getError();
            AppLog.log("WeatherLoadTask.onWeatherDownloadFinish(), success=" + WeatherLoadTask.this.myDownloadTask.isSuccess() + ", url=" + WeatherLoadTask.this.myDownloadTask.getUrl());
            // An error is reported even if this task was cancelled, while success only ends the
            // task when it is not cancelled.
            if (error != null) {
                WeatherLoadTask.this.errorFinish(error);
            } else if (!WeatherLoadTask.this.isCancelled()) {
                WeatherLoadTask.this.done();
            }
        }
    };
    private Listener onTimeout = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            AppLog.log("WeatherLoadTask.onTimeout()");
            // Only a running task is failed, and myTimeoutMs goes into the details, for example
            // "Timeout expired, ms=5000".
            if (WeatherLoadTask.this.isRunning()) {
                TaskError error = new TaskError("error", LocaleManager.translate("Update error"));
                error.setDetails("Timeout expired, ms=" + WeatherLoadTask.this.myTimeoutMs);
                WeatherLoadTask.this.errorFinish(error);
            }
        }
    };

    public WeatherLoadTask(WeatherRequest request) {
        setThreadController(Engine.getInstance().mainThreadController);
        setName("WeatherLoadTask, request=" + request.getRequestId());
        setMyLabel(LocaleManager.translate("Updating weather"));
        this.myRequest = request;
        // A missing clientItem is only reported to Crashlytics; the task still runs, and the URL
        // then has no citem parameter.
        if (request.clientItem == null) {
            Crashlytics.setString("request", "" + request);
            Crashlytics.logException(new IllegalStateException("clientItem missing"));
        }
    }

    @Override
    protected boolean doNeed() {
        // Worked cases: with ignoreLocalCache set, or with no record, the task is needed; a record
        // that is updated with no error skips it; a record that is stale or has an error makes it
        // needed.
        boolean isNeeded = true;
        if (!this.myRequest.ignoreLocalCache) {
            WeatherCacheRecord record = WeatherManager.geti().getCache().getRecord(this.myRequest, false);
            if (record != null) {
                if (record.isUpdated() && record.getError() == null) {
                    isNeeded = false;
                } else {
                    isNeeded = true;
                }
            }
        }
        return isNeeded;
    }

    @Override
    protected void doStart() {
        log("doStart: %s", this.myRequest);
        // Matching tasks are deduplicated, so a second task with the same location, request id and
        // provider attaches to the first instead of downloading again.
        WeatherLoadTask loadTask = WeatherManager.geti().findWeatherTask(this.myRequest.getLocationId(), this.myRequest.getRequestId(), this.myRequest.getProviderId());
        if (loadTask != null) {
            // A waiting task still applies its own timeout and fails on its own, even if the other
            // task keeps running.
            if (this.myTimeoutMs != 0) {
                startTimeoutTimer();
            }
            this.myPendingTask = loadTask;
            this.myPendingTask.getOnProgressSignal().add(this.onPendingLoadProgress);
            this.myPendingTask.getOnFinishSignal().add(this.onPendingLoadFinish);
            return;
        }
        // Only the task that does the work registers with WeatherManager, and doFinish reports to
        // the manager only on this same path.
        WeatherManager.geti().handleWeatherTaskLaunch(this);
        WeatherCacheRecord record = WeatherManager.geti().getCache().getRecord(this.myRequest, false);
        if (record != null) {
            onCacheRecordReady(record);
            return;
        }
        WeatherCacheFileLoadTask loadCacheTask = new WeatherCacheFileLoadTask(this.myRequest);
        loadCacheTask.setOnFinishCallback(this.onCacheRecordTaskFinish);
        loadCacheTask.start();
    }

    private void onCacheRecordReady(WeatherCacheRecord record) {
        // Any of four conditions forces a download: no record, a record not updated, a record with
        // an error, or ignoreLocalCache; otherwise the cached record is used and the task ends at
        // once.
        if (record == null || !record.isUpdated() || record.getError() != null || this.myRequest.ignoreLocalCache) {
            // Without a network, a stale or missing record ends the task with a noConnection error
            // instead of the old data.
            if (Engine.getInstance().isNetworkAvailable()) {
                String message = "WeatherLoadTask before downloadWeather(), ignoreLocalCache=" + this.myRequest.ignoreLocalCache;
                if (record != null) {
                    message = message + ", isUpdated=" + record.isUpdated() + ", error=" + record.getError() + ", record.nextUpdateTime=" + TimeUtils.toDisplayString(record.getNextUpdateTime()) + ", gmtNow=" + TimeUtils.toDisplayString(TimeUtils.getNow());
                }
                AppLog.log(message);
                downloadWeather();
                return;
            }
            errorFinish(new TaskError("noConnection", "No connection"));
            return;
        }
        done();
    }

    private void downloadWeather() {
        log("downloadWeather:");
        if (this.myTimeoutMs != 0) {
            startTimeoutTimer();
        }
        WeatherDownloadTask t = new WeatherDownloadTask(this.myRequest);
        // Chaining the construction stacks lets a failure in the download be traced back to where
        // this task was created.
        t.getConstructionStack().initCause(getConstructionStack());
        t.setName("WeatherDownloadTask from WeatherLoadTask, requestId=" + this.myRequest.getRequestId());
        this.myDownloadTask = t;
        this.myDownloadTask.getOnProgressSignal().add(this.onWeatherDownloadProgress);
        this.myDownloadTask.getOnFinishSignal().add(this.onWeatherDownloadFinish);
        this.myDownloadTask.start();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        log("doFinish");
        // Listeners are removed before cancelling, so the cancelled download cannot call back into
        // this task.
        if (this.myDownloadTask != null) {
            this.myDownloadTask.getOnProgressSignal().remove(this.onWeatherDownloadProgress);
            this.myDownloadTask.getOnFinishSignal().remove(this.onWeatherDownloadFinish);
            if (!this.myDownloadTask.isFinished()) {
                this.myDownloadTask.cancel();
            }
        }
        if (this.myTimeoutTimer != null) {
            this.myTimeoutTimer.getTickSignal().remove(this.onTimeout);
            this.myTimeoutTimer.stop();
            this.myTimeoutTimer = null;
        }
        // Without a pending task, this task registered itself in doStart and must tell the manager
        // it finished; a waiting task never registered and only unhooks from the other task.
        if (this.myPendingTask == null) {
            WeatherManager.geti().handleWeatherTaskFinish(e);
        } else {
            this.myPendingTask.getOnProgressSignal().remove(this.onPendingLoadProgress);
            this.myPendingTask.getOnFinishSignal().remove(this.onPendingLoadFinish);
            this.myPendingTask = null;
        }
        this.myDownloadTask = null;
    }

    private void checkWeather(WeatherDownloadTask task) {
        JSONObject json = task.getJson();
        String url = task.getUrl();
        // Runs only in profiling builds and only for forecast replies; each interval's cloud and
        // precipitation values must be in the known set, or it throws with the URL.
        if (BuildFlags.profilingEnabled && "forecast".equals(task.getRequest().getRequestId())) {
            JSONArray intervalList = JsonUtil.getArray(JsonUtil.getObject(JsonUtil.getObject(json, "weather"), "intervals", false), "interval", false);
            if (intervalList != null) {
                int length = intervalList.length();
                for (int i = 0; i < length; i++) {
                    try {
                        JSONObject interval = (JSONObject) intervalList.get(i);
                        String clouds = JsonUtil.getString(JsonUtil.getObject(interval, "sky/clouds", false), "value");
                        if (!(clouds == null || ObjectUtils.equal(clouds, "clear") || ObjectUtils.equal(clouds, "fair") || ObjectUtils.equal(clouds, "partlyCloudy") || ObjectUtils.equal(clouds, "mostlyCloudy") || ObjectUtils.equal(clouds, "overcast"))) {
                            throw new RuntimeException("unexpected cloud value, value=\"" + clouds + "\"" + "\n" + "url=" + url);
                        }
                        JSONObject precipitation = JsonUtil.getObject(interval, "sky/precipitation", false);
                        if (precipitation != null) {
                            String intensity = JsonUtil.getString(precipitation, "intensity");
                            if (!(intensity == null || ObjectUtils.equal(intensity, "unknown") || ObjectUtils.equal(intensity, "heavy") || ObjectUtils.equal(intensity, "regular") || ObjectUtils.equal(intensity, "light"))) {
                                throw new RuntimeException("unexpected intensity value, value=\"" + intensity + "\"" + "\n" + "url=" + url);
                            }
                        }
                    } catch (JSONException jse) {
                        // A malformed interval stops the check for the rest of the list instead of
                        // failing the download.
                        AppLog.logException(jse);
                        return;
                    }
                }
            }
        }
    }

    private void startTimeoutTimer() {
        // Callers check myTimeoutMs first, because zero means no timeout, so reaching this line
        // with zero is a misuse.
        if (this.myTimeoutMs == 0) {
            throw new RuntimeException("myTimeoutMs is 0");
        }
        if (this.myTimeoutTimer == null) {
            this.myTimeoutTimer = new RsTimer(this.myTimeoutMs, 1);
        }
        this.myTimeoutTimer.getTickSignal().add(this.onTimeout);
        // Stopping before starting restarts the countdown from the full timeout when the timer
        // already exists.
        this.myTimeoutTimer.stop();
        this.myTimeoutTimer.start();
    }

    public WeatherRequest getRequest() {
        return this.myRequest;
    }

    public void setTimeoutMs(long value) {
        // Must be set before start; 0, the default, disables the timeout.
        this.myTimeoutMs = value;
    }

    public WeatherDownloadTask getDownloadTask() {
        return this.myDownloadTask;
    }

    @Override
    public String toString() {
        return "[WeatherLoadTask] " + this.myRequest.toString() + ", uin=" + getUin();
    }

}
