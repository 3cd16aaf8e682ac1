/*
 * Decides about once per local day whether to warn of rain, hail or thunderstorm at the home
 * location, and posts or cancels a custom notification. start() attaches listeners to options,
 * locations and the forecast of a private Location, and updateState() turns a screen-on receiver
 * and a daily exact alarm on or off from ForecastFeatures. Screen-on and alarm events pass through
 * startRainCheck(), which enqueues a WorkManager chain. checkForRain() runs findRain(), which
 * merges current weather with today's forecast into RainCandidates, then builds the message. The
 * last check time stored under "last_rain_check_gmt" limits checks to one per local day, and
 * forceCheck lifts that limit and the silence hours.
 */
package yo.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.locale.LocaleManager;
import rs.lib.time.TimeUtils;
import rs.lib.util.HexFormatter;
import rs.lib.util.ObjectUtils;

import yo.activity.ActivityIntents;
import yo.alarm.lib.AlarmCompat;
import app.R;
import yo.host.Host;
import yo.host.FeatureFlags;
import yo.host.settings.ForecastFeatures;
import yo.host.settings.GmtCorrectionStore;
import yo.host.settings.theme.ThemeColors;
import yo.host.worker.RainCheckWeatherUpdateWorker;
import yo.host.worker.RainCheckWorkerNoRequest;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationManagerDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.notification.rain.CancelRainNotificationReceiver;
import yo.widget.remote.RemoteViewsHelper;

