/*
 * Keeps the foreground-service weather notification in step with the home location. start creates
 * a NotificationMomentHolder session, registers a not-exported receiver for forecast selections,
 * listens to the moment model, sets up weather auto-updating, posts the notification and calls
 * startForeground with id 30. It then subscribes to options and preference changes. Each trigger
 * rebuilds through updateNotification, which makes a fresh ForecastNotificationBuilder from the
 * session and the current selectedItemId. Choosing a non-live day starts a five-minute timer whose
 * tick returns to live. stop undoes start, and calling start twice without stop throws.
 */
package yo.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Field;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.event.DeltaEvent;
import rs.lib.locale.LocaleManager;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

import yo.host.FeatureFlags;
import yo.host.Host;
import yo.host.service.OngoingNotificationService;
import yo.host.settings.ForecastFeatures;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.WeatherUpdater;

public class OngoingNotificationController {
    /**
     * The notification that start passed to startForeground; cleared by stop.
     */
    private Notification notification;
    private OngoingNotificationService service;
    private ForecastItemReceiver receiver;
    /**
     * Null before start and after stop, and it doubles as the started marker that start and stop
     * check.
     */
    private NotificationMomentHolder session;
    /**
     * Rebuilds on options changes; build failures are logged instead of thrown so the listener
     * cannot fail.
     */
    private Listener settingsListener = (Listener<Event>) event -> {
        try {
            updateNotification();
        } catch (NotificationBuildException e) {
            Crashlytics.logException(e);
        }
    };
    /**
     * Reapplies the auto-update preference; the forecast updates only when the forecast feature is
     * enabled as well.
     */
    private Listener autoUpdateListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            FeatureFlags preferences = Host.getInstance().getPreferences();
            Location location = session.getLocation();
            LocationWeather weather = location.weather;
            CurrentWeather current = weather.current;
            ForecastWeather forecast = weather.forecast;
            boolean autoUpdate = preferences.isAutoUpdateEnabled();
            current.setAutoUpdate(autoUpdate);
            forecast.setAutoUpdate(autoUpdate && ForecastFeatures.isForecastEnabled());
        }
    };
    /**
     * Five-minute timer used to return to live after a non-live selection; null outside start and
     * stop.
     */
    private RsTimer ticker;
    private boolean active = false;
    /**
     * The timer tick clears the selection, moves the moment back to live, notifies listeners and
     * rebuilds the notification.
     */
    private final Listener resetListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            log("onResetToLiveTick: ");
            selectedItemId = 0;
            Moment moment = session.getMoment();
            moment.goLive();
            moment.notifyChanged();
            try {
                updateNotification();
            } catch (NotificationBuildException e1) {
                Crashlytics.logException(e1);
            }
        }
    };

    public OngoingNotificationController(OngoingNotificationService service) {
        this.service = service;
    }

    public void start()  {
        if (OngoingNotificationService.debug) {
            AppLog.log("OngoingNotificationController.start()");
        }
        // Nothing is set up, and no foreground notification is started, while Engine.instance is
        // null. updateNotification applies the same check.
        if (Engine.instance == null) return;

        // A second start without stop would register listeners and the receiver twice.
        if (session != null) throw new RuntimeException("OngoingNotificationController already started");

        session = new NotificationMomentHolder();
        Engine engine = Engine.getInstance();
        Context c = engine.getContext();
        Location location = session.getLocation();
        LocationWeather weather = location.weather;
        CurrentWeather current = weather.current;
        ForecastWeather forecast = weather.forecast;

        MomentModel momentModel = session.getMomentModel();
        receiver = new ForecastItemReceiver();
        IntentFilter itemSelectedFilter = new IntentFilter("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
        // From API 33 a runtime receiver must declare its export state; not exported accepts only
        // in-app broadcasts, matching the package-scoped intent the builder sends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            c.getApplicationContext().registerReceiver(receiver, itemSelectedFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            c.getApplicationContext().registerReceiver(receiver, itemSelectedFilter);
        }

        momentModel.onChange.add(weatherListener);
        // The session's location is renamed and pointed at the home location id.
        location.name = "Notification";
        location.setId(Location.ID_HOME);
        FeatureFlags preferences = Host.getInstance().getPreferences();
        boolean isMiui = DeviceInfo.isMiui;
        boolean miuiSchedule = isMiui && preferences.isEnabled("schedule_downloads_when_foreground_service_2");
        boolean updateIsOn = true;
        // When session logging is on, all updater setup is skipped.
        if (!AppLog.sessionLogging) {
            if (miuiSchedule) {
                LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
                // With the scheduling flag on these devices, cached weather is loaded at once.
                locationManager.updateWeatherFromCache(location.getId(), "current");
                locationManager.updateWeatherFromCache(location.getId(), "forecast");
            }
            // Updating is turned off only when the user disabled auto update and the scheduling
            // flag is on.
            if (!preferences.isAutoUpdateEnabled() && preferences.isEnabled("schedule_downloads_when_foreground_service_2")) {
                updateIsOn = false;
            }
            WeatherUpdater wu = current.getAutoUpdater();
            // Long retry intervals and the background flag apply to both updaters.
            wu.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
            wu.background = true;
            current.setAutoUpdate(updateIsOn);
            wu = forecast.getAutoUpdater();
            wu.background = true;
            wu.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
            forecast.setAutoUpdate(updateIsOn && ForecastFeatures.isForecastEnabled());
        }
        try {
            // The notification must be built before startForeground; if building fails,
            // startForeground is skipped and the failure is only logged.
            notification = updateNotification();
            if (OngoingNotificationService.debug) {
                AppLog.log("OngoingNotificationController, Before myService.startForeground()");
            }
            service.startForeground(30, notification);
        } catch (NotificationBuildException e) {
            Crashlytics.logException(e);
        }
        int fiveMinutes = 5 * 60 * 1000;
        // Created but not started here; onForecastItemSelected starts or stops it.
        ticker = new RsTimer(fiveMinutes, 1);
        ticker.getTickSignal().add(resetListener);

        Options.getRead().onChange.add(settingsListener);
        preferences.signal.add(autoUpdateListener);
    }

    /**
     * Does nothing unless started; cancels notification 30 and removes every registration made by
     * start.
     */
    public void stop() {
        if (session == null) return;

        Engine engine = Engine.getInstance();
        Context c = engine.getContext();
        NotificationManager nM = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        nM.cancel(30);
        notification = null;

        Location location = session.getLocation();
        LocationWeather weather = location.weather;
        CurrentWeather current = weather.current;
        ForecastWeather forecast = weather.forecast;

        MomentModel momentModel = session.getMomentModel();

        momentModel.onChange.remove(weatherListener);
        // Auto updates are turned off before the session is disposed.
        current.setAutoUpdate(false);
        forecast.setAutoUpdate(false);
        session.dispose();
        session = null;
        // Unregisters from the application context, the same context start registered on.
        c.getApplicationContext().unregisterReceiver(receiver);
        receiver = null;
        Options.getRead().onChange.remove(settingsListener);
        Host.getInstance().getPreferences().signal.remove(autoUpdateListener);

        ticker.getTickSignal().remove(resetListener);
        ticker.stop();
        ticker = null;
    }

    /**
     * Created once per controller on Android O and later, then reused.
     */
    private NotificationChannel notificationChannel;

    /**
     * Builds and posts the notification; returns null when there is no Engine instance.
     */
    private Notification updateNotification() throws NotificationBuildException {
        if (Engine.instance == null) return null;
        Engine engine = Engine.getInstance();
        long t = System.currentTimeMillis();
        Context c = engine.getContext();
        NotificationManager nM = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id "prima" must match the channel created below.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, "prima");
        boolean isHigh = ForecastFeatures.isHighPriority();
        int priority = isHigh ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_MIN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) b.setPriority(priority);
        b.setCategory("status");
        // Visibility is forced to public below Lollipop.
        boolean isPublic = ForecastFeatures.isPublicVisibility() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        b.setVisibility(isPublic ? NotificationCompat.VISIBILITY_PUBLIC: NotificationCompat.VISIBILITY_SECRET);
        // A new builder each time, so the theme, forecast setting and selection are read fresh.
        ForecastNotificationBuilder notificationBuilder = new ForecastNotificationBuilder(session);
        notificationBuilder.setCustomLayout(ForecastFeatures.isForecastEnabled());
        notificationBuilder.setItemSelection(selectedItemId);
        notificationBuilder.applyTo(b);
        b.setShowWhen(false);
        b.setAutoCancel(false);
        b.setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "prima";
            if (notificationChannel == null) {
                String name =LocaleManager.translate("Ongoing notification");
                notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
                nM.createNotificationChannel(notificationChannel);
            }
            b.setChannelId(channelId);
        }
        Notification n;
        try {
            // A NullPointerException from build becomes the checked exception that callers log.
            n = b.build();
        } catch (NullPointerException e) {
            throw new NotificationBuildException();
        }
        applyMiuiIcon(n);
        // Timings are logged only while AppLog.muteLogs is true.
        if (AppLog.muteLogs) {
            AppLog.logFormatted("OngoingNotificationController", "updateNotification: finished in %d ms", System.currentTimeMillis() - t);
        }
        t = System.currentTimeMillis();
        AppLog.log("Ongoing notification posted");
        // Posting under id 30 replaces the foreground notification in place.
        nM.notify(30, n);
        if (AppLog.muteLogs) {
            AppLog.logFormatted("OngoingNotificationController", "notificationManager.notify() finished in %d ms", System.currentTimeMillis() - t);
        }
        return n;
    }

    /**
     * When DisplayConfig.isXiaomi is set, reads the extraNotification field by reflection and
     * calls setCustomizedIcon(true) on it; any exception is swallowed, so other builds are
     * unaffected.
     */
    private void applyMiuiIcon(Notification n)  {
        if (!DisplayConfig.isXiaomi) return;

        try{
            Field field = n.getClass().getDeclaredField("extraNotification");
            Class.forName("android.app.MiuiNotification").getMethod("setCustomizedIcon", boolean.class)
                    .invoke(field.get(n), true);
        }catch(Exception e){
        }
    }

    /**
     * Forecast item passed to each new builder; 0 is the value restored on return to live.
     */
    private int selectedItemId = 0;

    /**
     * A "date" extra takes precedence over "time"; with neither, the moment goes live if it is not
     * already.
     */
    private void onForecastItemSelected(Intent intent) {
        long t = System.currentTimeMillis();
        String locationId = intent.getStringExtra("locationId");
        ObjectUtils.assertNotNull(locationId, "Ouch!");
        // After the assertion, a missing id is still guarded: it is logged and the intent is
        // ignored.
        if (locationId == null) {
            Crashlytics.logException(new IllegalArgumentException("location id NOT set"));
            return;
        }
        String dateString = intent.getStringExtra("date");
        long date = TimeUtils.parseDate(dateString);
        dateString = intent.getStringExtra("time");
        long time = TimeUtils.parseDateTime(dateString);
        Moment moment = session.getMoment();
        if (date != 0) {
            // Setting the day is skipped when the moment is already on that day and its day part
            // is "day".
            if (!(TimeUtils.diffDays(moment.getLocalTime(), date) == 0 && "day".equals(moment.getDayPart()))) {
                moment.setLocalDay(date);
            }
        } else if (time != 0) {
            if (moment.getLocalTimeMs() != time) {
                moment.setLocalTime(time);
            }
        } else if (!moment.isLive()) {
            moment.goLive();
        }
        ObjectUtils.check(intent.hasExtra("extra_item_id"), "Ouch!");
        // Without an item id it returns before notifyChanged and before any rebuild.
        if (!intent.hasExtra("extra_item_id")) {
            Crashlytics.logException(new IllegalArgumentException("onIntent: selected item id missing"));
            return;
        }
        int selectedItemId = intent.getIntExtra("extra_item_id", -1);
        this.selectedItemId = selectedItemId;
        ObjectUtils.check(this.selectedItemId != -1, "Ouch!");
        moment.notifyChanged();
        if (AppLog.muteLogs) {
            AppLog.logFormatted("OngoingNotificationController", "onIntent: finished in %d ms", System.currentTimeMillis() - t);
        }
        // A non-live moment restarts the timer, so the five minutes count from the latest
        // selection; a live one stops a running timer.
        if (!moment.isLive()) {
            ticker.dispose();
            ticker.start();
        } else if (ticker.isRunning()){
            ticker.stop();
        }
        try {
            updateNotification();
        } catch (NotificationBuildException e) {
            Crashlytics.logException(e);
        }
    }

    private Listener weatherListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            // The event must be a DeltaEvent carrying a MomentModelDelta, or this cast throws.
            MomentModelDelta delta = (MomentModelDelta)((DeltaEvent)e).delta;
            // Rebuilds only when everything, the weather, the day or the location changed.
            if (delta.all || delta.weather || delta.day || delta.location != null) {
                Moment moment = session.getMoment();
                Moment remoteMoment = session.getMomentModel().moment;
                // Copies the model moment's time zone into the session moment so the notification
                // shows the same local day.
                moment.setTimeZone(remoteMoment.getTimeZone());
                moment.notifyChanged();
                try {
                    updateNotification();
                } catch (NotificationBuildException e1) {
                    Crashlytics.logException(e1);
                }
            }
        }
    };

    private class ForecastItemReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("onReceive: intent=%s", intent);
            onForecastItemSelected(intent);
        }
    }

    /**
     * The arguments go through String.format, so the format must match them.
     */
    private void log(String format, Object... args) {
        AppLog.log("OngoingNotificationController::" + String.format(format, args));
    }

    private class NotificationBuildException extends Exception {

    }
}
