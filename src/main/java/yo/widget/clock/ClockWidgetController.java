/*
 * Builds and pushes RemoteViews for a clock home-screen widget along two paths. Widgets with
 * providerId 6 are drawn by ClockWidgetRenderer, which gets pending-intent factories wired in the
 * constructor. Other widgets inflate one of four clock layouts and fill time, date, location,
 * weather, wind and the alarm line from ClockWidgetDataBuilder, or from legacy helpers below API
 * 17. applySizes turns the launcher's dp options into pixels and sets isBigView and the builder
 * size that createRemoteViews reads. onStart registers moment, location-moment, screen-on and
 * alarm-content listeners that trigger redraws; onStop removes them, together with the orientation
 * listener added in the constructor.
 */
package yo.widget.clock;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.android.util.ViewMatrixUtil;
import rs.lib.core.event.Listener;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

import yo.activity.ActivityIntents;
import yo.alarm.lib.data.AlarmStore;
import app.R;
import yo.host.Host;
import yo.host.MomentChangeEvent;
import yo.host.support.LocationMomentController;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.ClockPartController;
import yo.widget.WidgetController2;
import yo.widget.WidgetInfo;

import yo.widget.WidgetOptions;
import yo.widget.WidgetSettings;
import yo.widget.remote.RemoteViewsHelper;
import yo.widget.clock.layout.ClockWidgetData;
import yo.widget.clock.layout.ClockWidgetDataBuilder;
import yo.widget.forecast.DayIconProvider;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.forecast.cell.CellSettings;

public class ClockWidgetController extends WidgetController2 {

    /**
     * Set by applySizes; chooses the 145 layouts and is passed on to both legacy helpers.
     */
    private boolean isBigView;
    private ClockPartController legacyRenderer;
    /**
     * Created only for providerId 6 and null for other widgets.
     */
    private ClockWidgetRenderer forecastDelegate;
    private ClockWidgetDataBuilder clockLayout;

    /**
     * While isRefreshing is set, model changes are ignored, so a refresh in progress does not
     * queue another update.
     */
    private Listener momentModelListener = (event) -> {
        if (AppLog.bannerLogging) {
            AppLog.log("ClockWidgetController.onMomentModelChange()");
        }

        if (!isRefreshing) {
            requestUpdate();
        }
    };

    private Listener locationMomentListener = (event) -> {
        MomentChangeEvent momentChangeEvent = (MomentChangeEvent) event;
        // The event applies only when its widgetId equals this location's id or resolved id;
        // requestUpdate below runs in every case.
        if (ObjectUtils.equal(locationHolder.getLocation().getId(), momentChangeEvent.widgetId) ||
                ObjectUtils.equal(locationHolder.getLocation().getResolvedId(), momentChangeEvent.widgetId)) {
            // assign copies the event's moment into the model, and invalidateAll followed by apply
            // pushes it through the model before the update is requested.
            MomentModel model = locationHolder.getMomentModel();
            model.moment.assign(momentChangeEvent.moment);
            model.invalidateAll();
            model.apply();
        }
        requestUpdate();
    };

    /**
     * Width and height are picked by orientation in applySizes, so a rotation must recompute sizes
     * before redrawing.
     */
    private final Host.OrientationListener settingsListener = (isPortrait) -> {
        applySizes(getWidgetOptions());
        requestUpdate();
    };
    /**
     * Created together with legacyRenderer in onStart and disposed together in onStop, so a null
     * check on this field also covers legacyRenderer.
     */
    private yo.widget.ClockWidgetController legacyLayoutHelper;
    private ContentObserver alarmObserver;
    private Cursor alarmCursor;
    private int widthPx;
    private int heightPx;

