/*
 * Drives an inline list of current-weather providers for one location, with a live weather preview
 * on each row. setLocationInfo must come before bindView, because bindView and the loading step
 * read the location. bindView builds the rows ("Default" first, then the current providers) and
 * wires the adapter. It then starts one WeatherLoadTask per row inside a CompositeTask. Cached
 * records fill rows at once, and each finished task refreshes its row through updateProviderItem,
 * which may also copy that weather onto the Default row. A tap or an adapter selection event
 * stores the chosen id, marks providerChanged and fires selectionSignal.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.android.ui.ListViewUtil;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.AppLog;
import rs.lib.event.EventDispatcher;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

import rs.lib.locale.LocaleManager;
import rs.lib.time.TimeUtils;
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
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.CurrentWeatherRecord;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetIcons;

public class ProviderListController {
    private final Activity activity;
    public EventDispatcher selectionSignal = new EventDispatcher();

    private ListView listView;
    private List<String> providerIds;
    private List<ProviderEntry> items;
    private ProviderListAdapter adapter;
    private WeatherIconPicker iconPicker = new WeatherIconPicker();
    private String selectedProviderId;
    /**
     * Set only by a user selection; setSelectedProviderId does not touch it.
     */
    private boolean providerChanged;
    private LocationInfo locationInfo;
    /**
     * Keyed by row id; the "" key holds what the Default row shows.
     */
    private Map<String, ProviderListAdapter.ProviderWeather> providerCache;
    /**
     * Decides which provider's result is mirrored onto the Default row in updateProviderItem.
     */
    private String pendingProviderId;
    /**
     * Computed once per bindView from the current time, so icons do not switch between day and
     * night while the list is open.
     */
    private boolean isNight;

    public ProviderListController(Activity activity) {
        this.activity = activity;
    }

    public void bindView() {
        // Needs locationInfo, so setLocationInfo must already have been called.
        isNight = isNight(TimeUtils.getNow(), locationInfo);
        listView = ((ListView) activity.findViewById(R.id.provider_list));
        List<String> providerIds = getProviderIds();
        this.providerIds = providerIds;
        List<ProviderEntry> items = createProviderItems(getPendingProviderId());
        this.items = items;

        providerCache = new HashMap<>();

        // A null selection highlights nothing (-1); otherwise its row index is used.
        int selectedPosition = selectedProviderId == null ? -1 : providerIds.indexOf(selectedProviderId);
        ProviderListAdapter adapter = new ProviderListAdapter(activity, items, selectedPosition, providerCache);
        adapter.setShowWeather(true);
        adapter.setItemLayout(R.layout.provider_list_item_layout);
        adapter.setShowRadioButtons(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position1, id) -> onProviderClicked(position1));
		// Selections made through the adapter, such as its radio buttons, take the same path as a
		// row tap, using the adapter's current position.
		adapter.selectionSignal.add((event) -> {
			onProviderClicked(this.adapter.getSelectedPosition());
		});
        ListViewUtil.setup(listView);
        this.adapter = adapter;
        // Runs last because cached records call updateProviderItem at once, and that needs adapter
        // and providerCache in place.
        loadProviderWeather();
    }

    /**
     * Rows are index-aligned with getProviderIds, and row 0 is retitled "Default".
     */
    static public final List<ProviderEntry> createProviderItems(String pendingProviderId) {
        List<String> providerIds = getProviderIds();
        List<ProviderEntry> items = new ArrayList<>(providerIds.size());


        for (int i = 0; i < providerIds.size(); i++) {
            String providerId = providerIds.get(i);
            String providerName = WeatherManager.getProviderName(providerId);
            ProviderEntry item = new ProviderEntry();
            // This one provider gets a fixed attribution summary.
            if (ObjectUtils.equal(providerId, "foreca-nowcasting")) {
                item.summary = "By Foreca";
            }
            item.id = providerId;
            item.title = providerName;
            if (i == 0) item.title = LocaleManager.translate("Default");
            items.add(item);
        }
        return items;
    }

    static public final List<String> getProviderIds() {
        String [] providerIds = WeatherManager.CURRENT_PROVIDERS;
        if (BuildFlags.loggingEnabled) {
        }

        List<String> providerList = new ArrayList<>();
        // create "clear" item to reset provider id
        providerList.add("");
        providerList.addAll(Arrays.asList(providerIds));
        return providerList;
    }

    /**
     * The selection is highlighted before selectionSignal fires, so listeners see the new id and
     * state.
     */
    private void onProviderClicked(int position) {
        ProviderEntry item = ((ProviderEntry) adapter.getItem(position));
        String providerId = item.id;
        providerChanged = true;
        selectedProviderId = providerId;

        updateSelection();

        selectionSignal.dispatch((Object)null);
    }

    /**
     * Each row sends its own request for the "current" part. The Default row's request uses
     * whichever provider the weather manager resolves for "current". A new CompositeTask replaces
     * loadQueue on each call.
     */
    private void loadProviderWeather() {
        loadQueue = new CompositeTask();

        List<String> items = providerIds;
        LocationManager m = Host.getInstance().getModel().getLocationManager();
        for (String id : items) {
            String locationId = m.resolveId(locationInfo.getId());
            WeatherRequest request = new WeatherRequest(locationId, "current");
            if ("".equals(id)) {
                request.setProviderId(WeatherManager.geti().resolveProviderId("current"));
            } else {
                request.setProviderId(id);
            }

            WeatherCacheRecord record = WeatherManager.geti().getCache().getRecord(request, false);
            // Only updated cache records are shown now; other rows wait for their task to finish.
            if (record != null && record.isUpdated()) {
                updateProviderItem(request.getProviderId(), record);
            }
            request.manual = true;
            request.clientItem = "currentProviders";
            WeatherLoadTask weatherLoadTask = new WeatherLoadTask(request);
            weatherLoadTask.getOnFinishSignal().add(loadFinishListener);
            loadQueue.add(weatherLoadTask, true);
        }
        loadQueue.getOnFinishSignal().add(globalFinishListener);
        loadQueue.start();
    }

    /**
     * A provider id missing from the list falls back to row 0. For example, if "x" is not listed,
     * indexOf gives -1 and the result lands on the Default row. A null or unloaded record leaves
     * no temperature and an unsupported-weather icon.
     */
    private void updateProviderItem(String providerId, WeatherCacheRecord record) {
        String itemId = providerId == null ? "" : providerId;
        int itemIndex = providerIds.indexOf(itemId);
        if (itemIndex == -1) itemIndex = 0;

        ProviderEntry item = items.get(itemIndex);

        ProviderListAdapter.ProviderWeather providerWeather = new ProviderListAdapter.ProviderWeather();

        int defaultIconId = WidgetIcons.getDefaultIconId(null);

        providerWeather.temperature = null;
        // Icon resources are the picker constant plus the widget's default icon id base.
        providerWeather.iconRes = WeatherIcon.UNSUPPORTED + defaultIconId;
        if (record != null && record.isWeatherLoaded()) {
            CurrentWeatherRecord r = (CurrentWeatherRecord)record;
            MomentWeather weather = r.weather;
            providerWeather.temperature = WeatherUtil.formatTemperature(weather, false);
            providerWeather.iconRes = iconPicker.pickForDayTime(weather, isNight) + defaultIconId;

            // A null provider id comes from the Default request when no provider resolved. Its
            // summary is then taken from the server info of the record's location.
            if (providerId == null) {
                // try to restore original provider name
                LocationInfo info = LocationInfoCollection.geti().get(record.getLocationId());
                if (info != null) {
                    ServerLocationInfo serverInfo = info.getServerInfo();
                    if (serverInfo.getProviderId("current") != null) {
                        item.summary = WeatherManager.geti().getProviderName("current", serverInfo.getProviderId("current"));
                    }
                }

            }
        }
        // The entry is keyed by the row id, so a fallback to row 0 overwrites the Default entry.
        providerCache.put(item.id, providerWeather);
        // When the result comes from the pending provider, the Default row shows the same weather.
        // The comparison is on the raw id, so a null pending id matches a null provider id.
        // Without a pending provider among the rows, the Default row shows the resolved current
        // provider that its own request asks for.
        if (ObjectUtils.equal(getPendingProviderId(), providerId)
                || !providerIds.contains(getPendingProviderId()) && ObjectUtils.equal(WeatherManager.geti().resolveProviderId("current"), providerId)) {
            // show the same weather on the default entry
            providerCache.put("", providerWeather);
        }
        // Redraws the list so the new temperature and icon appear.
        adapter.notifyDataSetChanged();
    }

    private CompositeTask loadQueue;

    /**
     * When the whole queue finishes, it detaches itself and drops loadQueue.
     */
    private Listener globalFinishListener = new Listener() {
        @Override
        public void onEvent(Object e) {
            handleEvent((Event) e);
        }

        public void handleEvent(Event e) {
            AppLog.logFormatted("ProviderListController", "onEvent: %s", e);
            if (globalFinishListener == null) {
                return;
            }
            if (loadQueue == null) {
                return;
            }

            loadQueue.getOnFinishSignal().remove(globalFinishListener);

            loadQueue = null;
        }

    };
    /**
     * Runs once per task and detaches itself first. It reads the cache only on success, so a
     * failed load shows the placeholder.
     */
    private Listener loadFinishListener = new Listener() {
        @Override
        public void onEvent(Object e) {
            handleEvent((Event) e);
        }

        public void handleEvent(Event e) {
            AppLog.logFormatted("ProviderListController", "onEvent: %s", e);

            WeatherLoadTask task = (WeatherLoadTask) ((TaskEvent)e).getTypedTarget();
            task.getOnFinishSignal().remove(this);
            WeatherRequest request = task.getRequest();

            WeatherCache cache = WeatherManager.geti().getCache();
            WeatherCacheRecord record = task.isSuccess() ? cache.getRecord(request, false) : null;
            updateProviderItem(request.getProviderId(), record);
        }
    };

    /**
     * Must be set before results arrive to affect which result the Default row mirrors.
     */
    public void setPendingProviderId(String value) {
        pendingProviderId = value;
    }

    /**
     * null becomes "", which highlights the Default row; before bindView the id is only stored.
     */
    public void setSelectedProviderId(String providerId) {
        selectedProviderId = providerId;
        if (selectedProviderId == null) selectedProviderId = "";

        if (adapter != null) updateSelection();
    }

    private void updateSelection() {
        int selectedPosition = selectedProviderId == null ? -1 : providerIds.indexOf(selectedProviderId);
        adapter.setSelectedPosition(selectedPosition);
    }

    public String getSelectedProviderId() {
        return selectedProviderId;
    }

    /**
     * Dereferences adapter, so it requires bindView to have run.
     */
    public void release() {
        selectionSignal.removeAll();
		adapter.selectionSignal.removeAll();
    }

    public boolean isProviderChanged() {
        return providerChanged;
    }

    private String getPendingProviderId() {
        return pendingProviderId;
    }

    public void setLocationInfo(LocationInfo value) {
        this.locationInfo = value;
    }

    /**
     * Night means the sun's elevation is below zero at the location's earth position.
     */
    public boolean isNight(long time, LocationInfo locationInfo1) {
        SunMoonStateComputer calculator = getSunCalculator();
        calculator.setTime(time);
        return calculator.getSunPosition(locationInfo1.getEarthPosition()).elevation < 0;
    }

    /**
     * Created on first use and then reused.
     */
    public SunMoonStateComputer getSunCalculator() {
        if (sunCalculator == null) {
            sunCalculator = new SunMoonStateComputer();
        }
        return sunCalculator;
    }

    private SunMoonStateComputer sunCalculator;
}
