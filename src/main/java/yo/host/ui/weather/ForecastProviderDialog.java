/*
 * Shows a dialog that lists forecast providers for one location and records which row the user
 * taps. The constructor builds the id list once. It starts with an empty id for the "Default" row,
 * then adds "nws" for US locations, then the build's forecast providers. show() turns those ids
 * into rows, opens the dialog and highlights the row for its argument. A tap stores the row id and
 * dismisses the dialog, and the dismiss listener fires dismissSignal so callers can then read
 * getSelectedProviderId. In current-location mode a switch toggles the highlight between the
 * global forecast provider and the location's own one.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

import rs.lib.event.EventDispatcher;
import rs.lib.core.BuildFlags;
import rs.lib.locale.LocaleManager;

import app.R;
import yo.host.Host;
import yo.host.ui.weather.providers.ProviderEntry;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;

public class ForecastProviderDialog {
	/**
	 * show() calls get() on this three times, so it must run while the activity still exists.
	 */
	private WeakReference<Activity> activity;
	private LocationManager locationManager;
	private Dialog dialog;
	private ListView listView;
	private ProviderListAdapter adapter;
	private boolean isHome;
	private LocationInfo locationInfo;
	private List<ProviderEntry> items;
	/**
	 * A new empty map is made on each show() and handed to the adapter; weather display is
	 * switched off in this dialog.
	 */
	private Map<String, ProviderListAdapter.ProviderWeather> providerCache;
	/**
	 * Row positions equal indexes in this list, so indexOf gives the row to highlight; index 0 is
	 * always the empty Default id.
	 */
	private List<String> providerIds;
	private boolean isCurrentLocationMode;
	/**
	 * Used only to fill the Default row's summary when the switch is toggled.
	 */
	private final String providerId;
	private String selectedProviderId;
	/**
	 * Stored as the negation of the toggle handler's argument, which is itself the negated switch
	 * state, so it equals the switch's checked state and restores it on the next show().
	 */
	private boolean currentLocationChecked;
	/**
	 * Starts empty, so checking the switch before any uncheck highlights the Default row.
	 */
	private String locationProviderId = "";

	public ForecastProviderDialog(Activity activity, boolean isHome, LocationInfo locationInfo, String providerId) {
		this.activity = new WeakReference<>(activity);
		this.isHome = isHome;
		this.locationInfo = locationInfo;
		this.providerId = providerId;
		locationManager = Host.getInstance().getModel().getLocationManager();

		providerIds = new ArrayList<>();
		// create "clear" item to reset provider id
		providerIds.add("");
		String[] forecastProviders = WeatherManager.FORECAST_PROVIDERS;
		// Debug builds use the debug provider list instead of the regular one.
		if (BuildFlags.debugMode) {
			forecastProviders = WeatherManager.DEBUG_FORECAST_PROVIDERS;
		}

		// US locations get "nws" right after Default, ahead of the other providers.
		if (locationInfo.isUsa()) {
			providerIds.add("nws");
		}
		providerIds.addAll(Arrays.asList(forecastProviders));

		items = new ArrayList<>();
	}

	public void release() {

	}

	/**
	 * Rows are rebuilt from providerIds on every call, so repeated calls do not duplicate them.
	 */
	public void show(String selectedProviderId) {
		items.clear();
		for (int i = 0; i < providerIds.size(); i++) {
			String providerId = providerIds.get(i);
			ProviderEntry item = new ProviderEntry();
			item.id = providerId;
			item.title = WeatherManager.getProviderName(providerId);
			if (i == 0) item.title = LocaleManager.translate("Default");
			items.add(item);
		}

		providerCache = new HashMap<>();

		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.get());
		String title = LocaleManager.translate("Weather forecast");
		// For a location named "Paris", the title is "Home (Paris)" for home, "Paris - Weather
		// forecast" otherwise, and plain "Weather forecast" in current-location mode.
		if (!isCurrentLocationMode) {
			if (isHome) {
				title = LocaleManager.translate("Home") + " (" + locationInfo.getName() + ")";
			} else {
				title = locationInfo.getName() + " - " + title;
			}
		}
		builder.setTitle(title);
		// indexOf returns -1 for a null or unlisted id; an empty id selects the Default row at 0.
		int position = providerIds.indexOf(selectedProviderId);
		if ("".equals(selectedProviderId)) {
			position = 0;
		}
		ProviderListAdapter adapter = new ProviderListAdapter(this.activity.get(), items, position, providerCache);
		adapter.setShowWeather(false);
		final View dialogView = ((LayoutInflater)this.activity.get().getSystemService("layout_inflater")).inflate(R.layout.current_provider_dialog, null, false);
		listView = ((ListView) dialogView.findViewById(R.id.list));
		// The id is recorded before dismissing, so dismissSignal listeners already see the new
		// selection.
		listView.setOnItemClickListener((parent, view1, position1, id) -> {
			onProviderClicked(position1);
			dialog.dismiss();
		});
		listView.setAdapter(adapter);

		final Switch currentLocationSwitch = (Switch) dialogView.findViewById(R.id.current_location);
		currentLocationSwitch.setChecked(currentLocationChecked);

		if (isCurrentLocationMode) {
			String title1 = locationInfo.getName();

			if (isHome) {
				title1 = LocaleManager.translate("Home") + " (" + locationInfo.getName() + ")";
			}
			// For example: For "Home (Paris)" only.
			currentLocationSwitch.setText(LocaleManager.format("For \"{0}\" only", title1));
			currentLocationSwitch.setOnCheckedChangeListener((view, isChecked) -> onCurrentLocationToggled(!isChecked));
		} else {
			currentLocationSwitch.setVisibility(View.GONE);
		}

		builder.setView(dialogView);

		this.dialog = builder.create();
		this.dialog.setOnDismissListener(dismissListener);
		this.dialog.show();

		// The toggle and click handlers read this field, so they work only after show() has run.
		this.adapter = adapter;
	}

	/**
	 * value is the inverse of the switch state. When the switch is unchecked, the global provider
	 * is highlighted and the location's own forecast id is stashed. When it is checked, the
	 * stashed id is highlighted again.
	 */
	private void onCurrentLocationToggled(boolean value) {
		currentLocationChecked = !value;
		String providerId;
		if (value) {
			providerId = WeatherManager.geti().getProviderId("forecast");
			selectedProviderId = providerId;

			if (isHome) {
				locationProviderId = locationManager.getGeoLocationInfo().getProviderId("forecast");
			}
			else {
				locationProviderId = locationInfo.getProviderId("forecast");
			}
		}
		else {
			providerId = locationProviderId;
		}

		selectedProviderId = providerId;
		// A null id means no provider is set; it becomes "" so the Default row is highlighted.
		if (selectedProviderId == null) {
			providerId = "";
			selectedProviderId = "";
		}


		int position = providerIds.indexOf(providerId);
		if ("".equals(providerId)) {
			position = 0;
		}
		// modify default entry
		ProviderEntry item = (ProviderEntry) adapter.getItem(0);
		item.summary = WeatherManager.geti().getProviderName("forecast", this.providerId);

		adapter.setSelectedPosition(position);
	}

	public EventDispatcher dismissSignal = new EventDispatcher();
	/**
	 * Fires on every dismissal, including one without a tap, in which case selectedProviderId
	 * keeps its earlier value.
	 */
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			dismissSignal.dispatch(null);
		}
	};

	/**
	 * Only records the id; nothing is saved here.
	 */
	private void onProviderClicked(int position) {
		ProviderEntry item = ((ProviderEntry) adapter.getItem(position));
		String providerId = item.id;
		selectedProviderId = providerId;
	}

	public String getSelectedProviderId() {
		return selectedProviderId;
	}
}