    public ClockWidgetController(Context context, WidgetInfo widget) {
        super(context, widget, "ClockWidgetController");

        // The small clock widget (provider 6) is drawn by the forecast renderer
        if (widget.providerId==6) {
            forecastDelegate = new ClockWidgetRenderer(locationHolder.getMomentModel());
            forecastDelegate.setForecast(CellSettings.create(getStyle(), widget));
            forecastDelegate.getController().setBottomLine(() -> createRefreshPendingIntent());
            forecastDelegate.getController().setTopLine(() -> (createConfigPendingIntent()));
            // For day icons, isNight selects both the intent kind in createIntent and getActivity
            // or getBroadcast in createPendingIntent, so each PendingIntent kind matches its
            // intent's target. Distinct request codes matter because FLAG_UPDATE_CURRENT replaces
            // the extras of an existing PendingIntent with an equal intent and the same code.
            DayIconProvider dayIconProvider = (index, isNight, cellSettings, day) -> {
                Intent intent = createIntent(isNight, index);
                putDateExtras(intent, day);
                return createPendingIntent(intent, isNight, nextRequestCode());
            };

            // Timeline taps pass itemId -1 and carry location and time extras instead of a date.
            PendingIntentFactory pendingIntentFactory = (index, isNight, cellSettings, time) -> {
                Intent intent = createIntent(isNight, -1);
                putLocationExtras(intent, cellSettings, time);
                return createPendingIntent(intent, isNight, nextRequestCode());
            };
            forecastDelegate.setDayIcons(dayIconProvider);
            forecastDelegate.setTimeline(pendingIntentFactory);
        }
        clockLayout = new ClockWidgetDataBuilder(this.context);
        // Launcher size options are only available from API 16, so older devices keep the default
        // sizes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            applySizes(getWidgetOptions());
        }