public class RainNotificationController {
    private final Context context;
    /**
     * Any options change re-evaluates whether the feature is on.
     */
    private Listener optionsListener = event -> updateState();
    private Listener forecastListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            AppLog.logTagged("RainNotificationController", "onForecastChanged");
            // While forceCheck is set, forecast changes do not run checkForecastChanged, so they
            // cannot cancel the notification a forced check is about to post.
            if (!forceCheck) checkForecastChanged();
        }
    };


    private Listener locationListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            onLocationChanged((Event)event);
        }

        public void onLocationChanged(Event event) {
            // Changes are ignored unless a fixed home exists and the delta concerns home.
            if (!hasHome()) return;
            LocationManagerDelta delta = (LocationManagerDelta) ((DataEvent)event).data;
            if (!delta.home) return;
            checkForecastChanged();
            LocationManager locationManager = RainNotificationController.this.locationManager;
            // follow home location change
            if ((cachedHomeId == null) && (locationManager.getFixedHomeId() != null)) {
                cachedHomeId = locationManager.getFixedHomeId();
                scheduleAutomaticCheck();
            }
        }
    };
    private FeatureFlags hostSettings;
    private LocationManager locationManager;
    public EventDispatcher<Boolean> enabledChanged = new EventDispatcher();
    /**
     * Non-null exactly while the feature is active; updateState uses it as the on/off marker.
     */
    private BroadcastReceiver screenOnReceiver;
    /**
     * Home id remembered at start and when home first appears, used only to detect that first
     * appearance.
     */
    private String cachedHomeId;
    /**
     * Set by forceRainCheck; makes needsCheckToday return true and isSilenceHours return false,
     * and lets checkForRain show errors as a toast.
     */
    private boolean forceCheck = false;
    private boolean skipSilenceCheck = false;
    private Location location;
    /**
     * Set from outside through setRunning; while true, startRainCheck enqueues nothing.
     */
    private boolean running;
    /**
     * Created lazily, once per instance, on Android O and later.
     */
    private NotificationChannel channel;
    private Handler handler;
    private RainNotificationWeatherRequestMonitor requestMonitor;

    public RainNotificationController(Context context) {
        this.hostSettings = Host.getInstance().getPreferences();
        this.locationManager = Host.getInstance().getModel().getLocationManager();
        this.handler = Engine.getInstance().getHandler();
        this.context = context;
    }

    /**
     * Order matters: the private Location must carry the home id before the request monitor gets
     * it and before updateState, because scheduling reads its time zone. The name "rainWarning" is
     * the same tag the request monitor filters download URLs on.
     */
    public void start() {
        Options.getRead().onChange.add(this.optionsListener);
        this.requestMonitor = new RainNotificationWeatherRequestMonitor();
        LocationManager locationManager = this.locationManager;
        locationManager.onChange.add(this.locationListener);
        this.location = new Location(locationManager, "rainWarning");
        this.location.setId(Location.ID_HOME);
        this.location.weather.forecast.onChange.add(this.forecastListener);
        this.requestMonitor.setLocation(this.location);
        this.requestMonitor.startMonitoring();
        this.cachedHomeId = locationManager.getFixedHomeId();
        updateState();
    }

    public boolean isForceCheck() {
        return this.forceCheck;
    }

    /**
     * Idempotent: teardown runs only when the receiver was registered and setup only when it was
     * not, so repeated option events do nothing extra. On disable the notification is cancelled
     * every time.
     */
    private void updateState() {
        boolean enabled = ForecastFeatures.isEnabled();
        AppLog.logFormatted("RainNotificationController", "updateControllerState: enabled=%b", Boolean.valueOf(enabled));
        if (!enabled) {
            cancelNotification();
            if (screenOnReceiver != null) {
                cancelAlarm();
                RainCheckWeatherUpdateWorker.cancel(context);
                unregisterScreenReceiver();
            }
            return;
        }
        // enabled
        if (screenOnReceiver == null) {
            if (hasHome()) {
                // Without a fixed home no alarm is set; the location listener schedules it when
                // home first appears.
                scheduleAutomaticCheck();
            }
            registerScreenReceiver();
        }
    }

    private void unregisterScreenReceiver() {
        if (screenOnReceiver != null) {
            context.unregisterReceiver(screenOnReceiver);
            screenOnReceiver = null;
        }
    }

    /**
     * ACTION_SCREEN_ON reaches only receivers registered at run time, so this receiver lives as
     * long as the feature stays on.
     */
    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);

        screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onScreenOn();
            }
        };
        context.registerReceiver(screenOnReceiver, intentFilter);
    }

    /**
     * Test path active only when BuildFlags.loggingEnabled: it checks the selected location
     * instead of home, skips the day and silence-hour limits, and enqueues the work after 1 s.
     */
    public void forceRainCheck() {
        if (BuildFlags.loggingEnabled) {
            String selectedId = locationManager.getSelectedId();
            location.setId(selectedId);
            forceCheck = true;
            RainCheckWeatherUpdateWorker.cancel(context);
            enqueueRainCheck(1000, "test");
        }
    }

    public void onAutomaticCheck() {
        AppLog.logTagged("RainNotificationController", "onAutomaticCheckAlarm:");
        startRainCheck("auto");
    }

    private void onScreenOn() {
        AppLog.logTagged("RainNotificationController", "onScreenOn:");
        startRainCheck("screenOn");
    }

    private void startRainCheck(String reason) {
        if (!hasHome()) return;
        boolean needsCheck = needsCheckToday();
        long lastCheckTimeGmt = GmtCorrectionStore.getLong("last_rain_check_gmt", 0);
        // needsCheckToday was read before this branch and is false when nothing is stored; after
        // this first record, checks can start on the next local day.
        if (lastCheckTimeGmt == 0) {
            // the very first check only records the time
            GmtCorrectionStore.putLong("last_rain_check_gmt", System.currentTimeMillis());
            return;
        }

        if (!needsCheck) {
            AppLog.logFormattedIfDebug("RainNotificationController", "onStartRainCheck: rain check already performed today");
            return;
        }
        if (isSilenceHours()) {
            AppLog.logFormattedIfDebug("RainNotificationController", "Rain checks NOT allowed during silence hours");
            return;
        }
        if (running) {
            AppLog.logFormattedIfDebug("RainNotificationController", "onStartRainCheck: already running");
            return;
        }

        // Pending update work is cancelled before the new chain is enqueued; enqueueRainCheck uses
        // ExistingWorkPolicy.KEEP, under which a still-pending chain of the same name would make
        // the new request a no-op.
        RainCheckWeatherUpdateWorker.cancel(context);
        enqueueRainCheck(1000, reason);
    }

    public void scheduleAutomaticCheck() {
        if (!ForecastFeatures.isEnabled()) {
            // don not check if feature is off
            return;
        }
        enqueueAutomaticCheck();
    }

    private boolean hasHome() {
        return locationManager.getFixedHomeId() != null;
    }

    /**
     * Checks are allowed only from 06:00 to 11:59 local time at the controller's location; e.g.
     * 05:59 and 12:00 both count as silence. forceCheck or skipSilenceCheck lifts the limit.
     */
    public boolean isSilenceHours() {
        if (forceCheck || skipSilenceCheck) {
            // enable check in silence hours
            return false;
        }

        long nowTime = TimeUtils.getLocalTimeAt(location.getInfo().getTimeZone());
        long hour = TimeUtils.getHour(nowTime);
        return hour < 6 || hour >= 12;
    }

    /**
     * The elapsed time is measured only for the debug log. Without an overall candidate, only the
     * check time is stored and the next alarm is scheduled. Otherwise the notification is posted
     * and its noon cancel is scheduled, and a forced check restores the home id.
     */
    public void checkForRain() {
        AppLog.logFormattedIfDebug("RainNotificationController", "checkForRain");
        long t = System.currentTimeMillis();
        RainCandidates weather = findRain(location);
        long dt = System.currentTimeMillis() - t;
        AppLog.logFormattedIfDebug("RainNotificationController", "checkForRain: find rain finished in %d ms", Long.valueOf(dt));
        if (this.forceCheck && weather.error != null) {
            Toast.makeText(context, weather.error.getMessage(), Toast.LENGTH_LONG).show();
        }
        if (weather == null || weather.getRainCandidate() == null) {
            AppLog.logTagged("RainNotificationController", "checkForRain: no rain found");
            onRainCheckFinished();
            return;
        }

        showNotification(weather);
        scheduleNotificationCancel();

        if (this.forceCheck) {
            this.location.setId(Location.ID_HOME);
            // forceCheck is cleared only after 5 s, so forecast events arriving in that window
            // still skip checkForecastChanged.
            handler.postDelayed(() -> forceCheck = false, 5 * 1000);
        }

        onRainCheckFinished();
    }

    /**
     * Storing the time makes needsCheckToday false for the rest of the local day, so the
     * rescheduled alarm targets tomorrow between 09:00 and 11:00.
     */
    private void onRainCheckFinished() {
        AppLog.logFormattedIfDebug("RainNotificationController", "doAfterRainCheckFinished");
        GmtCorrectionStore.putLong("last_rain_check_gmt", System.currentTimeMillis());

        scheduleAutomaticCheck();
    }

    /**
     * The body joins up to three parts with ". ": a day-part phrase, "Chance N%" when a
     * probability is known, and the location title, which is always appended. The title comes from
     * buildMessage.
     */
    private void showNotification(RainCandidates rainSearchResult) {
        AppLog.logTagged("RainNotificationController", "showNotification");
        String title = buildMessage(rainSearchResult);
        StringBuilder sb = new StringBuilder();
        int dayPartIndex = -1;
        // All day parts, morning included, are considered.
        for (int i = 0; i < rainSearchResult.times.length; i++) {
            if (rainSearchResult.times[i] == 0) continue;
            if (dayPartIndex == -1) {
                dayPartIndex = i;
            } else {
                // The reset triggers when the first part found is morning or daytime; then the body
                // mentions no time of day.
                if (dayPartIndex == 0 || dayPartIndex == 1) {
                    dayPartIndex = -1; // more than one day time and/or night time mentioned
                    break;
                }
            }
        }

        if (dayPartIndex != -1) {
            sb.append(describeTimeOfDay(rainSearchResult.times[dayPartIndex]));
        }
        MomentWeather weather = rainSearchResult.getRainCandidate();
        float prob = weather.sky.precipitation.probability;
        if (!Float.isNaN(prob)) {
            // The probability is a fraction; 0.456 rounds to 46.
            int value = Math.round(prob * 100);
            AppLog.logFormattedIfDebug("RainNotificationController", "showNotification: prob=%d", Integer.valueOf(value));
            if (sb.length() > 0) sb.append(". ");
            sb.append(LocaleManager.format("Chance {0}%", Integer.toString(value)));
        }
        if (sb.length() > 0) sb.append(". ");
        sb.append(location.getInfo().formatTitle());
        postNotification(title, sb.toString(), getWeatherIconId(weather));
    }

    /**
     * This path only withdraws: when the reloaded forecast for the tracked location shows no rain,
     * the notification is cancelled, and new rain posts nothing here. It must run on the main
     * thread.
     */
    public void checkForecastChanged() {
        AppLog.logTagged("RainNotificationController", "checkForecastChanged");

        if (!hasHome()) return;

        ObjectUtils.assertMainThread();
        RainCandidates rainCandidates = findRain(location);
        if ((rainCandidates != null) && (rainCandidates.getRainCandidate() == null)) {
            // no rain -> no notification
            AppLog.logTagged("RainNotificationController", "checkForecastChanged: no rain found");
            cancelNotification();
        }
    }

    /**
     * Cancelling goes through a broadcast to CancelRainNotificationReceiver with action "cancel"
     * instead of calling NotificationManager directly.
     */
    private void cancelNotification() {
        AppLog.logFormattedIfDebug("RainNotificationController", "cancelNotification");
        Intent intent = new Intent(context, CancelRainNotificationReceiver.class);
        intent.setAction("cancel");
        context.sendBroadcast(intent);
    }

    /**
     * Builds the same PendingIntent as enqueueAutomaticCheck (same receiver, package and request
     * code 40), so the cancel addresses that alarm.
     */
    private void cancelAlarm() {
        PendingIntent pendingIntent = buildAutomaticCheckIntent(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * calculate time to the next automatic rain check
     */
    private void enqueueAutomaticCheck() {
        long nowGmt = System.currentTimeMillis();
        float timeZone = location.getInfo().getTimeZone();
        long nowTimeLocal = TimeUtils.gmtToLocal(nowGmt, timeZone);
        long hours = TimeUtils.getHour(nowTimeLocal);
        long startOfNextDayLocal = nowTimeLocal;
        long DAY = 1 * 24 * 3600 * 1000;
        // Today's slot is used only while a check is still due today and local time is before
        // 09:00. E.g. at 07:30 after yesterday's check it targets today; at 09:15, or after
        // today's check, it targets tomorrow.
        if (!needsCheckToday() || (hours >= 9)) {
            startOfNextDayLocal += DAY;
        }
        // The target is 09:00 local plus a random spread below 2 h, so it falls between 09:00 and
        // 11:00, inside the window isSilenceHours allows.
        long scheduledTimeLocal = TimeUtils.dayStartAtOffset(startOfNextDayLocal, 9) + (long) (Math.random() * 2.0 * 3600 * 1000);
        long scheduledTimeGmt = TimeUtils.localToGmt(scheduledTimeLocal, timeZone);
        long delayMs = scheduledTimeGmt - nowGmt;
        if (BuildFlags.debugMode) {
        }
        AppLog.logFormattedIfDebug("RainNotificationController", "enqueueAutomaticCheck: %s", String.format("%s %s", TimeUtils.formatDateTime(nowTimeLocal), TimeUtils.formatDateTime(scheduledTimeLocal)));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = buildAutomaticCheckIntent(context);
        // On Android M and later, setExactAndAllowWhileIdle lets the alarm fire in Doze. Older
        // versions use setExact when AlarmCompat allows it, and an inexact set otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledTimeGmt, pendingIntent);
        } else if (AlarmCompat.canSetExact()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduledTimeGmt, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledTimeGmt, pendingIntent);
        }

    }

    /**
     * FLAG_CANCEL_CURRENT discards any existing matching PendingIntent before a new one is
     * created.
     */
    private static PendingIntent buildAutomaticCheckIntent(Context context) {
        Intent intent = new Intent(context, RainCheckAlarmReceiver.class);
        intent.setPackage(context.getPackageName());
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        return PendingIntent.getBroadcast(context, 40, intent, flags);
    }

    /**
     * Chains a network-constrained RainCheckWeatherUpdateWorker, delayed by delayMs and carrying
     * the reason as input data, and then RainCheckWorkerNoRequest, under the unique name
     * "WeatherUpdateWorker". With KEEP, this call is ignored while a chain of that name is still
     * pending or running.
     */
    public void enqueueRainCheck(long delayMs, String reason) {
        long second = 1000;

        AppLog.logFormatted("RainNotificationController", "enqueue: after %d sec", Long.valueOf(delayMs / second));
        WorkManager workManager = WorkManager.getInstance(context);

        Constraints inputConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data inputData = new Data.Builder()
                .putString("reason", reason)
                .build();
        OneTimeWorkRequest weatherUpdateTask = new OneTimeWorkRequest.Builder(RainCheckWeatherUpdateWorker.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setConstraints(inputConstraints)
                .setInputData(inputData)
                .build();
        OneTimeWorkRequest weatherUpdateNoRequestTask = new OneTimeWorkRequest.Builder(RainCheckWorkerNoRequest.class)
                .build();
        // The second worker runs only after the first succeeds.
        workManager
                .beginUniqueWork("WeatherUpdateWorker", ExistingWorkPolicy.KEEP, weatherUpdateTask)
                .then(weatherUpdateNoRequestTask)
                .enqueue();
    }

    /**
     * True when the last stored check falls on a different local calendar day than now, with both
     * times converted using the location's time zone; e.g. last check at 23:50 and now 00:10 the
     * next day gives true. False when no check was ever stored, and true whenever forceCheck is
     * set.
     */
    public boolean needsCheckToday() {
        if (forceCheck) return true;

        long lastCheckTimeGmt = GmtCorrectionStore.getLong("last_rain_check_gmt", 0);
        if (lastCheckTimeGmt == 0) return false;

        long nowTime = System.currentTimeMillis();
        float timeZone = location.getInfo().getTimeZone();
        long nowTimeLocal = TimeUtils.gmtToLocal(nowTime, timeZone);
        long lastCheckTimeLocal = TimeUtils.gmtToLocal(lastCheckTimeGmt, timeZone);
        return TimeUtils.getDayNumber(lastCheckTimeLocal) != TimeUtils.getDayNumber(nowTimeLocal);
    }

    /**
     * Current weather fills only slot 0 and its own type slot (1–3), because findCurrentRain
     * accepts only rain, hail or thunderstorm. It wins when either probability is unknown or the
     * forecast's best of the same type is lower; e.g. current rain at 0.6 beats forecast rain at
     * 0.4. Without a forecast, the current result is returned as is, with no error set.
     */
    private RainCandidates findRain(Location location) {
        RainCandidates current = findCurrentRain(location);
        if (!location.weather.forecast.have()) {
            // no rain forecast info available
            return current;
        }

        RainCandidates forecast = findForecastRain(location);

        if (current.getRainCandidate() != null) {
            int index = RainCandidates.typeIndex(current.getRainCandidate());
            MomentWeather betterCandidate = forecast.candidates[index];
            float prob2 = current.getRainCandidate().sky.precipitation.probability;
            float prob = (betterCandidate == null) ? Float.NaN : betterCandidate.sky.precipitation.probability;
            if (Float.isNaN(prob2) || Float.isNaN(prob) || prob < prob2) {
                forecast.setRainCandidate(current.getRainCandidate());
                forecast.candidates[index] = current.getRainCandidate();
            }

            // When current rain exists and the forecast found nothing in the morning slot, every
            // day-part time is cleared, so the body gets no time-of-day phrase.
            if (forecast.times[0] == 0) {
                forecast.resetTimes();
            }
        }

        if (forecast.getRainCandidate() == null) {
            forecast.error = new TaskError("error", "rain not found");
        }

        return forecast;
    }

    /**
     * The current moment counts only when its data is present and it shows rain, hail or
     * thunderstorm; it then fills slot 0 only.
     */
    private RainCandidates findCurrentRain(Location location) {
        RainCandidates rainCandidates = new RainCandidates();
        MomentWeather weather = location.weather.current.weather;
        Precipitation p = weather.sky.precipitation;
        if (weather.have) {
            if (p.isRain() || p.isHail() || weather.sky.thunderstorm.have()) {
                rainCandidates.setRainCandidate(weather);
            }
        }
        return rainCandidates;
    }

    /**
     * Scans intervals from the one covering now up to, but not including, the one covering 23:59
     * local today. A missing start index becomes 0, and when both indexes are -1 the loop does not
     * run. Intervals with no precipitation type, or with a known probability below 0.2, are
     * skipped; an unknown probability passes.
     */
    private RainCandidates findForecastRain(Location location) {
        RainCandidates result = new RainCandidates();
        ForecastWeather forecast = location.weather.forecast;
        List<WeatherInterval> intervals = forecast.getForecastIntervals();

        long now = TimeUtils.getNow();
        float timeZone = this.location.getInfo().getTimeZone();
        int startIndex = forecast.findForecastPointIndexForGmt(now);

        // find forecast index for local 23:59 of today
        long timeLocal = TimeUtils.getLocalTimeAt(timeZone);
        long endOfDayGmt = TimeUtils.localToGmt(TimeUtils.dayStartAtOffset(timeLocal, 23.99f), timeZone);
        int endIndex = forecast.findForecastPointIndexForGmt(endOfDayGmt);
        // A forecast that ends before the end of today is scanned to its last interval.
        if (endIndex == -1 && startIndex != -1) endIndex = intervals.size();
        startIndex = (startIndex == -1) ? 0 : startIndex;
        for (int i = startIndex; i < endIndex; i++) {
            WeatherInterval interval = intervals.get(i);
            MomentWeather weather = interval.getWeather();
            int index = RainCandidates.typeIndex(weather);
            if (index == -1) continue;
            float prob = weather.sky.precipitation.probability;
            if (!Float.isNaN(prob)) {
                // below 20% is skipped
                if (prob < 0.2f) continue;
            }
            keepBestCandidate(result, index, weather);
            // keep best rain overall
            keepBestCandidate(result, 0, weather);

            long gmt = interval.getStart();
            long timeOfThisDayLocal = TimeUtils.gmtToLocal(gmt, location.getInfo().getTimeZone());
            int dayPartIndex = RainCandidates.dayPartIndex(timeOfThisDayLocal);
            // Each day part keeps the local start of the last qualifying interval in it; zero
            // means that part had none.
            result.times[dayPartIndex] = timeOfThisDayLocal;
        }
        return result;
    }

    /**
     * A new moment with unknown probability always replaces the old one; a known probability
     * replaces only a known, strictly lower previous value. E.g. 0.5 then 0.7 keeps 0.7; 0.7 then
     * NaN takes the NaN moment; NaN then 0.7 keeps the NaN moment; ties keep the earlier moment.
     */
    private void keepBestCandidate(RainCandidates result, int index, MomentWeather weather) {
        float prob = weather.sky.precipitation.probability;
        MomentWeather candidate = result.candidates[index];
        if (candidate == null) result.candidates[index] = weather;
        else {
            float prevProb = candidate.sky.precipitation.probability;
            if (Float.isNaN(prob)) result.candidates[index] = weather;
            else {
                if (!Float.isNaN(prevProb)) {
                    if (prob > prevProb) result.candidates[index] = weather;
                }
            }
        }
    }

    /**
     * schedule rain notification cancel at 12:00 local time
     */
    private void scheduleNotificationCancel() {
        long now = TimeUtils.getNow();
        float timeZone = this.location.getInfo().getTimeZone();
        long locatTime = TimeUtils.gmtToLocal(now, timeZone);
        long hour = TimeUtils.getHour(locatTime);
        // From noon on, nothing is scheduled.
        if (hour >= 12) return;
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this.context, CancelRainNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 35, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        long second = 1000;
        long minute = 60 * second;
        long hour2 = 60 * minute;
        // Example: at 10:20:15 local this gives 1 h + 40 min + 45 s = 1:40:45, so the alarm lands
        // at 12:01:00 local.
        long alarmAfter = ((12 - hour - 1) * hour2) + ((60 - TimeUtils.getMinute(locatTime)) * minute) + (second * (60 - TimeUtils.getSecond(locatTime)));
        if (BuildFlags.loggingEnabled) {
        }
        long alarmTime = locatTime + alarmAfter;
        AppLog.logFormattedIfDebug("RainNotificationController", "scheduleNotificationCancel: cancel notification after %s", TimeUtils.formatTime(alarmAfter));
        // RTC, unlike RTC_WAKEUP, does not wake the device; request code 35 keeps this
        // PendingIntent apart from the check alarm's 40.
        alarmManager.set(AlarmManager.RTC, TimeUtils.localToGmt(alarmTime, timeZone), pendingIntent);
    }

    /**
     * Uses the same boundaries as dayPartIndex: 05–11 morning, 12–16 daytime, 17–21 evening,
     * otherwise night.
     */
    private String describeTimeOfDay(long localMoment) {
        int ti = RainCandidates.dayPartIndex(localMoment);
        if (ti == 0) return LocaleManager.translate("In the morning");
        if (ti == 1) return LocaleManager.translate("During the daytime");
        if (ti == 2) return LocaleManager.translate("In the evening");
        return LocaleManager.translate("At night");
    }

    /**
     * An icon id of -1 falls back to ic_yowindow; any other id is formatted by
     * HexFormatter.toTwoDigits into a drawable name. getIdentifier returns 0 when no drawable has
     * that name.
     */
    private int getWeatherIconId(MomentWeather weather) {
        int iconId = Host.getInstance().getModel().getIconPicker().pickForDayTime(weather, false);

        String iconName;
        if (iconId != -1) {
            iconName = "weather_icons_color_large_" + HexFormatter.INSTANCE.toTwoDigits(iconId);
        } else {
            iconName = "ic_yowindow";
        }
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    /**
     * On O and later, channel "warnings" is created once per instance with importance 2
     * (IMPORTANCE_LOW). The fixed notification id 32 makes each post replace the previous one, and
     * a tap opens the app with the resolved home location id.
     */
    private void postNotification(String title, String body, int weatherIconResId) {
        AppLog.logFormatted("RainNotificationController", "showNotification: %s, %s", title, body);

        Context appContext = Engine.getInstance().getContext();

        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, "warnings");
        notificationBuilder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.channel == null) {
                String channelName = LocaleManager.translate("Umbrella reminder");
                String description = LocaleManager.translate("Rain warning in the morning");
                this.channel = new NotificationChannel("warnings", channelName, 2);
                this.channel.setDescription(description);
                notificationManager.createNotificationChannel(this.channel);
            }
            notificationBuilder.setChannelId("warnings");
        }
        notificationBuilder.setSmallIcon(R.drawable.ic_umbrella_white600_48dp);

        RemoteViews notificationView = new RemoteViews(appContext.getPackageName(), R.layout.rain_notification);
        ThemeColors colors = ThemeColors.fromName(ForecastFeatures.getThemeName());
        if (colors.primaryColor != null) {
            RemoteViewsHelper.setBackgroundColor(notificationView, R.id.background, colors.primaryColor.intValue());
        }
        notificationView.setImageViewResource(R.id.icon, R.drawable.umbrella_blue_fixed);
        notificationView.setImageViewResource(R.id.weather_icon, weatherIconResId);

        notificationView.setTextViewText(R.id.top, title + "");
        if (colors.secondaryColor != null) {
            notificationView.setTextColor(R.id.top, colors.secondaryColor.intValue());
        }

        Intent launchIntent = ActivityIntents.createIntent(appContext);
        launchIntent.addCategory("rain_notification");
        launchIntent.putExtra("locationId", locationManager.resolveHomeId());
        notificationBuilder.setContentIntent(PendingIntent.getActivity(appContext, 34, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        if (!TextUtils.isEmpty(body)) {
            notificationView.setTextViewText(R.id.bottom, body);
            if (colors.tertiaryColor != null) {
                notificationView.setTextColor(R.id.bottom, colors.tertiaryColor.intValue());
            }
        }

        notificationBuilder.setCustomContentView(notificationView);

        notificationManager.notify(32, notificationBuilder.build());

        // analytics
        Bundle bundle = new Bundle();
        Engine.getInstance().firebaseAnalytics.logEvent("morning_rain_notification", bundle);
    }

    /**
     * The title is the phrase for the overall candidate, then ". " and a short name for each
     * type-slot candidate that is a different moment; the rain slot is skipped when the overall
     * candidate is also the thunderstorm candidate. E.g. an overall thunderstorm moment with
     * separate rain and hail moments gives "Thunderstorm expected. Hail".
     */
    private String buildMessage(RainCandidates rainSearchResult) {
        StringBuilder sb = new StringBuilder();
        sb.append(describeExpectedPrecipitation(rainSearchResult.getRainCandidate()));
        for (int i = 0; i < rainSearchResult.candidates.length; i++) {
            MomentWeather weather = rainSearchResult.candidates[i];
            if (weather == null || weather == rainSearchResult.getRainCandidate()) {
                continue;
            }
            if (i == 1 && (rainSearchResult.getRainCandidate() == rainSearchResult.getThunderstormCandidate())) continue;

            sb.append(". ");
            sb.append(describePrecipitation(weather));
        }
        return sb.toString();
    }

    /**
     * Thunderstorm wins over hail, and hail over rain, the same precedence as typeIndex.
     */
    private String describeExpectedPrecipitation(MomentWeather weather) {
        return (weather.sky.thunderstorm).have()
                ? LocaleManager.translate("Thunderstorm expected")
                : weather.sky.precipitation.isHail()
                ? LocaleManager.translate("Hail expected")
                : LocaleManager.translate("Rain expected");
    }

    private String describePrecipitation(MomentWeather weather) {
        return (weather.sky.thunderstorm).have()
                ? LocaleManager.translate("Thunderstorm")
                : weather.sky.precipitation.isHail()
                ? LocaleManager.translate("Hail")
                : LocaleManager.translate("Rain");
    }

    public Location getLocation() {
        return this.location;
    }

    /**
     * Called from outside to mark a check in progress; startRainCheck reads it.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }
}
