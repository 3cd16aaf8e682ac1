/*
 * Builds a radio-button list of forecast weather providers for one location and records which one
 * the user picks. Callers set the location, initial id and selected id, then call setupList, which
 * needs the location to be non-null. Provider ids and display entries are built from the same
 * flag, so a list position means the same provider in both. A radio check or a row click both go
 * through onItemSelected, which stores the id, marks a selection as made and dispatches
 * selectionSignal.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rs.lib.core.BuildFlags;
import rs.lib.locale.LocaleManager;
import rs.lib.event.EventDispatcher;
import rs.lib.util.ObjectUtils;

import app.R;
import yo.host.ui.weather.providers.ProviderEntry;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherManager;

public class ForecastProviderList {
    /**
     * Dispatched with a null event after each user selection.
     */
    public EventDispatcher selectionSignal = new EventDispatcher();

    private List<String> providerIds;
    private List<ProviderEntry> providerEntries;
    /**
     * Only onItemSelected sets this; setSelectedProviderId does not, so a preset value does not
     * count as a user choice.
     */
    private boolean selectionMade;
    private String selectedProviderId;
    private final Activity activity;
    private ProviderListAdapter adapter;
    private LocationInfo location;
    private String initialProviderId;
    private ListView providerListView;

    public ForecastProviderList(Activity activity) {
        this.activity = activity;
    }

    public void setupList() {
        this.providerListView = (ListView) activity.findViewById(R.id.provider_list);
        providerIds = buildProviderIds(location.isUsa());
        // Both lists come from buildProviderIds with the same isUsa flag, so index i of
        // providerIds is the id of providerEntries[i].
        providerEntries = buildProviderEntries(initialProviderId, location.isUsa());

        int selectedPosition = 0;
        if (selectedProviderId != null) {
            // indexOf gives -1 for an id that is not in the list, which leaves no radio checked;
            // "" maps to 0, the Default row.
            selectedPosition = providerIds.indexOf(selectedProviderId);
        }

        adapter = new ProviderListAdapter(activity, providerEntries, selectedPosition, Collections.emptyMap());
        adapter.setShowWeather(false);
        adapter.setItemLayout(R.layout.provider_list_item_layout);
        adapter.setShowRadioButtons(true);
        // The radio path has already moved the adapter's position, so passing getSelectedPosition
        // lets onItemSelected read the entry at that position.
        adapter.selectionSignal.add(event -> onItemSelected(adapter.getSelectedPosition()));
        this.providerListView.setAdapter(adapter);
        this.providerListView.setOnItemClickListener((parent, view, position, id) -> onItemSelected(position));
    }

    public static List<ProviderEntry> buildProviderEntries(String initialProviderId, boolean isUSA) {
        List<String> providerIds = buildProviderIds(isUSA);
        List<ProviderEntry> providerEntries = new ArrayList<>(providerIds.size());
        for(int i = 0; i < providerIds.size(); i++) {
            String providerId = providerIds.get(i);
            String name = WeatherManager.getProviderName(providerId);
            ProviderEntry entry = new ProviderEntry();
            // Only this provider gets a summary line; every other entry's summary is left unset
            // and the adapter hides it.
            if (ObjectUtils.equal(providerId, "foreca-nowcasting")) {
                entry.summary = "By " + "Foreca";
            }
            entry.id = providerId;
            entry.title = name;
            // Index 0 holds the empty id, so the Default label replaces whatever name
            // getProviderName returns for "".
            if (i == 0) entry.title = LocaleManager.translate("Default");
            providerEntries.add(entry);
        }
        return providerEntries;
    }

    public static List<String> buildProviderIds(boolean isUSA) {
        String[] items = WeatherManager.FORECAST_PROVIDERS;
        if (BuildFlags.debugMode) {
            items = WeatherManager.DEBUG_FORECAST_PROVIDERS;
        }
        List<String> providerIds = new ArrayList<String>();
        // The empty id at index 0 stands for the default provider. Example: two configured
        // providers a and b with isUSA true give ["", a, b, "nws"].
        providerIds.add("");
        providerIds.addAll(Arrays.asList(items));
        if (isUSA) {
            providerIds.add("nws");
        }
        return providerIds;
    }

    private void onItemSelected(int position) {
        ProviderEntry view = (ProviderEntry)adapter.getItem(position);
        String providerId = view.id;
        selectionMade = true;
        selectedProviderId = providerId;
        // Recomputes the position from the stored id and makes the adapter rebind, so the radio
        // states match the new choice.
        refreshSelection();
        selectionSignal.dispatch(null);
    }


    public void setInitialProviderId(String id) {
        this.initialProviderId = id;
    }

    public void setSelectedProviderId(String id) {
        this.selectedProviderId = id;
        // A null id is stored as "", so a missing choice selects the Default row at index 0.
        if (id == null) this.selectedProviderId = "";
        // Before setupList there is no adapter, and setupList itself reads selectedProviderId when
        // it computes the first position.
        if (adapter != null) {
            refreshSelection();
        }
    }

    private void refreshSelection() {
        int selectedPosition = 0;
        if (selectedProviderId != null) {
            selectedPosition = providerIds.indexOf(selectedProviderId);
        }
        adapter.setSelectedPosition(selectedPosition);
    }

    public String getSelectedProviderId() {
        return selectedProviderId;
    }

    public void notifySelectionChanged() {
        // Removes every listener registered on selectionSignal; nothing is notified after this.
        selectionSignal.removeAll();
    }

    public void setLocation(LocationInfo location) {
        this.location = location;
    }

    public boolean isSelectionMade() {
        return selectionMade;
    }
}