        Host.getInstance().addOrientationListener(settingsListener);
    }

    /**
     * isActivity picks an activity or a broadcast PendingIntent; FLAG_UPDATE_CURRENT refreshes the
     * extras of a matching existing one.
     */
    private PendingIntent createPendingIntent(Intent intent, boolean isActivity, int requestCode) {
        return isActivity ?
                PendingIntent.getActivity(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT) :
                PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * locationId is taken from the holder's location; time is added only when nonzero, formatted
     * with TimeUtils.formatDateTime.
     */
    protected void putLocationExtras(Intent intent, LocationInfo cellSettings, long time) {
        cellSettings.getId();
        intent.putExtra("locationId", locationHolder.getLocation().getId());
        if (time!=0) {
            intent.putExtra("time", TimeUtils.formatDateTime(time));
        }
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationHolder.getWidgetInfo().id);
    }

    private void putDateExtras(Intent intent, long day) {
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationHolder.getWidgetInfo().id);
        intent.putExtra("locationId", locationHolder.getLocation().getId());
        intent.putExtra("date", TimeUtils.formatDate(day));
    }

    /**
     * true gives an app launch intent with action "open". false gives an update broadcast to
     * ClockWidgetProvider tagged extra_target_id 3 with the item index, which handleIntent passes
     * on to forecastDelegate.applyIntent.
     */
    private Intent createIntent(boolean isLite, int itemId) {
        Intent intent;
        if (isLite) {
            intent = ActivityIntents.createIntent(context);
            intent.setAction("open");
        }
        else {
            intent = new Intent(getContext(), ClockWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra("extra_target_id", 3);
            intent.putExtra("extra_item_id", itemId);
        }
        return intent;
    }

    @Override
    protected void onStart() {
        requestUpdate();
        locationHolder.getMomentModel().onChange.add(momentModelListener);
        Host.getInstance().getHelper().changedSignal.add(locationMomentListener);
        // Below API 17 the legacy helpers draw the clock; they take isBigView and widthPx already
        // set by applySizes.
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.JELLY_BEAN_MR1) {
            legacyLayoutHelper = new yo.widget.ClockWidgetController(this);
            legacyRenderer = new ClockPartController(this);
            legacyLayoutHelper.start();
            legacyRenderer.start();
            legacyRenderer.setBigView(isBigView);
            legacyRenderer.setWidthPx(widthPx);
        }
        // Screen-on broadcasts trigger a redraw so the widget is current when the device wakes.
        IntentFilter screenOnFilter = new IntentFilter("android.intent.action.SCREEN_ON");
        context.registerReceiver(screenOnReceiver, screenOnFilter);
        // The cursor is kept open because the content observer stays registered through it; a null
        // cursor leaves alarm changes unobserved.
        alarmCursor = context.getContentResolver().query(AlarmStore.Alarms.CONTENT_URI, null, null, null, null);
        // onChange runs on the Engine handler and redraws at once through onUpdateRemoteViews
        // rather than requestUpdate.
        alarmObserver = new ContentObserver(Engine.getInstance().getHandler()) {

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                AppLog.logFormattedIfDebug("ClockWidgetController", "onAlarmsUpdated");
                onUpdateRemoteViews();
            }
        };
        if (alarmCursor != null) {
            alarmCursor.registerContentObserver(alarmObserver);
        }
    }

    /**
     * Undoes onStart; unregisterReceiver throws if the receiver was never registered, so this must
     * only follow onStart.
     */
    @Override
    protected void onStop() {
        context.unregisterReceiver(screenOnReceiver);
        locationHolder.getMomentModel().onChange.remove(momentModelListener);
        Host.getInstance().getHelper().changedSignal.remove(locationMomentListener);
        Host.getInstance().removeOrientationListener(settingsListener);
        if (legacyLayoutHelper!=null) {
            legacyLayoutHelper.dispose();
            legacyLayoutHelper = null;
            legacyRenderer.dispose();
            legacyRenderer = null;
        }
        // The observer is unregistered before the cursor is closed, while the cursor can still
        // take the call.
        if (alarmCursor != null) {
            alarmCursor.unregisterContentObserver(alarmObserver);
            alarmCursor.close();
            alarmCursor = null;
        }
        alarmObserver = null;
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    @Override
    protected void onUpdateRemoteViews() {
        String msg;
        if (AppLog.bannerLogging) {
            msg = "ClockWidgetController.doUpdateRemoteViews(), id=";
            msg+= getWidgetId();
            AppLog.log(msg);
        }

        RemoteViews views = createRemoteViews();
        // A null result means the location was not found, and the widget keeps its previous views.
        if (views==null) {
            return;
        }
        int delegateId = getStyle().getWidgetById(getWidgetId()).providerId;
        // The forecast renderer's views already carry the pending intents wired in the
        // constructor, so the clock tap targets below are skipped.
        if (delegateId == 6) {
            AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views);
            return;
        }

        // Tapping the widget background requests an update.
        views.setOnClickPendingIntent(R.id.root, getUpdatePendingIntent());

        Intent alarmIntent;
        // KitKat and later open the alarm list; older versions fall back to the set-alarm screen.
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from outside an activity
        // context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        }
        else {
            alarmIntent = new Intent(AlarmClock.ACTION_SET_ALARM);
        }
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        views.setOnClickPendingIntent(R.id.time,
                PendingIntent.getActivity(context, 0, alarmIntent, 0));

        // Open the calendar app when the date is tapped, if it is installed
        Intent calendarIntent = new Intent(Intent.ACTION_VIEW);
        calendarIntent.setComponent(
                new ComponentName("com.google.android.calendar",
                        "com.android.calendar.LaunchActivity"));
        // The date tap is bound only when the calendar activity can be resolved; otherwise the
        // date stays untappable.
        if (DeviceInfo.canResolveIntent(context, calendarIntent)) {
            views.setOnClickPendingIntent(R.id.date, PendingIntent.getActivity(context, 0 /* no requestCode */,
                    calendarIntent, 0 /* no flags */));
        }
        views.setOnClickPendingIntent(R.id.btn_configuration, createConfigPendingIntent());
        bindRefreshButton(views);
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views);
    }

    private PendingIntent createConfigPendingIntent() {
        // Incrementing requestCounter gives each configuration PendingIntent its own request code;
        // the small widget (providerId 6) opens its own configuration activity.
        requestCounter++;
        Class<? extends yo.widget.WidgetConfigurationActivity> cl = ClockWidgetConfigurationActivity.class;
        if (locationHolder.getWidgetInfo().providerId == 6)
            cl = ClockSmallWidgetConfigurationActivity.class;
        Intent intent = createIntent(cl);
        return PendingIntent.getActivity(context, requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public RemoteViews createRemoteViews() {
        int layoutId;
        RemoteViews views;
        String locationId = locationHolder.getLocation().getResolvedId();
        // If the collection has no entry for the resolved id, the error is logged and null is
        // returned, which callers treat as "skip this update".
        final LocationInfo info = LocationInfoCollection.geti().get(locationId);
        if (info==null) {
            AppLog.logSevere("WidgetController.createView(), info is null, locationId="+locationId+", skipped");
            return null;
        }
        boolean isLocationWeatherVisible=true;

        String locationName = info.formatTitle();
        WidgetInfo widget = locationHolder.getWidgetInfo();
        clockLayout.setWidget(widget);
        // The builder needs the widget and current moment before buildWidgetData further down.
        clockLayout.setMoment(getController().getMomentModel());

        int delegateId = widget.providerId;
        if (delegateId == 6) {
            LocationMomentController controller = Host.getInstance().getHelper();
            // The content height is stored per widget id in LocationMomentController; it falls
            // back to 0 when no helper is available.
            int contentHeight = controller != null ? controller.getValue(widget.id) : 0;

            forecastDelegate.setContentHeight(contentHeight);
            forecastDelegate.setForecast(CellSettings.create(getStyle(), params));
            forecastDelegate.setNightMode(isRefreshing);
            forecastDelegate.setDetailsVisible(isInteractive());
            views = forecastDelegate.createRemoteViews();
        } else {
            // Bold font and big view select among four layouts: bold only gives
            // clock_widget_layout_bold, big only gives clock_widget_layout_145, and both give
            // clock_widget_layout_145_bold.
            layoutId = R.layout.clock_widget_layout;
            WidgetSettings widgetSettings = getStyle();
            if (widgetSettings.boldFont) {
                layoutId = R.layout.clock_widget_layout_bold;
            }
            if (isBigView) {
                layoutId = R.layout.clock_widget_layout_145;
                if (widgetSettings.boldFont) {
                    layoutId = R.layout.clock_widget_layout_145_bold;
                }
            }

            views = new RemoteViews(context.getPackageName(), layoutId);
            updateBackground(views, R.id.widget_background);
            final MomentModel model = getController().getMomentModel();
            int locationViewId = R.id.location_name;
            // Below API 17 the legacy helpers fill the views; if onStart has not run yet they are
            // null and the layout's defaults remain.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (legacyLayoutHelper != null) {
                    legacyLayoutHelper.updateViews(views);
                    legacyRenderer.updateViews(views);
                }
            } else {
                clockLayout.setNextAlarmText(locationName);
                ClockWidgetData data = clockLayout.buildWidgetData();
                RemoteViewsHelper.setText(views, R.id.ampm, data.amPmText);
                // setTimeZone and the format setters are called on the views by method name, so
                // these view ids must expose those methods.
                views.setString(R.id.ampm, "setTimeZone", data.timeZoneName);
                applyTextColor(views, R.id.ampm);

                views.setString(R.id.clock, "setTimeZone", data.timeZoneName);
                applyTextColor(views, R.id.clock);

                int clockTextSize = data.timeTextSize;
                // Text sizes from ClockWidgetData are applied in dip units.
                views.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_DIP, clockTextSize);
                views.setTextViewTextSize(R.id.ampm, TypedValue.COMPLEX_UNIT_DIP, data.amPmTextSize);

                AppLog.logFormattedIfDebug("ClockWidgetController", "createView: bigView=%b, clockTextSize=%d, amPmSize=%d", isBigView, clockTextSize, data.amPmTextSize);

                // The same pattern is set for 24-hour and 12-hour modes, so the date looks the
                // same under either system setting.
                views.setCharSequence(R.id.date, "setFormat24Hour", data.dateFormat);
                views.setCharSequence(R.id.date, "setFormat12Hour", data.dateFormat);
                views.setString(R.id.date, "setTimeZone", data.timeZoneName);
                applyTextColor(views, R.id.date);

                locationViewId = R.id.location_name;
                int locationViewId2 = R.id.location_name_below;

                // The location name goes in one of two slots; when data.locationBelow is set the
                // slots swap and the other one is hidden.
                if (data.locationBelow) {
                    locationViewId = R.id.location_name_below;
                    locationViewId2 = R.id.location_name;
                }
                RemoteViewsHelper.setVisible(views, locationViewId2, false);
                // The alarm line and the two gap spacers are toggled oppositely, so the vertical
                // spacing is the same whether or not an alarm is shown.
                RemoteViewsHelper.setVisible(views, R.id.alarm_container, data.showAlarmLine);
                RemoteViewsHelper.setVisible(views, R.id.underline_box_top_empty_gap, !data.showAlarmLine);
                RemoteViewsHelper.setVisible(views, R.id.underline_box_bottom_empty_gap, !data.showAlarmLine);
                if (data.showAlarmLine) {
                    setViewText(views, R.id.alarm_time, data.nextAlarmText);
                    RemoteViewsHelper.setColorFilter(views, R.id.alarm_icon, getStyle().textColor);
                    views.setOnClickPendingIntent(R.id.alarm_container, PendingIntent.getActivity(context, 0,
                            DeviceInfo.createAlarmsIntent(), 0));
                }
            }
            RemoteViewsHelper.setVisible(views, locationViewId, true);
            setViewText(views, locationViewId, locationName);
            MomentWeather w = model.weather;
            String text = WeatherUtil.formatTemperature(w, false);
            // "?" from formatTemperature marks missing weather; it hides the weather icon and
            // replaces the wind text with "?".
            isLocationWeatherVisible = !"?".equals(text);
            setViewText(views, R.id.temperature, text);
            int iconId = R.id.weather_icon;
            updateWeatherIcon(views, iconId);
            RemoteViewsHelper.setVisible(views, iconId, isLocationWeatherVisible);

            String windText = WeatherUtil.formatWindSpeed(w);
            String windDirectionText = WeatherUtil.formatShorterWindDirection(w);
            // A non-empty short direction is appended after a space to the wind speed text.
            if (!TextUtils.isEmpty(windDirectionText)) {
                windText+=" " + windDirectionText;
            }
            setViewText(views, R.id.wind, !isLocationWeatherVisible ? "?" : windText);

            // The control buttons are hidden when the widget's showControls setting is off.
            if (widget != null)
                views.setViewVisibility(R.id.buttons_container, !widget.getShowControls() ? View.GONE : View.VISIBLE);
            updateStyle(views);
        }
        return views;
    }

    private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only SCREEN_ON triggers an update, matching the filter registered in onStart.
            if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                requestUpdate();
            }
        }

    };

    @Override
    public void onOptionsChanged(Bundle newOptions){
        super.onOptionsChanged(newOptions);
        // New launcher options change the sizes, and for providerId 6 the renderer also gets cell
        // settings rebuilt from the current style.
        applySizes(newOptions);
        if (locationHolder.getWidgetInfo().providerId == 6) {
            forecastDelegate.setForecast(CellSettings.create(getStyle(), getStyle().getWidgetById(getWidgetId())));
        }
        requestUpdate();
    }

    private void applySizes(Bundle newOptions) {
        WidgetOptions options = new WidgetOptions(newOptions);
        // Stored options, when present, take precedence over the bundle passed in.
        if (getOptions() != null) options = getOptions();
        boolean isPortrait = context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;
        // Portrait uses minWidth and maxHeight, landscape maxWidth and minHeight, matching how
        // launchers report the widget's extent in each orientation.
        int width = isPortrait ? options.minWidth : options.maxWidth;
        int height = isPortrait ? options.maxHeight : options.minHeight;

        getStyle().getWidgetById(getWidgetId());
        if (locationHolder.getWidgetInfo().providerId == 6) {
            forecastDelegate.updateSize(ViewMatrixUtil.dpToPx(context, width), ViewMatrixUtil.dpToPx(context, height), isPortrait);
            return;
        }
        // widthPx is converted from the chosen height and heightPx from the width, so the 145 test
        // compares the height against 145 dp: a reported height of 150 dp selects the big layout,
        // while 120 dp does not.
        widthPx = ViewMatrixUtil.dpToPx(context, height);
        heightPx = ViewMatrixUtil.dpToPx(context, width);
        isBigView = widthPx < ViewMatrixUtil.dpToPx(context, 145) ? false : true;
        if (legacyRenderer != null) {
            legacyRenderer.setBigView(isBigView);
            legacyRenderer.setWidthPx(widthPx);
            legacyRenderer.setMaxWidth(heightPx);
        }
        if (legacyLayoutHelper != null) {
            legacyLayoutHelper.setBigView(isBigView);
            legacyLayoutHelper.setAvailableWidth(widthPx);
            legacyLayoutHelper.setHeight(heightPx);
        }
        // The builder receives heightPx first and widthPx second.
        clockLayout.setWidgetSize(heightPx, widthPx);
    }

    @Override
    public void onReady() {
        requestUpdate();
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // Intents are ignored when there is no location holder or the widget is not interactive.
        if (locationHolder == null || !isInteractive()) return;
        // Target id 3 marks the forecast broadcasts built by createIntent, which the renderer
        // handles itself.
        if (intent.hasExtra("extra_target_id") && intent.getIntExtra("extra_target_id", -1) == 3) {
            forecastDelegate.applyIntent(intent);
            return;
        }

        Bundle extras = intent.getExtras();
        // Any other intent carrying a locationId opens the app.
        if (extras.getString("locationId") != null) {
            openApp();
            return;
        }
    }

}
