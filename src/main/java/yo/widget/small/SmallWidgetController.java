/*
 * Shared base for the small weather widgets: it builds RemoteViews showing the location title,
 * temperature and weather icon, and pushes them to AppWidgetManager. Subclasses supply the layout
 * and a ViewIds set naming the views to fill. Updates are requested when options change, and
 * between onStart and onStop also when the moment model or the host helper signals a change. For
 * providerId 1 the temperature font is shrunk to fit maxWidth, which is recomputed from the widget
 * options and the orientation.
 */
package yo.widget.small;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.android.util.ViewMatrixUtil;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetController2;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;
import yo.widget.remote.RemoteViewsHelper;
import yo.widget.small.layout.TemperatureSizer;

public abstract class SmallWidgetController extends WidgetController2 {
    /**
     * Both listeners only request an update; they are kept as fields so onStop can remove the same
     * instances that onStart added.
     */
    private Listener<Event> onChangeListener =  (Listener<Event>) event -> requestUpdate();
    private Listener<Event> weatherListener =  (Listener<Event>) event -> requestUpdate();
    private ViewIds ids;
    /**
     * Available widget width in pixels. It stays 0 until updateMaxWidth runs, and TemperatureSizer
     * then falls back to its maximum font size.
     */
    private int maxWidth;

    public SmallWidgetController(Context context, WidgetInfo widgetInfo, String tag) {
        super(context, widgetInfo, tag);
        // Widget option bundles exist only from Jelly Bean on, so older devices keep maxWidth at
        // 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle bundle = getWidgetOptions();
            updateMaxWidth(bundle);
        }
    }

    @Override protected void onStart() {
        requestUpdate();
        locationHolder.getMomentModel().onChange.add(onChangeListener);
        Host.getInstance().getHelper().changedSignal.add(weatherListener);
    }

    @Override protected void onStop() {
        locationHolder.getMomentModel().onChange.remove(onChangeListener);
        Host.getInstance().getHelper().changedSignal.remove(weatherListener);
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // A tap carrying a locationId extra opens settings, but only when a location holder exists
        // and the widget is interactive.
        if (locationHolder != null && isInteractive()) {
            Bundle extras = intent.getExtras();
            String locationId = extras.getString("locationId");
            if (locationId != null) {
                openSettingsActivity();
            }
        }
    }

    @Override
    public void onReady() {
        requestUpdate();
    }

    @Override public void onOptionsChanged(Bundle newOptions) {
        // Base handling runs first, then the width is recomputed so the requested update uses the
        // new size.
        super.onOptionsChanged(newOptions);
        updateMaxWidth(newOptions);
        requestUpdate();
    }

    protected void updateMaxWidth(Bundle newOptions) {
        WidgetOptions o = new WidgetOptions(newOptions);
        Configuration configuration = context.getResources().getConfiguration();
        // Portrait uses minWidth and landscape uses maxWidth; dpToPx converts the chosen value
        // into the pixel width that TemperatureSizer compares against.
        boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        maxWidth = ViewMatrixUtil.dpToPx(context, isPortrait ? o.minWidth : o.maxWidth);
    }

    @Override
    public RemoteViews createRemoteViews() {
        String locationId = locationHolder.getLocation().getResolvedId();
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        // Without location info nothing is drawn, and onUpdateRemoteViews skips the widget update.
        if (info == null) {
            AppLog.logSevere("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId+ ", skipped");
            return null;
        }
        MomentWeather weather = locationHolder.getMomentModel().weather;
        if (AppLog.bannerLogging) {
            AppLog.log("WidgetController.updateRemoteViews(), location name=" + info.formatTitleWithSubtitle());
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
        updateBackground(views, ids.backgroundId);
        views.setTextViewText(ids.locationNameId, info.formatTitle());
        applyTextColor(views, ids.locationNameId);
        String formatTemperature = WeatherUtil.formatTemperature(weather, false);
        views.setTextViewText(ids.temperatureId, formatTemperature);

        // Only providerId 1, the value MiniWidgetProvider passes, gets its temperature font fitted
        // to maxWidth; other widgets keep the layout's size.
        if (getController().getWidgetInfo().providerId == 1){
            TemperatureSizer temperatureSizer = new TemperatureSizer();
            temperatureSizer.text = formatTemperature;
            temperatureSizer.maxWidth = maxWidth;
            temperatureSizer.computeFontSize();
            RemoteViewsHelper.setTextSize(views, ids.temperatureId, temperatureSizer.getFontSize());
        }
        applyTextColor(views, ids.temperatureId);
        updateWeatherIcon(views, ids.weatherIconId);
        return views;
    }

    protected abstract int getLayoutId();

    @Override
    protected void onUpdateRemoteViews() {
        // No update is pushed until the host helper exists.
        if (Host.getInstance().getHelper() == null) return;
        RemoteViews views = createRemoteViews();
        if (views == null) return;

        PendingIntent pending = getUpdatePendingIntent();
        // Tapping the background fires the update pending intent.
        views.setOnClickPendingIntent(ids.backgroundId, pending);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        mgr.updateAppWidget(getWidgetId(), views);
    }

    public void setViewIds(ViewIds ids) {
        this.ids = ids;
    }

    public ViewIds getViewIds() {
        return ids;
    }

    /**
     * View ids that a subclass fills in; the base class reads them on each RemoteViews build.
     */
    protected class ViewIds {
        public int backgroundId;
        public int locationNameId;
        public int temperatureId;
        public int weatherIconId;
        /**
         * True when the widget is tall enough for the larger layout
         */
        public boolean largeLayout;

    }
}
