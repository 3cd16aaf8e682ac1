/*
 * Base controller for one home-screen widget: it owns a WidgetModel for the widget's location,
 * wires weather listeners, builds the PendingIntents its views use, and runs a manual weather
 * refresh with a refreshing flag. The lifecycle is constructor, then start (registers location and
 * preference listeners, sets up auto-update, then calls the subclass's onStart), then dispose
 * (detaches every listener, calls onStop, and drops the model). Drawing is left to subclasses
 * through onUpdateRemoteViews, which is reached only through updateRemoteViewsSafely. While
 * isRefreshing is true, requestUpdate is ignored and the refresh button is left without an intent.
 * onLoadFinish clears the flag once every pending load task is done, lined up with a one-second
 * animation cycle.
 */
package yo.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.concurrent.TimeUnit;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.locale.LocaleManager;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.util.ObjectUtils;

import yo.activity.ActivityIntents;
import app.R;
import yo.host.FeatureFlags;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Pressure;
import yo.widget.remote.RemoteViewsHelper;
import yo.widget.small.NanoWidgetProvider;

public abstract class WidgetController2 {
    /**
     * Length of the loading-indicator animation cycle; onLoadFinish lines up the end of a refresh
     * with a whole number of these periods.
     */
    private static final long ANIMATION_PERIOD = TimeUnit.SECONDS.toMillis(1);
    /**
     * Static and shared by all controllers; it is incremented before each PendingIntent is created
     * so every intent gets its own request code and FLAG_UPDATE_CURRENT does not overwrite another
     * widget's extras.
     */
    public static int requestCounter = 1000;
    private final String logTag;
    /**
     * Receives a "doUpdateRemoteViews" event before every update attempt, even when the controller
     * is inactive.
     */
    public EventDispatcher dispatcher = new EventDispatcher();
    /**
     * When false, updates still dispatch their event but skip onUpdateRemoteViews.
     */
    public boolean active = true;
    protected Context context;
    protected WidgetModel locationHolder;
    protected final int targetId;
    protected final WidgetInfo params;
    /**
     * Set by dispose; isDisposed instead checks whether locationHolder has been nulled.
     */
    protected boolean disposed = false;
    private boolean started = false;
    /**
     * Non-null only while the current-weather load started by refreshWeather is pending;
     * onLoadFinish waits until this and forecastTask are both null.
     */
    private WeatherLoadTask currentWeatherTask;
    /**
     * Registered in start and removed in dispose. On a location switch it reloads current weather
     * from the cache, but only when session logging is off and the weather cache is enabled.
     */
    private Listener locationChangedListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            onSwitched((Event) event);
        }

        public void onSwitched(Event event) {
            if (((LocationDelta) ((DataEvent) event).data).switched && (!AppLog.sessionLogging) && DeviceInfo.useWeatherCache) {
                Location location = locationHolder.getLocation();
                Host.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "current");
            }
        }
    };

    /**
     * Runs on every preference signal and reapplies the auto-update preference to the location's
     * current weather.
     */
    private Listener autoUpdateListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            onAutoUpdateChanged((Event) event);
        }

        public void onAutoUpdateChanged(Event event) {
            boolean isAutoUpdateEnabled = Host.getInstance().getPreferences().isAutoUpdateEnabled();
            Location location = locationHolder.getLocation();
            location.weather.current.setAutoUpdate(isAutoUpdateEnabled);
        }
    };
    private WidgetSettings style;
    private WidgetOptions options;
    /**
     * True from a refreshWeather that left a load pending until onLoadFinish clears it; while it
     * is set, requestUpdate is ignored, the refresh button gets no intent and the refresh icon is
     * dimmed.
     */
    protected boolean isRefreshing;
    private Listener currentWeatherLoadListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            onCurrentWeatherLoaded((Event) event);
        }

        // Detaches itself and clears the task before calling onLoadFinish, so the null check there
        // sees this load as done.
        public void onCurrentWeatherLoaded(Event event) {
            logDebug(logTag, "onEvent: %s, finished=%b", event, currentWeatherTask.isFinished());
            currentWeatherTask.getOnFinishSignal().remove(currentWeatherLoadListener);
            currentWeatherTask = null;
            onLoadFinish(false);
        }
    };

    private WeatherLoadTask forecastTask;
    private Listener forecastLoadListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            onForecastLoaded((Event) event);
        }

        public void onForecastLoaded(Event event) {
            logDebug(logTag, "onEvent: %s, finished=%b", event, forecastTask.isFinished());
            forecastTask.getOnFinishSignal().remove(forecastLoadListener);
            forecastTask = null;
            onLoadFinish(false);
        }
    };
    /**
     * When true, refreshWeather also reloads the forecast and waits for it.
     */
    protected boolean updateForecast;
    /**
     * Start time of the latest refresh, used by onLoadFinish to find the phase within the
     * animation cycle.
     */
    private long lastRefreshTime;
    protected boolean interactive = true;

    /**
     * Throws IllegalStateException if the widget has no locationId; the style starts as the host
     * model's widget settings.
     */
    public WidgetController2(Context context, WidgetInfo widgetInfo, String logTag) {
        this.context = context;
        this.logTag = logTag;
        if (widgetInfo.locationId == null) throw new IllegalStateException("locationId is null");
        this.locationHolder = new WidgetModel(widgetInfo);
        this.targetId = widgetInfo.providerId;
        this.params = widgetInfo;
        logDebug(logTag, "init: " + this.params.id, new Object[0]);
        setStyle(Host.getInstance().getModel().getWidgetSettings());
    }

    /**
     * The listeners are detached from pending tasks first, so a load that finishes later does not
     * call onLoadFinish on a disposed controller. After locationHolder is nulled, any method that
     * dereferences it throws NullPointerException.
     */
    public void dispose() {
        logDebug(logTag, "dispose: id=%d", getWidgetId());
        this.disposed = true;
        if (this.currentWeatherTask != null) {
            this.currentWeatherTask.getOnFinishSignal().remove(this.currentWeatherLoadListener);
            this.currentWeatherTask = null;
        }
        if (this.forecastTask != null) {
            this.forecastTask.getOnFinishSignal().remove(this.forecastLoadListener);
            this.forecastTask = null;
        }
        Location location = this.locationHolder.getLocation();
        // The location listener is added only in start, so dispose also works for a controller
        // that was never started.
        if (location.onChange.has(this.locationChangedListener)) {
            location.onChange.remove(this.locationChangedListener);
        }
        Host.getInstance().getPreferences().signal.remove(this.autoUpdateListener);
        onStop();
        this.locationHolder.dispose();
        this.locationHolder = null;
    }

    /**
     * Marks the controller as started and registers the location listener. With session logging
     * off, it loads cached current weather if the cache is enabled and sets the auto updater to
     * background mode with long retry intervals before applying the preference. onStart runs last,
     * once the listeners are in place.
     */
    public void start() {
        if (AppLog.bannerLogging) {
            AppLog.log("WidgetController.start(), id=" + getWidgetId());
        }
        this.started = true;
        Location location = this.locationHolder.getLocation();
        location.onChange.add(this.locationChangedListener);
        LocationWeather weather = location.weather;
        FeatureFlags prefs = Host.getInstance().getPreferences();
        if (!AppLog.sessionLogging) {
            if (DeviceInfo.useWeatherCache) {
                Host.getInstance().getModel().getLocationManager().updateWeatherFromCache(this.locationHolder.getWidgetInfo().locationId, "current");
            }

            CurrentWeather current = weather.current;
            WeatherUpdater updater = current.getAutoUpdater();
            updater.background = true;
            updater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
            current.setAutoUpdate(prefs.isAutoUpdateEnabled());
        }
        prefs.signal.add(this.autoUpdateListener);
        onStart();
    }

    public void handleIntent(Intent intent) {
    }

    public void onReady() {

    }

    abstract protected void onStart();

    abstract protected void onStop();

    /**
     * Only logs the orientation and the options parsed from the bundle.
     */
    public void onOptionsChanged(Bundle bundle) {
        WidgetOptions options = new WidgetOptions(bundle);
        Configuration config = context.getResources().getConfiguration();
        boolean isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
        AppLog.logFormatted(this.logTag, "onAppWidgetOptionsChanged: isPortrait=%b, %s", isPortrait, options);
    }

    /**
     * Copies the locationId from WidgetInfo into the Location and then asks for a redraw, which is
     * skipped while a refresh is running.
     */
    public void updateLocationId() {
        Location loc = locationHolder.getLocation();
        WidgetInfo info = locationHolder.getWidgetInfo();
        loc.setId(info.locationId);
        requestUpdate();
    }

    abstract public RemoteViews createRemoteViews();

    protected void openApp() {
        openWeatherActivity(null, null);
    }

    protected void openWeatherActivity(String tabId, String momentTimestamp) {
        Location loc = locationHolder.getLocation();
        String locId = loc.getId();
        openActivity(context, locId, tabId, momentTimestamp);
    }

    /**
     * The tab id travels in the "date" extra and the timestamp in "time". NEW_TASK is needed
     * because the context may not be an Activity, and CLEAR_TASK replaces any existing task.
     */
    public static void openActivity(Context context, String locId, String tabId, String momentTimestamp) {
        Intent intent = ActivityIntents.createIntent(context);
        intent.setAction("open");
        intent.putExtra("locationId", locId);
        intent.putExtra("date", tabId);
        intent.putExtra("time", momentTimestamp);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    protected int getIconIndex(MomentWeather weather, boolean isNight) {
        // Returns the picker's index, which is −1 when the picker finds no icon.
        int iconIndex = locationHolder.getIconPicker().pickForDayTime(weather, isNight);
        if (iconIndex != -1) return iconIndex;
        return -1;
    }

    protected void updateWeatherIcon(RemoteViews views, int id) {
        WidgetSettings settings = style;
        MomentWeather weather = locationHolder.getMomentModel().weather;
        // INVISIBLE keeps the icon's space in the layout when there is no weather or it has
        // expired.
        boolean haveIcon = weather.have && !weather.isExpired();
        int visibility = (haveIcon) ? View.VISIBLE : View.INVISIBLE;
        views.setViewVisibility(id, visibility);
        if (visibility == View.VISIBLE) {
            boolean isNight = locationHolder.getMomentModel().isNight();
            String iconSetId = settings.getIconSet();
            logDebug(this.logTag, "updateWeatherIcon: iconSetId=%s", iconSetId);
            int firstIconId = WidgetIcons.getDefaultIconId(iconSetId);
            int iconIndex = getIconIndex(weather, isNight);
            // The drawable is chosen as an offset from the set's first icon id. Example: index 3
            // selects firstIconId + 3.
            WidgetIcons.applyIconStyle(views, id, iconSetId, firstIconId + iconIndex);
        }
    }

    protected void updatePressure(RemoteViews views, int id) {
        MomentWeather weather = locationHolder.getMomentModel().weather;
        Pressure pressure = weather.pressure;
        String pressureText = LocaleManager.translate("Pressure") + " ";
        // A pressure error or missing weather leaves the text as the translated label followed by
        // "?".
        if (pressure.error == null && weather.have) {
            pressureText += WeatherUtil.formatPressureValue(weather);
            if (!Float.isNaN(pressure.trend)) {
            }
        } else {
            pressureText += "?";
        }
        setViewText(views, id, pressureText);
    }

    protected void updateBackground(RemoteViews views, int id) {
        WidgetSettings settings = style;
        views.setImageViewResource(id, settings.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background);

        Location loc = locationHolder.getLocation();
        String locationId = loc.getResolvedId();
        String remoteHomeId = Host.getInstance().getHelper().getLocationId();
        String fallbackHomeId = Host.getInstance().getModel().getLocationManager().resolveHomeId();
        // True when the location resolves to the helper's home id but not to the location
        // manager's resolved home id; in that case a fixed color and alpha 0.8 replace the user's
        // background.
        boolean isHomeFallback = ObjectUtils.equal((Object) locationId, (Object) remoteHomeId)
                && !ObjectUtils.equal((Object) locationId, (Object) fallbackHomeId);
        float backgroundAlpha = settings.getBackgroundAlpha();
        int bgColor = settings.backgroundColor;
        if (isHomeFallback) {
            bgColor = 0xff117eb1;
            backgroundAlpha = 0.8f;
        }
        // Alpha goes from 0–1 to 0–255. Example: 0.8 × 255 = 204.
        RemoteViewsHelper.setImageAlpha(views, id, (int) (backgroundAlpha * 255));
        // The color's alpha byte is forced to 0xff, so transparency comes only from the image
        // alpha set above.
        RemoteViewsHelper.setColorFilter(views, id, (bgColor | 0xff000000));
    }

    protected void setViewText(RemoteViews views, int id, String value) {
        views.setTextViewText(id, value);
        applyTextColor(views, id);
    }

    protected void applyTextColor(RemoteViews views, int id) {
        WidgetSettings style = this.style;
        // The alpha byte is forced to opaque, so a text color with zero alpha still shows.
        int textColor = (0xff000000 | style.textColor);
        views.setTextColor(id, textColor);
    }

    protected PendingIntent getUpdatePendingIntent() {
        int widgetId = locationHolder.getWidgetInfo().id;
        return buildUpdatePendingIntent(context, widgetId, locationHolder.getLocation().getId(), targetId);
    }

    /**
     * Builds a broadcast to NanoWidgetProvider carrying the app-widget update action, the widget
     * id, the location, and the target provider id, each with a fresh request code.
     */
    public static PendingIntent buildUpdatePendingIntent(Context context, int widgetId, String locationId, int targetId) {
        Intent intent = new Intent(context, NanoWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", (String) null);
        intent.putExtra("extra_target_id", targetId);
        requestCounter++;
        return PendingIntent.getBroadcast(context, requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected Intent createIntent(Class<? extends WidgetConfigurationActivity> clazz) {
        int widgetId = locationHolder.getWidgetInfo().id;
        return buildIntent(clazz, this.context, widgetId);
    }

    /**
     * Opens the configuration activity in a fresh task for an existing widget; "extra_new_widget"
     * is false.
     */
    public static Intent buildIntent(Class<? extends WidgetConfigurationActivity> clazz, Context context, int widgetId) {
        Intent intent = new Intent(context, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("extra_new_widget", false);
        return intent;
    }

    public WidgetModel getController() {
        return this.locationHolder;
    }

    abstract protected void onUpdateRemoteViews();

    public Context getContext() {
        return context;
    }

    public int getWidgetId() {
        return locationHolder.getWidgetInfo().id;
    }

    public boolean isStarted() {
        return this.started;
    }

    /**
     * Requests that arrive while refreshing are dropped; onLoadFinish redraws once the refresh
     * ends, so later state still reaches the widget.
     */
    public void requestUpdate() {
        if (!this.isRefreshing) {
            updateRemoteViewsSafely();
        }
    }

    /**
     * Any failure from the manager is rethrown as the unchecked WidgetOptionsException.
     */
    @TargetApi(16)
    protected Bundle getWidgetOptions() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
        try {
            return appWidgetManager.getAppWidgetOptions(locationHolder.getWidgetInfo().id);
        }
        catch (Exception e) {
            throw new WidgetOptionsException(e);
        }
    }

    /**
     * A failure in the subclass's drawing is logged and swallowed, except in debug builds, where
     * it is rethrown wrapped in a RuntimeException.
     */
    private void updateRemoteViewsSafely() {
        dispatcher.dispatch(new Event("doUpdateRemoteViews"));
        if (active) {
            try {
                onUpdateRemoteViews();
            }
            catch (Exception e) {
                AppLog.logException(e);
                if (BuildFlags.debugMode) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * True only after dispose has nulled the model.
     */
    public boolean isDisposed() {
        return this.locationHolder == null;
    }

    protected void openSettingsActivity() {
        Intent intent = ActivityIntents.createIntent(this.context);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationHolder.getWidgetInfo().id);
        intent.putExtra("locationId", locationHolder.getLocation().getId());
        // The PendingIntent is sent right away; a canceled intent only prints its stack trace.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    public int nextRequestCode() {
        requestCounter++;
        return requestCounter;
    }

    protected void updateStyle(RemoteViews views) {
        applyStyle(views, getStyle(), isRefreshing);
    }

    /**
     * Tints the configuration and refresh icons with the text color; while refreshing, the refresh
     * icon's alpha is 0x33 (51 of 255) instead of 255.
     */
    public static void applyStyle(RemoteViews views, WidgetSettings style, boolean isRefreshing) {
        final int configurationId = R.id.iv_configuration;
        Integer textColor = style.textColor;
        RemoteViewsHelper.setColorFilter(views, configurationId, textColor);
        RemoteViewsHelper.setColorFilter(views, R.id.iv_refresh, textColor);
        RemoteViewsHelper.setImageAlpha(views, R.id.iv_refresh, isRefreshing ? 0x33 : 255);
    }

    protected void bindRefreshButton(RemoteViews views) {
        PendingIntent pendingIntent = createRefreshPendingIntent();
        views.setOnClickPendingIntent(R.id.btn_refresh, pendingIntent);
    }

    protected PendingIntent createRefreshPendingIntent() {
        PendingIntent pendingIntent;
        // No intent is bound while a refresh is running, so the button cannot start an overlapping
        // refresh.
        if (this.isRefreshing) {
            pendingIntent = null;
        }
        else {
            Intent intent = buildRefreshIntent();
            requestCounter++;
            pendingIntent = PendingIntent.getBroadcast(context, requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * The action is limited to this app's package by setPackage, and the widget id travels under
     * "extra_widget_id".
     */
    private Intent buildRefreshIntent() {
        Intent intent = new Intent();
        intent.setAction("yo.widget.ACTION_REFRESH");
        intent.setPackage(context.getPackageName());
        intent.putExtra("extra_widget_id", locationHolder.getWidgetInfo().id);
        return intent;
    }

    public WidgetSettings getStyle() {
        return this.style;
    }

    public void setStyle(WidgetSettings style) {
        this.style = style;
    }

    /**
     * Does nothing while a refresh is already running. Each reload falls into one of three cases:
     * a null task is reported as an assertion (and throws in profiling builds) and counts as
     * finished; a task that has already finished shows no indicator; a pending task is stored and
     * listened to, and turns the indicator on. Example: current weather finished and forecast
     * pending gives isRefreshing true with only forecastTask set.
     */
    public void refreshWeather() {
        AppLog.logFormatted(logTag, "onRefreshWeather: myIsRefreshing=%b", isRefreshing);
        if (!isRefreshing) {
            lastRefreshTime = System.currentTimeMillis();
            WeatherLoadTask currentWeatherReloadTask = locationHolder.getMomentModel().location.weather.current.reload(true);
            boolean currentWeatherFinished;
            if (currentWeatherReloadTask == null) {
                currentWeatherFinished = true;
            } else {
                currentWeatherFinished = currentWeatherReloadTask.isFinished();
            }
            boolean doShowRefresh = false;
            if (currentWeatherReloadTask == null) {
                if (BuildFlags.profilingEnabled) {
                    throw new RuntimeException("currentWeatherReloadTask null");
                }
                AppLog.logAnalyticsAssert("onWidgetRefresh", "currentWeatherReloadTask null");
            }
            else if (currentWeatherFinished) {
            }
            else {
                doShowRefresh = true;
                this.currentWeatherTask = currentWeatherReloadTask;
                this.currentWeatherTask.getOnFinishSignal().add(currentWeatherLoadListener);
            }
            AppLog.logFormatted(logTag, "onRefreshWeather: currentWeatherReloadTask=%s, finished=%b",
                    currentWeatherReloadTask, currentWeatherFinished);
            if (updateForecast) {
                WeatherLoadTask forecastReloadTask = locationHolder.getMomentModel().location.weather.forecast.reload(true);
                boolean forecastWeatherFinished;
                if (forecastReloadTask == null) {
                    forecastWeatherFinished = true;
                } else {
                    forecastWeatherFinished = forecastReloadTask.isFinished();
                }
                if (forecastReloadTask == null) {
                    if (BuildFlags.profilingEnabled) {
                        throw new RuntimeException("forecastTask null");
                    }
                    AppLog.logAnalyticsAssert("onWidgetRefresh", "forecastTask null");
                }
                else if (forecastWeatherFinished) {
                }
                else {
                    doShowRefresh |= true;
                    this.forecastTask = forecastReloadTask;
                    this.forecastTask.getOnFinishSignal().add(forecastLoadListener);
                }
                AppLog.logFormatted(logTag, "onRefreshWeather: forecastTask=%s, finished=%b",
                        forecastReloadTask, forecastWeatherFinished);
            }

            isRefreshing = doShowRefresh;
            AppLog.logFormatted(logTag, "onRefreshWeather: show refreshing=%b", isRefreshing);
            updateRemoteViewsSafely();
        }
    }

    protected void logDebug(String tag, String message, Object... params) {
        if (AppLog.bannerLogging) {
            AppLog.logFormatted(tag, message, params);
        }
    }

    /**
     * Returns until both task fields are null. Then, unless ignoreAnimation is set, it delays the
     * final redraw to the end of the current one-second cycle. Example: if 2,350 ms have passed
     * since the refresh began, spareTime is 350, so it waits 650 ms and calls itself with
     * ignoreAnimation true. A spare time of 20 ms or less ends the refresh at once.
     */
    private void onLoadFinish(boolean ignoreAnimation) {
        AppLog.logFormatted(logTag, "onLoadFinish: f=%b", ignoreAnimation);
        if (currentWeatherTask != null) {
            logDebug(logTag, "onLoadFinish: tasks NOT ready");
            return;
        }

        if (forecastTask != null) {
            logDebug(logTag, "onLoadFinish: tasks NOT ready");
            return;
        }

        long time = System.currentTimeMillis();
        long spareTime = (time - lastRefreshTime) % ANIMATION_PERIOD;
        if (!ignoreAnimation && spareTime > 20) {
            // It looks like that remote view animation should not be broken,
            // so the loading indicator disappearance must be delayed.
            long remaining = ANIMATION_PERIOD - spareTime;
            logDebug(logTag, "onLoadFinish: delaying because of animation %d", remaining);
            Engine.getInstance().mainThreadController.callWithDelay(() -> {
                onLoadFinish(true);
                return null;
            }, remaining);
            return;
        }

        AppLog.logTagged(logTag, "onLoadFinish: all tasks finished");
        isRefreshing = false;
        updateRemoteViewsSafely();
    }

    public void setActive(boolean value) {
        this.active = value;
    }

    public boolean isActive() {
        return active;
    }

    public WidgetOptions getOptions() {
        return options;
    }

    public void setOptions(WidgetOptions options) {
        this.options = options;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean value) {
        this.interactive = value;
    }

    /**
     * Unchecked wrapper that getWidgetOptions throws when reading the widget's options fails.
     */
    public static class WidgetOptionsException extends RuntimeException {

        public WidgetOptionsException(Exception e) {
            super(e);
        }
    }
}
