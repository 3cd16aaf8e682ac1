/*
 * Keeps Android JobScheduler jobs in step with what the app is showing: periodic weather-update
 * jobs per location and request kind, plus one-off jobs that download location info or
 * geo-location info. Listeners registered in start() react to notification, busy, widget,
 * preference and options changes by rerunning one full reconciliation. That pass builds the wanted
 * set of "locationId/requestId" keys, keeps matching pending periodic jobs, cancels the other
 * periodic ones and schedules what is missing. Job id 1 is reserved for the geo-location download,
 * and other jobs take the first id above a start value that no pending job uses. Scheduling goes
 * through scheduleJob, which reports failures to Crashlytics.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.crashlytics.android.Crashlytics;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.util.ObjectUtils;
import rs.lib.AppLog;
import rs.lib.Engine;

import yo.host.settings.ForecastFeatures;
import yo.host.startup.AppConfig;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.repository.Options;
import yo.widget.WidgetInfo;

/**
 * Holds the enabled flag set by the preference listener and the home and forecast flags set by
 * each reconciliation pass; start() reads the host model and widget settings straight away.
 */
@TargetApi(21)
public class JobsController {
    /**
     * Each listener reruns the whole reconciliation rather than patching single jobs, so it does
     * not matter which change fired.
     */
    private Listener<Event> ongoingNotificationListener = (e) -> {
        AppLog.log("onOngoingNotificationSwitch(), b=" + Host.getInstance().isNotificationShown());
        rescheduleWeatherJobs();
    };
    private Listener<Event> wallpaperInstalledListener = (e) -> {
        AppLog.log("onWallpaperInstalledSwitch(), b=" + Host.getInstance().isBusy());
        rescheduleWeatherJobs();
    };
    private Listener<Event> widgetInfosListener = (e) -> {
        AppLog.log("onWidgetInfosChange()");
        rescheduleWeatherJobs();
    };
    private Listener<Event> backgroundDownloadListener = new Listener<Event>() {
        @Override
        public void onEvent(Event it) {
            onBackgroundDownloadChanged((Event) it);
        }
        // Disables the controller only when aggressive background download is allowed and the
        // named preference flag is true; any other combination re-enables it. This runs on every
        // preference signal, not only on changes to these two values.
        public void onBackgroundDownloadChanged(Event event) {
            boolean disabled = Host.getInstance().getPreferences().isAggressiveBackgroundDownloadAllowed()
                    && Host.getInstance().getPreferences().getBoolean("disable_job_controller_if_aggressive_background_download_allowed");
            isEnabled = !disabled;
            rescheduleWeatherJobs();
        }
    };
    private Listener<Event> optionsChangeListener = (e) -> rescheduleWeatherJobs();

    /**
     * When false, the next reconciliation cancels every pending job the scheduler lists for the
     * app, not only weather jobs, and both download methods return without scheduling.
     */
    private boolean isEnabled = true;

    /**
     * Set by each enabled reconciliation pass; a disabled pass returns before resetting them, so
     * they keep the previous pass's values.
     */
    private boolean homeScheduled = false;
    private boolean forecastScheduled = false;
    /**
     * Last interval computed in scheduleWeatherUpdate; it stays at fifteen minutes until a weather
     * job is scheduled.
     */
    private long updateIntervalMs = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    /**
     * Reconciles first so the current state is applied even if no event ever fires, then
     * subscribes the listeners.
     */
    public void start() {
        rescheduleWeatherJobs();
        AppConfig config = Host.getInstance().getModel();
        Host.getInstance().notificationSignal.add(ongoingNotificationListener);
        Host.getInstance().busySignal.add(wallpaperInstalledListener);
        config.getWidgetSettings().changeNotifier.add(widgetInfosListener);
        Host.getInstance().getPreferences().signal.add(backgroundDownloadListener);
        Options.getRead().onChange.add(optionsChangeListener);
    }

