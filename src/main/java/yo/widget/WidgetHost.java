/*
 * Keeps one controller per home-screen widget id, rebuilt from the saved widget list when start
 * runs and added to when a widget is created or finishes configuration. Each saved entry goes
 * through location-id resolution, a check in LocationInfoCollection and a bound check with
 * AppWidgetManager before createController builds its controller. putController is the single
 * place that adds to the map. It also starts or stops the pre-API-21 update service, registers the
 * refresh receiver once and announces the id on widgetIds. Refresh broadcasts carry a widget id
 * and are routed to that controller's refreshWeather. The host model must be loaded before start
 * is called.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.android.util.ViewMatrixUtil;
import rs.lib.event.EventDispatcher;
import rs.lib.util.ObjectUtils;

import app.R;
import yo.host.Host;
import yo.host.startup.AppConfig;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;
import yo.widget.clock.ClockWidgetController;
import yo.widget.forecast.ForecastWidgetController;
import yo.widget.inspector.InspectorWidgetController;
import yo.widget.small.MiniWidgetController;
import yo.widget.small.NanoWidgetController;

public class WidgetHost {
    /**
     * Dispatches the widget id each time putController adds a controller, so listeners can look it
     * up with getController right away.
     */
    public EventDispatcher<Integer> widgetIds = new EventDispatcher();
    /**
     * Set only after restoreWidgets returns; if restoreWidgets throws because the model is not
     * loaded, this stays false.
     */
    private boolean started;
    /**
     * Keyed by app widget id. Disposed controllers stay here until removeWidget is called, which
     * is why the loops below check isDisposed.
     */
    private SparseArray<WidgetController2> widgets = new SparseArray();
    private Context context;
    /**
     * Created lazily by registerReceiver; the null check keeps it to a single registration.
     */
    private WidgetReceiver receiver;

    public WidgetHost(Context context) {
        this.context = context;
    }

    /**
     * Restore must finish first, so getStarted only turns true once every saved widget has been
     * looked at.
     */
    public void start() {
        this.restoreWidgets();
        this.started = true;
    }

    public boolean getStarted() {
        return this.started;
    }

    /**
     * Walks the saved WidgetInfo list and skips entries with missing location info or no provider.
     * It creates and starts controllers for bound widgets and removes unbound ones from the
     * settings.
     */
    private void restoreWidgets() {
        int i;
        // Runs queued main-thread work before the model is read below.
        Engine.getInstance().mainThreadController.flush();
        AppConfig model = Host.getInstance().getModel();
        if (!Host.getInstance().isLoaded()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }
        WidgetSettings settings = model.getWidgetSettings();
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        ArrayList<WidgetInfo> widgetInfos = settings.getWidgets();
        if (AppLog.bannerLogging) {
            AppLog.log("Restoring widets, size=" + widgetInfos.size());
        }
        Bundle data = new Bundle();
        // One Bundle is reused for every analytics event; each putString overwrites its single
        // "value" key.
        boolean hasWidgets = 0 != widgetInfos.size();
        data.putString("value", Boolean.toString(hasWidgets));
        Engine.getInstance().firebaseAnalytics.logEvent("widgets_have", data);
        if (hasWidgets) {
            data.putString("value", settings.getIconSet());
            Engine.getInstance().firebaseAnalytics.logEvent("widgets_icon_set", data);
        }
        // Widgets that are no longer bound by the launcher are removed from the settings afterwards
        ArrayList<Integer> purgeIds = new ArrayList();
        int n = widgetInfos.size();
        for (i = 0; i < n; ++i) {
            String locationId;
            WidgetInfo info = widgetInfos.get(i);
            // The stored id is resolved before lookup. A widget whose resolved location has no
            // info is skipped and a download is requested, but it stays in the settings, so a
            // later restore can pick it up.
            locationId = lm.resolveId(info.locationId);
            if (LocationInfoCollection.geti().get((String) locationId) == null) {
                Crashlytics.setString("locationId", info.locationId);
                Crashlytics.setString("resolvedId", locationId);
                Crashlytics.logException(new IllegalStateException("location info missing, skipped, loading info..."));
                Host.getInstance().downloadLocationInfo((String) locationId, "WidgetHost");
                continue;
            }
            // A providerId of -1 (the WidgetInfo default) leaves the entry alone: it is neither
            // started nor purged.
            if (info.providerId == -1) continue;
            String providerName = "?";
            // Guards the table index; ids at or past its length are reported as "?".
            if (info.providerId < WidgetProvider.widgetTypes.length) {
                providerName = WidgetProvider.widgetTypes[info.providerId];
            }
            data.putString("value", providerName);
            Engine.getInstance().firebaseAnalytics.logEvent("widgets_provider", data);
            // AppWidgetManager returns null here for an id the launcher no longer binds.
            AppWidgetProviderInfo providerInfo = AppWidgetManager.getInstance((Context)this.context).getAppWidgetInfo(info.id);
            boolean bound = providerInfo != null;
            if (AppLog.bannerLogging) {
                AppLog.log("restore widget, id=" + info.id + ", bound=" + bound + ", providerId=" + info.providerId);
            }
            if (!bound) {
                // Ids are only collected here because widgetInfos is the live list inside the
                // settings. Removing entries during this loop would shift the indices being
                // walked.
                purgeIds.add(info.id);
                continue;
            }
            WidgetController2 widgetController = this.getController(info.id);
            // An existing controller is left alone, so restoring again does not duplicate or
            // restart it.
            if (widgetController != null) continue;
            // widgetCreated2 already puts the controller in the map and returns null on any skip
            // condition, so only real new controllers reach start.
            widgetController = this.widgetCreated2(Engine.getInstance().getContext(), info.providerId, info.id);
            if (widgetController == null) continue;
            widgetController.start();
        }
        n = purgeIds.size();
        for (i = 0; i < n; ++i) {
            int id = purgeIds.get(i);
            settings.removeWidget(id);
            AppLog.log("widget purged, id=" + id);
        }
        // removeWidget marked the settings dirty; notifying once here makes changeNotifier fire a
        // single time for the whole purge.
        if (!purgeIds.isEmpty()) {
            model.getWidgetSettings().notifyIfDirty();
        }
    }

    /**
     * Applies the extras from the configuration screen ("selectedId", "showControls",
     * "showLocation") to the widget's settings entry, creating it if needed. It then refreshes the
     * location of every live controller and creates and starts this widget's controller if none
     * exists.
     */
    public void onWidgetConfigFinish2(Context context, int providerId, int widgetId, Intent data) {
        if (AppLog.bannerLogging) {
            AppLog.log("onWidgetConfigFinish(), widgetId=" + widgetId + ", providerId=" + providerId);
        }
        String locationId = data.getStringExtra("selectedId");
        AppConfig model = Host.getInstance().getModel();
        WidgetSettings settings = model.getWidgetSettings();
        WidgetInfo info = settings.getWidgetById(widgetId);
        if (info == null) {
            info = new WidgetInfo(widgetId, providerId, locationId);
            settings.addWidget(info);
        }
        info.locationId = locationId;
        // A missing extra turns controls off, while a missing showLocation extra leaves the
        // location shown.
        info.setShowControls(data.getBooleanExtra("showControls", false));
        info.showLocation = data.getBooleanExtra("showLocation", true);
        Options.getWrite().invalidate();
        // Marking dirty explicitly makes the following notifyIfDirty dispatch even when the entry
        // already existed.
        settings.markDirty();
        settings.notifyIfDirty();
        // Other widgets re-read their location ids too. The configured widget is left out here and
        // handled below, and disposed controllers are skipped.
        int n = this.widgets.size();
        for (int i = 0; i < n; ++i) {
            int otherWidgetId = this.widgets.keyAt(i);
            if (otherWidgetId == widgetId) continue;
            WidgetController2 other = this.widgets.get(otherWidgetId);
            if (other.isDisposed()) continue;
            other.updateLocationId();
        }
        WidgetController2 widgetController = this.getController(widgetId);
        if (widgetController != null) {
            widgetController.updateLocationId();
        } else {
            String resolvedId = model.getLocationManager().resolveId(locationId);
            // When the location info is missing, the new location is still saved but no controller
            // is created for this widget.
            if (LocationInfoCollection.geti().get(resolvedId) == null) {
                Crashlytics.setString("locationId", locationId);
                Crashlytics.setString("resolvedId", resolvedId);
                Crashlytics.logException(new IllegalStateException("locationInfo missing"));
                return;
            }
            // Unlike widgetCreated2, this path starts the controller immediately after registering
            // it.
            widgetController = this.createController(Engine.getInstance().getContext(), providerId, info);
            this.putController(widgetId, widgetController);
            widgetController.start();
        }
    }

    /**
     * Same location refresh as in onWidgetConfigFinish2, applied to every live controller with no
     * exclusion.
     */
    public void updateWidgets() {
        WidgetController2 widgetController;
        int n = this.widgets.size();
        for (int i = 0; i < n; ++i) {
            int widgetId = this.widgets.keyAt(i);
            widgetController = this.widgets.get(widgetId);
            if (widgetController.isDisposed()) continue;
            widgetController.updateLocationId();
        }
    }

    /**
     * Registers at most once; later calls from putController and removeWidget return at the null
     * check.
     */
    private void registerReceiver() {
        if (this.receiver != null) {
            return;
        }
        this.receiver = new WidgetReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Only this action reaches onWidgetIntent.
        intentFilter.addAction("yo.widget.ACTION_REFRESH");
        // From SDK 33 a runtime receiver must say whether it is exported; the refresh broadcast is
        // sent to this package only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, as the platform requires an
            // exported flag here from API 33.
            this.context.registerReceiver((BroadcastReceiver)this.receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver((BroadcastReceiver)this.receiver, intentFilter);
        }
        if (AppLog.bannerLogging) {
            AppLog.logTagged("WidgetHost", "registerReceiver: receiver registered");
        }
    }

    /**
     * Returns the registered but unstarted controller, or null when providerId is -1, a controller
     * already exists for the id, or the location info is missing. If no settings entry exists yet,
     * it first adds one pointing at the home location; that marks the settings dirty, but no
     * notify is sent here.
     */
    public WidgetController2 widgetCreated2(Context context, int providerId, int widgetId) {
        if (AppLog.bannerLogging) {
            AppLog.log("widgetCreated(), widgetId=" + widgetId);
        }
        if (providerId == -1) {
            AppLog.logSevere("WidgetHost.widgetCreated(), providerId is -1, skipped");
            return null;
        }
        if (this.widgets.get(widgetId) != null) {
            AppLog.logSevere("WidgetHost.widgetCreated(), widgetController already exists, widgetId=" + widgetId + ", skipped");
            return null;
        }
        AppConfig model = Host.getInstance().getModel();
        WidgetSettings settings = model.getWidgetSettings();
        WidgetInfo info = settings.getWidgetById(widgetId);
        if (info == null) {
            info = new WidgetInfo(widgetId, providerId, Location.ID_HOME);
            settings.addWidget(info);
        }
        String locationId = info.locationId;
        LocationManager lm = model.getLocationManager();
        String resolvedId = lm.resolveId(locationId);
        if (LocationInfoCollection.geti().get(resolvedId) == null) {
            Crashlytics.setString("resolvedId", resolvedId);
            Crashlytics.logException(new IllegalStateException("WidgetHost.widgetCreated(), locationInfo missing, skipped, download LoctaionInfo"));
            // The lookup failed on the resolved id, so the download is requested for that id too,
            // letting a later call succeed.
            Host.getInstance().downloadLocationInfo(resolvedId, "WidgetHost");
            return null;
        }
        WidgetController2 controller = this.createController(context, providerId, info);
        this.putController(widgetId, controller);
        return controller;
    }

    /**
     * Maps provider ids 1 to 6 to controller classes, with 5 and 6 sharing the clock controller.
     * Any other id, -1 included, throws, so callers filter -1 first.
     */
    public WidgetController2 createController(Context context, int providerId, WidgetInfo info) {
        if (providerId == 1) {
            return new MiniWidgetController(context, info);
        }
        if (providerId == 2) {
            return new NanoWidgetController(context, info);
        }
        if (providerId == 3) {
            return new ForecastWidgetController(context, info);
        }
        if (providerId == 4) {
            return new InspectorWidgetController(context, info);
        }
        if (providerId == 5 || providerId == 6) {
            return new ClockWidgetController(context, info);
        }
        throw new RuntimeException("Unexpected widget provider id: " + providerId);
    }

    /**
     * Fixed size per provider with min equal to max. Some widths come from dimension resources
     * read through the host's context, while heights are fixed numbers. For example, provider 6
     * gives (w, 58, w, 58), where w is the small-clock minimum width.
     */
    public WidgetOptions getWidgetSize(Context context, int providerId) {
        if (providerId == 1) {
            int w = ViewMatrixUtil.getDimension(this.context, R.dimen.mini_widget_min_width);
            return new WidgetOptions(w, 68, w, 68);
        }
        if (providerId == 2) {
            return new WidgetOptions(58, 68, 58, 68);
        }
        if (providerId == 3) {
            return new WidgetOptions(304, 153, 304, 153);
        }
        if (providerId == 4) {
            int w = ViewMatrixUtil.getDimension(this.context, R.dimen.inspector_widget_min_width);
            return new WidgetOptions(w, 145, w, 145);
        }
        if (providerId == 5) {
            int w = ViewMatrixUtil.getDimension(this.context, R.dimen.clock_widget_min_width);
            return new WidgetOptions(w, 145, w, 145);
        }
        if (providerId == 6) {
            int w = ViewMatrixUtil.getDimension(this.context, R.dimen.small_clock_widget_min_width);
            return new WidgetOptions(w, 58, w, 58);
        }
        throw new RuntimeException("Unexpected widget provider id: " + providerId);
    }

    /**
     * Below API 21, the service's running state is made to match whether any controller is in the
     * map. Running with no controllers stops it; stopped with controllers starts it; when both
     * agree nothing happens.
     */
    public void validateWidgetUpdateService() {
        // The update service is only used before API 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        boolean isServiceRunning = DeviceInfo.isServiceRunning(this.context, WidgetUpdateService.class);
        // Counts every map entry, including disposed controllers.
        boolean hasWidgets = this.widgets.size() != 0;
        AppLog.log("WidgetHost.validateWidgetUpdateService(), size=" + this.widgets.size() + ", isServiceRunning=" + isServiceRunning);
        if (isServiceRunning != hasWidgets) {
            Intent serviceIntent = new Intent(this.context, WidgetUpdateService.class);
            if (!hasWidgets) {
                this.context.stopService(serviceIntent);
            } else {
                this.context.startService(serviceIntent);
            }
        }
    }

    /**
     * Order matters here. The map is updated first so validateWidgetUpdateService sees the new
     * count, and the id is dispatched last so listeners find the controller already in place.
     */
    private void putController(int widgetId, WidgetController2 controller) {
        this.widgets.put(widgetId, controller);
        this.validateWidgetUpdateService();
        this.registerReceiver();
        this.widgetIds.dispatch(widgetId);
    }

    /**
     * Drops only the map entry; the settings entry is untouched. Removing the last controller lets
     * the validation below stop the legacy service.
     */
    public void removeWidget(int widgetId) {
        this.widgets.remove(widgetId);
        this.validateWidgetUpdateService();
        this.registerReceiver();
    }

    public WidgetController2 getController(int widgetId) {
        return this.widgets.get(widgetId);
    }

    /**
     * Starts controllers that are not yet running, such as those returned unstarted by
     * widgetCreated2.
     */
    public void startControllers() {
        int n = this.widgets.size();
        for (int i = 0; i < n; ++i) {
            int widgetId = this.widgets.keyAt(i);
            WidgetController2 widgetController = this.widgets.get(widgetId);
            if (widgetController.isStarted()) continue;
            widgetController.start();
        }
    }

    /**
     * Intents without "extra_widget_id" are ignored. An id with no controller is reported to
     * analytics and dropped rather than thrown.
     */
    private void onWidgetIntent(Intent intent) {
        int widgetId = intent.getIntExtra("extra_widget_id", -1);
        if (widgetId == -1) {
            return;
        }
        WidgetController2 controller = this.widgets.get(widgetId);
        ObjectUtils.assertNotNull(controller, String.format("WidgetController NOT found for widgetId=%d", widgetId));
        if (controller == null) {
            AppLog.logAnalyticsAssert("WidgetController NOT found", String.format("widgets total=%d,widgetId=%d,onIntent=%s", this.widgets.size(), widgetId, intent));
            return;
        }
        controller.refreshWeather();
    }

    /**
     * Builds a new list on each call, so changing it does not affect the map.
     */
    public List<WidgetController2> getControllers() {
        ArrayList<WidgetController2> result = new ArrayList<WidgetController2>();
        for (int i = 0; i < this.widgets.size(); ++i) {
            int widgetId = this.widgets.keyAt(i);
            WidgetController2 controller = this.widgets.get(widgetId);
            if (controller == null) continue;
            result.add(controller);
        }
        return result;
    }

    /**
     * Returns the first controller, in ascending widget-id order, whose location id equals the
     * home id, or null when there is none.
     */
    public WidgetController2 getHomeController() {
        WidgetController2 controller;
        int n = this.widgets.size();
        for (int i = 0; i < n; ++i) {
            int widgetId = this.widgets.keyAt(i);
            controller = this.widgets.get(widgetId);
            String id = controller.getController().getLocation().getId();
            if (!Location.ID_HOME.equals(id)) continue;
            return controller;
        }
        controller = null;
        return controller;
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread, like the other
     * WidgetHost methods that touch the map.
     */
    private class WidgetReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppLog.bannerLogging) {
                AppLog.logFormatted("WidgetHost", "onReceive: intent=%s", intent);
            }
            WidgetHost.this.onWidgetIntent(intent);
        }
    }

}
