/*
 * Shows an AlertDialog for choosing the current-weather provider of one location, with live
 * weather beside each choice. showDialog rebuilds the entries, creates a fresh weatherByProvider
 * map shared with a new adapter, shows the dialog and starts loadCurrentProviders. That method
 * runs one WeatherLoadTask per provider in parallel inside a CompositeTask. Cached results and
 * each finished task go through updateProviderWeather, which puts a ProviderWeather into the map
 * and makes the adapter rebind. A row tap records the entry id, dispatches selectionSignal and
 * dismisses the dialog, and dismissal dispatches dismissSignal. cancelLoading stops a group that
 * is still running.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.locale.LocaleManager;
import rs.lib.event.EventDispatcher;
import rs.lib.util.ObjectUtils;

import app.R;
import yo.host.Host;
import yo.host.ui.weather.providers.ProviderEntry;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.CurrentWeatherRecord;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetIcons;

public class WeatherProviderDialog {

    /**
     * Fires after a row tap, before the dialog is dismissed.
     */
    public EventDispatcher selectionSignal = new EventDispatcher();
    /**
     * Fires on any dismissal, including the one that follows a row tap.
     */
    public EventDispatcher dismissSignal = new EventDispatcher();

    private List<String> providerIds;
    /**
     * showDialog calls get() and uses the result directly, so it must run while the activity is
     * still alive.
     */
    private WeakReference<Activity> activityRef;
    private List<ProviderEntry> providerEntries;
    private boolean useCurrentLocation;
    /**
     * Holds the location-level current provider id that applyLocationMode reads and restores.
     */
    private String currentProviderId = "";
    private ProviderListAdapter adapter;
    private String selectedProviderId;
    private AlertDialog dialog;
    private WeatherIconPicker iconPicker = new WeatherIconPicker();
    /**
     * Keyed by entry id, with "" for the Default row; a key with no value makes the adapter show
     * progress for that row.
     */
    private Map<String, ProviderListAdapter.ProviderWeather> weatherByProvider;
    private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            dismissSignal.dispatch(null);
        }
    };
    /**
     * Chooses between day and night icons; it only affects weather that arrives after it is set.
     */
    private boolean dayTime;
    private GeoLocationInfo geoLocation;
    private boolean isHomeLocation;
    private boolean isLocationPinned;
    private LocationInfo location;
    private CompositeTask loadTasks;
    private ListView providerListView;
    /**
     * Weather loaded for this id is also copied to the "" key, so the Default row shows the same
     * reading.
     */
    private final String initialProviderId;
    private final LocationManager locationManager;

    public WeatherProviderDialog(Activity activity, boolean isHomeLocation, LocationInfo location, String initialProviderId) {
        activityRef = new WeakReference<>(activity);
        locationManager = Host.getInstance().getModel().getLocationManager();
        this.isHomeLocation = isHomeLocation;
        this.location = location;
        this.geoLocation = locationManager.getGeoLocationInfo();
        this.initialProviderId = initialProviderId;

        String[] items = WeatherManager.CURRENT_PROVIDERS;
        if (BuildFlags.loggingEnabled) {
        }
        providerIds = new ArrayList<String>();
        providerIds.add("");
        // Index 0 is the empty id for the Default row, followed by the configured current-weather
        // providers in order.
        providerIds.addAll(Arrays.asList(items));
        providerEntries = new ArrayList<>();
    }

    public void cancelLoading() {
        if (loadTasks == null) return;
        // A group that already finished has had loadTasks set to null by groupFinishedListener, so
        // there is nothing left to cancel.
        if (loadTasks.isRunning()) {
            loadTasks.cancel();
            loadTasks = null;
        }
    }

    public void showDialog(String selectedProviderId) {
        // Clearing first keeps repeated calls from adding the rows a second time.
        providerEntries.clear();
        for(int i = 0; i < providerIds.size(); i++) {
            String providerId = providerIds.get(i);
            String name = WeatherManager.getProviderName(providerId);
            ProviderEntry entry = new ProviderEntry();
            if (ObjectUtils.equal(providerId, "foreca-nowcasting")) {
                entry.summary = "By " + "Foreca";
            }
            entry.id = providerId;
            entry.title = name;
            if (i == 0) entry.title = LocaleManager.translate("Default");
            providerEntries.add(entry);
        }

        // A new map on each showing drops any weather from an earlier showing.
        weatherByProvider = new HashMap<String, ProviderListAdapter.ProviderWeather>();

        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
        String title = LocaleManager.translate("Current weather");
        // Example: a location named X gives "Home (X)" for the home location and "X - Current
        // weather" otherwise; the plain title is used only when isLocationPinned is set.
        if (!isLocationPinned) {
            if (isHomeLocation) {
                title = LocaleManager.translate("Home") + " (" + location.getName() + ")";
            }
            else {
                title = location.getName() + " - " + title;
            }
        }
        builder.setTitle(title);
        int selectedProviderIndex = providerIds.indexOf(selectedProviderId);
        // An id that is not in the list, including null, leaves indexOf at -1, and no row is
        // marked.
        if ("".equals(selectedProviderId)) selectedProviderIndex = 0;
        ProviderListAdapter listAdapter = new ProviderListAdapter(activityRef.get(), providerEntries, selectedProviderIndex, weatherByProvider);
        listAdapter.setShowWeather(true);
        LayoutInflater vi = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = vi.inflate(R.layout.current_provider_dialog, null, false);
        providerListView = (ListView)dialogView.findViewById(R.id.list);
        providerListView.setOnItemClickListener((parent, view, position, id) -> {
            onProviderSelected(position);
            // The dismiss triggers onDismissListener, so dismissSignal follows selectionSignal.
            WeatherProviderDialog.this.dialog.dismiss();
        });
        providerListView.setAdapter(listAdapter);

        Switch locationSwitch = (Switch)dialogView.findViewById(R.id.current_location);
        locationSwitch.setChecked(useCurrentLocation);
        if (isLocationPinned) {
            String locationTitle = location.getName();
            locationTitle = LocaleManager.format("For \"{0}\" only", isHomeLocation ? LocaleManager.translate("Home") + " (" + location.getName() + ")" : locationTitle);
            locationSwitch.setText(locationTitle);
            // A checked switch means not local-only, so the flag is inverted here.
            locationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> applyLocationMode(!isChecked));
        } else {
            locationSwitch.setVisibility(View.GONE);
        }
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
        this.adapter = listAdapter;
        this.dialog = dialog;
        // adapter and dialog are assigned first because cached records are applied at once inside
        // loadCurrentProviders, and that path calls adapter.notifyDataSetChanged.
        loadCurrentProviders();
    }

    private void applyLocationMode(boolean localOnly) {
        // Local-only takes the app-wide current id as the selection and refreshes
        // currentProviderId from the geo or location settings; otherwise the saved
        // currentProviderId becomes the selection. Example: off with currentProviderId "" selects
        // index 0.
        useCurrentLocation = !localOnly;
        if (localOnly) {
            selectedProviderId = WeatherManager.geti().getProviderId("current");
            if (isHomeLocation) {
                currentProviderId = locationManager.getGeoLocationInfo().getProviderId("current");
            } else {
                currentProviderId = location.getProviderId("current");
            }
        } else {
            selectedProviderId = currentProviderId;
        }
        if (selectedProviderId == null) selectedProviderId = "";
        int selectedProviderIndex = providerIds.indexOf(selectedProviderId);
        if ("".equals(selectedProviderId)) selectedProviderIndex = 0;
        ProviderEntry entry = (ProviderEntry)adapter.getItem(0);
        // The Default row's summary is blanked, so it stops naming the provider the server
        // reported.
        entry.summary = "";
        adapter.setSelectedPosition(selectedProviderIndex);
    }

    private void loadCurrentProviders() {
        loadTasks = new CompositeTask();
        LocationManager loc = Host.getInstance().getModel().getLocationManager();
        for(String providerId: providerIds) {
            WeatherRequest request = new WeatherRequest(loc.resolveId(location.getId()), "current");
            // The Default row is fetched from whatever provider resolveProviderId("current")
            // picks, so its result comes back under that real id, not "".
            if ("".equals(providerId)) {
                request.setProviderId(WeatherManager.geti().resolveProviderId("current"));
            } else {
                request.setProviderId(providerId);
            }
            WeatherCacheRecord cacheRecord = WeatherManager.geti().getCache().getRecord(request, false);
            // An up-to-date cached record is shown at once, and a fresh load is still queued for
            // every provider.
            if (cacheRecord != null && cacheRecord.isUpdated()) {
                updateProviderWeather(request.getProviderId(), cacheRecord);
            }
            request.manual = true;
            request.clientItem = "currentProviders";
            WeatherLoadTask task = new WeatherLoadTask(request);
            task.getOnFinishSignal().add(taskFinishedListener);
            // Each provider's request runs in parallel within the group.
            loadTasks.add(task, true, Task2.parallel());
        }
        loadTasks.getOnFinishSignal().add(groupFinishedListener);
        loadTasks.start();
    }

    private Listener taskFinishedListener = new Listener() {

        @Override
        public void onEvent(Object event) {
            onWeatherLoaded((Event)event);
        }

        public void onWeatherLoaded(Event event) {
            TaskEvent e = (TaskEvent) event;
            WeatherLoadTask task = (WeatherLoadTask) e.getTypedTarget();
            // The listener detaches from the task after its single finish event.
            task.getOnFinishSignal().remove(this);
            WeatherRequest request = task.getRequest();
            WeatherCacheRecord cacheRecord;
            WeatherCache cache = WeatherManager.geti().getCache();
            if (task.isSuccess()) {
                cacheRecord = cache.getRecord(request, false);
            }
            else {
                // A failed load passes a null record, which shows the unsupported icon with no
                // temperature.
                cacheRecord = null;
            }
            updateProviderWeather(request.getProviderId(), cacheRecord);
        }
    };


    private Listener groupFinishedListener = new Listener() {

        @Override
        public void onEvent(Object event) {
            onGroupFinished((Event)event);
        }

        public void onGroupFinished(Event event) {
            if (groupFinishedListener == null) return;
            if (loadTasks == null) return;
            // Clearing loadTasks after the group ends turns a later cancelLoading into a no-op.
            loadTasks.getOnFinishSignal().remove(groupFinishedListener);
            loadTasks = null;
        }
    };

    public void setDayTime(boolean day) {
        this.dayTime = day;
    }


    private void updateProviderWeather(String providerId, WeatherCacheRecord cacheRecord) {
        String entryId = providerId == null ? "" : providerId;
        int providerIndex = providerIds.indexOf(entryId);
        // A null id maps to the "" entry, and an id not in the list falls back to index 0, the
        // Default row.
        if (providerIndex == -1) providerIndex = 0;
        ProviderEntry providerView = providerEntries.get(providerIndex);
        ProviderListAdapter.ProviderWeather providerWeather = new ProviderListAdapter.ProviderWeather();
        int defaultIconId = WidgetIcons.getDefaultIconId(null);
        providerWeather.temperature = null;
        // Starts as "no data": no temperature and the unsupported icon; the picked icon value is
        // added to the same offset below.
        providerWeather.iconRes = WeatherIcon.UNSUPPORTED + defaultIconId;
        if (cacheRecord != null && cacheRecord.isWeatherLoaded()) {
            CurrentWeatherRecord currentWeatherRecord = (CurrentWeatherRecord)cacheRecord;
            MomentWeather w = currentWeatherRecord.weather;
            providerWeather.temperature = WeatherUtil.formatTemperature(w, false);
            providerWeather.iconRes = this.iconPicker.pickForDayTime(w, this.dayTime) + defaultIconId;
            // A server-reported provider name is used as a summary only when the result comes with
            // a null provider id.
            if (providerId == null) {
                LocationInfo info = LocationInfoCollection.geti().get(cacheRecord.getLocationId());
                if (info != null) {
                    ServerLocationInfo serverInfo = info.getServerInfo();
                    if (serverInfo.getProviderId("current") != null) {
                        providerView.summary = WeatherManager.geti().getProviderName("current", serverInfo.getProviderId("current"));
                    }
                }
            }
        }
        weatherByProvider.put(providerView.id, providerWeather);
        if (ObjectUtils.equal(initialProviderId, providerId)) {
            // Example: with initialProviderId "x", a result for "x" is stored under both "x" and
            // "", so the Default row mirrors it.
            weatherByProvider.put("", providerWeather);
        }
        adapter.notifyDataSetChanged();
    }

    private void onProviderSelected(int position) {
        ProviderEntry view = (ProviderEntry)adapter.getItem(position);
        // The Default row gives "" here, not null.
        selectedProviderId = view.id;
        selectionSignal.dispatch(null);
    }

    public String getSelectedProviderId() {
        return selectedProviderId;
    }
}