    private void rescheduleWeatherJobs()
    {
        // Snapshot taken once per pass; it is null when listing failed, and then no pending job is
        // cancelled or kept, so every wanted key is scheduled again.
        List<JobInfo> allPending = getAllPendingJobs2();
        if (isEnabled)
        {
        } else {
            // The disabled path cancels download jobs too, and returns before the home and
            // forecast flags are reset.
            if (allPending != null && allPending.size() != 0)
            {
                for (JobInfo jobInfo: allPending) {
                    int jobId = jobInfo.getId();
                    getJobScheduler().cancel(jobId);
                }
            }
            return;
        }
        AppConfig host = Host.getInstance().getModel();

        HashMap<String, RequestKey> map = new HashMap<String, RequestKey>();


        boolean ongoingNotificationShown = Host.getInstance().isNotificationShown();
        boolean backgroundProcessingRunning = Host.getInstance().isBusy();
        // clientItem naming conventions
        // notification - ongoing notification
        // wallpaper - wallpaper is installed
        // widget - corresponding widget is placed on the device screen


        String clientItem = null;
        if (backgroundProcessingRunning) clientItem = "wallpaper";
        // Assigned second, so when the notification is shown and the host is busy, the clientItem
        // is "notification".
        if (ongoingNotificationShown) clientItem = "notification";

        homeScheduled = false;
        forecastScheduled = false;

        if (ongoingNotificationShown || backgroundProcessingRunning) {
            homeScheduled = true;

            // Home entries use Location.ID_HOME directly while widget entries use
            // LocationUtil.normalizeId, so a widget shares the home entry only when both give the
            // same key string.
            RequestKey homeCurrentRequestKey = new RequestKey(Location.ID_HOME, "current", clientItem);
            map.put(homeCurrentRequestKey.key(), homeCurrentRequestKey);

            if (ForecastFeatures.isForecastEnabled()) {
                forecastScheduled = true;

                RequestKey homeForecastRequestKey = new RequestKey(Location.ID_HOME, "forecast", clientItem);
                map.put(homeForecastRequestKey.key(), homeForecastRequestKey);
            }
        }

        ArrayList<WidgetInfo> widgetInfos = host.getWidgetSettings().getWidgets();
        int n = widgetInfos.size();
        for (int i = 0; i < n; i++) {
            WidgetInfo widgetInfo = widgetInfos.get(i);
            // homeScheduled is decided from the raw widget id, before normalizing.
            boolean isHomeWidget = Location.ID_HOME.equals(widgetInfo.locationId);
            if (isHomeWidget) {
                homeScheduled = true;
            }
            String locationId = LocationUtil.normalizeId(widgetInfo.locationId);

            String requestId = "current";
            String currentKey = locationId + "/" + requestId;
            // An existing entry wins, so a location already requested for the notification or
            // wallpaper keeps that clientItem instead of "widget", and several widgets on one
            // location collapse into one entry.
            RequestKey requestKey = map.get(currentKey);
            if (requestKey == null) {
                requestKey = new RequestKey(locationId, requestId, "widget");
            }
            map.put(currentKey, requestKey);

            // providers 3 and 6 show a forecast
            boolean forecastWidget = widgetInfo.providerId == 3 || widgetInfo.providerId == 6;
            if (!forecastWidget)continue;
            if (isHomeWidget){
                forecastScheduled = true;
            }

            requestId = "forecast";
            String forecastKey = locationId + "/" + requestId;
            RequestKey forecastRequestKey = map.get(forecastKey);
            if (forecastRequestKey == null) {
                forecastRequestKey = new RequestKey(locationId, requestId, "widget");
            }

            map.put(forecastKey, forecastRequestKey);
        }

        if (allPending != null) {
            for (JobInfo jobInfo: allPending) {
                // Only periodic WeatherJobService jobs are reconciled here; other pending jobs,
                // such as the download jobs, are left alone.
                boolean isWeatherUpdateJob = WeatherJobService.class.getName().equals(jobInfo.getService().getClassName()) && jobInfo.isPeriodic();
                if (!isWeatherUpdateJob)continue;
                int jobId = jobInfo.getId();
                PersistableBundle extras = jobInfo.getExtras();
                String locationId = extras.getString("locationId");
                String requestId = extras.getString("requestId");
                String location_request_key = locationId + "/" + requestId;
                // A match is removed from the map so it is not scheduled again, and the kept job
                // is not rebuilt, so its interval and clientItem extras stay as first scheduled.
                // Example: wanted {home/current, X/forecast}, pending periodic jobs home/current
                // and Y/current; home/current is kept, Y/current is cancelled, and only X/forecast
                // is scheduled.
                boolean contains = map.containsKey(location_request_key);
                if (contains) {
                    map.remove(location_request_key);
                } else {
                    getJobScheduler().cancel(jobId);
                }
            }
        }

        // Starting at 1 makes the first search begin at 2, leaving id 1 to the geo-location job,
        // and each loop feeds the previous id back, so ids only rise. The snapshot still contains
        // jobs cancelled above, so their ids are skipped in this pass.
        int jobId = 1;
        for (Map.Entry<String, RequestKey> entry : map.entrySet()) {
            RequestKey requestKey = entry.getValue();
            // If allPending is null, findFreeJobId returns the next id without checking, so the
            // entries in this loop are given 2, 3, 4 and so on.
            jobId = findFreeJobId(jobId, allPending);
            scheduleWeatherUpdate(jobId, requestKey.locationId, requestKey.requestId, requestKey.clientItem);
        }
    }

    /**
     * Throws on a null locationId. The interval is the preference value in minutes times 60000, so
     * 30 gives 1,800,000 ms. If LocationInfoCollection has no entry for the resolved id, nothing
     * is scheduled, although the caller has already used up the id.
     */
    private void scheduleWeatherUpdate(int jobId, String locationId, String requestId, String clientItem) {
        if (locationId == null) throw new RuntimeException("locationId is null");

        long intervalMs = 60000L * (long) Host.getInstance().getPreferences().getNumber("job_controller_update_interval_minutes");

        updateIntervalMs = intervalMs;

        String resolvedId = Host.getInstance().getModel().getLocationManager().resolveId(locationId);
        LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
        if (info != null){
            info.formatTitleWithSubtitle();

            JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(Engine.getInstance().getContext().getPackageName(), WeatherJobService.class.getName()));
            // A persisted job requires the RECEIVE_BOOT_COMPLETED permission; scheduleJob returns
            // quietly on that error.
            builder.setPersisted(true);
            builder.setPeriodic(intervalMs);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

            PersistableBundle extras = new PersistableBundle();
            // The extras hold the unresolved locationId and requestId, and rescheduleWeatherJobs
            // rebuilds its "locationId/requestId" key from exactly these two strings.
            extras.putString("locationId", locationId);
            extras.putString("requestId", requestId);
            extras.putString("clientItem", clientItem);
            builder.setExtras(extras);

            String contextString = "scheduleOngoingWeatherUpdate(), locationId=" + locationId + ", requestId=" + requestId + ", clientItem=" + clientItem + ", host.packageName=" + Host.getInstance().getContext().getPackageName();
            scheduleJob(jobId, builder, contextString);
        }
    }

    /**
     * Returns without scheduling when disabled, or when a DownloadLocationInfoJobService job whose
     * resolvedId extra equals this resolvedId is already pending, with nulls compared by
     * ObjectUtils.equal. Otherwise the job takes the first free id above 2.
     */
    public void downloadLocationInfo2(String resolvedId, String clientItem) {
        AppLog.log("JobsController.downloadLocationInfo(), resolvedId=" + resolvedId + ", myIsEnabled=" + isEnabled);
        if (!isEnabled)return;

        List<JobInfo> pending = getAllPendingJobs2();
        if (pending != null)
        {
            for (JobInfo info : pending)
            {
                if (DownloadLocationInfoJobService.class.getName().equals(info.getService().getClassName()))
                {
                    PersistableBundle extras = info.getExtras();
                    boolean sameRequested = ObjectUtils.equal(extras.getString("resolvedId"), resolvedId);
                    if (sameRequested) {
                        AppLog.log("downloadLocationInfo() skipped because thre request is already pending, resolvedId=" + resolvedId);
                        return;
                    }
                }
            }
        }
        // nextFreeJobId reads the pending list directly, so an exception from that listing reaches
        // this caller instead of being caught as in getAllPendingJobs2.
        int requestId = nextFreeJobId(2);
        AppLog.log("JobsController.downloadLocationInfo(), resolvedId=" + resolvedId + ", jobId=" + requestId);

        JobInfo info = getPendingJob2(requestId);
        if (info != null) {
            getJobScheduler().cancel(requestId);
            AppLog.log("JobsController, Pending downloadLocationInfo job cancelled due to new request");
        }

        Host host = Host.getInstance();
        Context context = host.getContext();
        JobInfo.Builder builder = new JobInfo.Builder(requestId, new ComponentName(context.getPackageName(), DownloadLocationInfoJobService.class.getName()));
        builder.setPersisted(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        PersistableBundle extras = new PersistableBundle();
        extras.putString("resolvedId", resolvedId);
        extras.putString("clientItem", clientItem);
        builder.setExtras(extras);

        String contextString = "downloadLocationInfo(), resolvedId=" + resolvedId + ", host.packageName=" + context.getPackageName();
        scheduleJob(requestId, builder, contextString);
    }

    /**
     * Always uses id 1, so a new request replaces any pending geo-location job whatever its
     * coordinates; the old job is cancelled and logged first.
     */
    public void downloadGeoLocationInfo2(double latitude, double longitude, String clientItem) {
        if (!isEnabled)
        {
            return;
        }
        JobInfo info = getPendingJob2(1);
        if (info != null) {
            getJobScheduler().cancel(1);
            AppLog.log("JobsController, Pending geo-location-info-download job cancelled due to new request, lat=" + latitude + ", lon=" + longitude);
        }
        AppLog.log("JobsController.downloadGeoLocationInfo()" + latitude + ", " + longitude + ", jobId=1");

        Host host = Host.getInstance();
        Context context = host.getContext();
        JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(context.getPackageName(), DownloadGeoLocationInfoJobService.class.getName()));
        builder.setPersisted(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        PersistableBundle extras = new PersistableBundle();
        extras.putDouble("latitude", latitude);
        extras.putDouble("longitude", longitude);
        extras.putString("clientItem", clientItem);
        builder.setExtras(extras);

        String contextString = "downloadGeoLocationInfo(), latitude=" + latitude + ", longitude=" + longitude + ", host.packageName=" + context.getPackageName();
        scheduleJob(1, builder, contextString);
    }

    /**
     * Touches only the job with id 1; nothing happens when none is pending or the listing fails.
     */
    public void cancelGeoLocationInfoDownload()
    {
        JobInfo info = getPendingJob2(1);
        if (info != null)
        {
            getJobScheduler().cancel(1);
            AppLog.log("Pending geo-location-info-download job cancelled");
            return;
        }
    }

    public boolean isGeoLocationInfoDownloadPending()
    {
        // Also false when the pending list could not be read.
        return getPendingJob2(1) != null;
    }

    private int nextFreeJobId(int jobId)
    {
        JobScheduler scheduler = getJobScheduler();
        List<JobInfo> pending = scheduler.getAllPendingJobs();
        return findFreeJobId(jobId, pending);
    }

    // Returns the first id after jobId that no pending job uses
    public int findFreeJobId(int jobId, List<JobInfo> pending) {
        // With no list the next id is returned unchecked, so 1 gives 2.
        if (pending == null)
        {
            return ++jobId;
        }
        // Tries up to 1000 successive ids, so starting at 1 with ids 2 and 3 pending returns 4; if
        // all 1000 are taken it throws.
        for (int i = 0; i < 1000; i++) {
            jobId ++;
            JobInfo on = findJobInList(jobId, pending);
            if (on == null)
            {
                return jobId;
            }
        }
        throw new RuntimeException("Too many jobs tried, n=" + 1000);
    }

    public JobInfo getPendingJob2(int id)
    {
        List<JobInfo> allPending = getAllPendingJobs2();
        JobInfo result = allPending == null ? null : findJobInList(id, allPending);
        return result;
    }

    /**
     * Below API 24 this scans the given list and returns the first job with the id. From API 24
     * the list only has to be non-null, and the lookup goes to the scheduler's getPendingJob
     * instead; an IllegalArgumentException from it is reported to Crashlytics and yields null.
     */
    public JobInfo findJobInList(int jobId, List<JobInfo> list) {
        JobInfo result = null;
        if (list != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Iterator<JobInfo> iterator = list.iterator();

                while(true) {
                    JobInfo jobInfo;
                    while(true) {
                        if (!iterator.hasNext()) {
                            return result;
                        }

                        jobInfo = iterator.next();
                        if (jobInfo.getId() == jobId) {
                            if (result == null) {
                                result = jobInfo;
                            }
                            break;
                        }
                    }
                }

            } else {
                try {
                    result = getJobScheduler().getPendingJob(jobId);
                } catch (IllegalArgumentException e) {
                    Crashlytics.setInt("jobId", jobId);
                    Crashlytics.logException(e);
                }
            }
        }
        return result;
    }

    /**
     * Static, so it counts scheduleJob calls across all instances for the life of the process; it
     * only feeds the crash reports.
     */
    private static long jobCounter = 0L;
    private int scheduleJob(final int jobId, final JobInfo.Builder builder, String contextString) {

        jobCounter ++;

        // Starts at 1, the value JobScheduler returns on success, so when schedule() throws the
        // value stays positive and the failure report below is skipped; the catch blocks report
        // the exception instead.
        int errorCode = 1;

        // Captured before scheduling so a failure report can show whether a job with this id
        // existed before and after the call.
        JobInfo jobInfoBefore = getPendingJob2(jobId);

        try {
            errorCode = getJobScheduler().schedule(builder.build());
        } catch (IllegalArgumentException e) {
            // Missing the boot permission needed by persisted jobs returns here with no report.
            boolean isBootIssue = e.getMessage().contains("RECEIVE_BOOT_COMPLETED");
            if (isBootIssue) return errorCode;
            Crashlytics.setString("message", "JobsController.scheduleJob(), IllegalArgumentException");
            Crashlytics.setString("jobId", "" + jobId);
            Crashlytics.setString("contextString", contextString);
            Crashlytics.setString("ourJobCounter", "" + jobCounter);
            Crashlytics.logException(e);
        } catch (IllegalStateException e) {
            Crashlytics.setString("message", "JobsController.scheduleJob(), IllegalStateException");
            Crashlytics.setString("jobId", "" + jobId);
            Crashlytics.setString("contextString", contextString);
            Crashlytics.setString("ourJobCounter", "" + jobCounter);
            Crashlytics.logException(e);
        }


        String model = Build.MODEL;

        boolean shouldReport = true;
        // Reports from these two device models are suppressed.
        if ("ZUK Z2121".equals(model)) shouldReport = false;
        if ("Z6".equals(model)) shouldReport = false;

        // schedule() returns 0 on failure, and that case is reported along with the pending jobs,
        // the builder and the job found before and after.
        if (errorCode <= 0 && shouldReport) {
            JobInfo jobInfoAfter = getPendingJob2(jobId);


            String allPendingJobs = "" + getAllPendingJobs2();

            Crashlytics.setString("deviceName", model);
            Crashlytics.setString("allPendingJobs", allPendingJobs);
            Crashlytics.setString("errorCode", "" + errorCode);
            Crashlytics.setString("jobId", "" + jobId);
            Crashlytics.setString("builder", "" + builder);
            Crashlytics.setString("ourJobCounter", "" + jobCounter);
            Crashlytics.setString("contextString", contextString);
            Crashlytics.setString("jobFound", jobInfoAfter != null ? jobInfoAfter.toString() : "null");
            Crashlytics.setString("jobFoundBefore", jobInfoBefore != null ? jobInfoBefore.toString() : "null");
            Crashlytics.setString("possibleCause", "Returned from schedule(JobInfo) when an invalid parameter was supplied.");
            Crashlytics.logException(new IllegalStateException("JobScheduler.schedule() error"));
        }

        return errorCode;
    }

    /**
     * Catches a NullPointerException or IllegalArgumentException from the scheduler, logs it with
     * both stack traces and the recent log, and returns null; callers treat null as an unknown
     * pending state.
     */
    private List<JobInfo> getAllPendingJobs2()
    {
        List<JobInfo> result = null;
        try {
            result = getJobScheduler().getAllPendingJobs();
        } catch (NullPointerException e) {
            AppLog.logAnalyticsAssert("JobsController.getAllPendingJobs(), NullPointerException, findPendingJob() skipped", ", ourJobCounter=" + jobCounter + ", stack...\n" + ObjectUtils.currentStackTrace() + ", caused by...\n" + ObjectUtils.stackTraceToString(e) + "\nlog...\n" + AppLog.getRecentLog());
        } catch (IllegalArgumentException e) {
            AppLog.logAnalyticsAssert("JobsController.getAllPendingJobs(), IllegalArgumentException, validateWeatherJobs() skipped", ", ourJobCounter=" + jobCounter + ", stack...\n" + ObjectUtils.currentStackTrace() + ", caused by...\n" + ObjectUtils.stackTraceToString(e) + "\nlog...\n" + AppLog.getRecentLog());
        }
        return result;
    }

    /**
     * Public entry point that requires the host to be loaded, logs an analytics entry with the
     * caller's stack, then runs the same reconciliation as the listeners.
     */
    public void rescheduleJobs()
    {
        if (!Host.getInstance().isLoaded()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }
        AppLog.logAnalyticsAssert("Jobs.rescheduleJobs()", ObjectUtils.currentStackTrace());
        rescheduleWeatherJobs();
    }

    public JobScheduler getJobScheduler() {
        // Looked up from the host context on every call rather than cached.
        return (JobScheduler) Host.getInstance().getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    public boolean isHomeScheduled() {
        // True after the last enabled pass when the notification or wallpaper requested home
        // weather, or any widget's raw location id equals Location.ID_HOME.
        return homeScheduled;
    }

    public boolean isForecastScheduled() {
        // True when home forecast was requested by the notification or wallpaper with forecasts
        // enabled, or when a home widget uses provider 3 or 6, which does not check the forecast
        // feature.
        return forecastScheduled;
    }

    /**
     * key() gives "locationId/requestId", the same format as the strings built in the widget loop
     * and from pending-job extras, so all three meet in one map; clientItem is not part of the
     * key.
     */
    private static class RequestKey {
        public RequestKey(String locationId, String requestId, String clientItem) {
            this.locationId = locationId;
            this.requestId = requestId;
            this.clientItem = clientItem;
        }

        public String key() {
            return locationId + "/" + requestId;
        }

        public String locationId;
        public String requestId;
        public String clientItem;
    }
}
