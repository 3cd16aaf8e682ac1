/*
 * Edits the current weather source of one location through a WeatherSettingsController, which
 * points at the location in "extra_location_id" or, when that extra is absent, at the selected
 * one. The provider list and the station row both read from that controller. A station picked in
 * StationListActivity updates the controller at once and re-syncs the list's selection, while a
 * choice made in the list is applied only on back. changed records either path, so back sets
 * RESULT_OK once even when both happened.
 */
package yo.host.ui.weather;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONException;
import org.json.JSONObject;

import app.R;
import rs.lib.locale.LocaleManager;
import yo.host.Host;
import yo.host.ui.location.properties.StationListActivity;
import yo.lib.android.BaseActivity;
import yo.lib.android.view.PropertyView;
import yo.lib.model.location.StationInfo;

/**
 * Current weather source of one location ("extra_location_id", else the selected one): a provider
 * from the list, or a weather station near the location. The choice is set on the location when
 * leaving, and RESULT_OK tells the caller to save it.
 */
public class CurrentWeatherLocationSettingsActivity extends BaseActivity {
    /**
     * Request code for StationListActivity, matched in onActivityResult.
     */
    private static final int REQUEST_STATION = 1;

    private WeatherSettingsController settings;
    private ProviderListController providerList;
    /**
     * Set when a station was picked or a provider changed; onBackPressed reads it to decide on
     * RESULT_OK.
     */
    private boolean changed;

    public CurrentWeatherLocationSettingsActivity() {
        super(Host.getInstance().uiRunner);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.current_weather_location_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(LocaleManager.translate("Current weather"));

        settings = new WeatherSettingsController();
        String locationId = getIntent().getStringExtra("extra_location_id");
        if (locationId == null) {
            settings.reloadSelected();
        } else {
            settings.setLocationId(locationId);
        }

        providerList = new ProviderListController(this);
        providerList.setLocationInfo(settings.getLocationInfo());
        providerList.setPendingProviderId(settings.getDefaultProviderId("current"));
        providerList.setSelectedProviderId(settings.getCurrentProviderId("current"));
        providerList.bindView();
        bindStationRow();
    }

    private void bindStationRow() {
        PropertyView station = (PropertyView) findViewById(R.id.station_property);
        station.setTitle(LocaleManager.translate("Weather station"));
        station.setSummary(settings.getStationLabel());
        station.setOnClickListener((View v) -> settings.openStationList(this, REQUEST_STATION));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isReady()) return;
        if (requestCode == REQUEST_STATION) {
            // A cancelled pick or a missing result intent leaves the settings untouched.
            if (resultCode == RESULT_OK && data != null) {
                StationInfo station = null;
                String json = data.getStringExtra(StationListActivity.EXTRA_STATION);
                if (json != null) {
                    try {
                        station = StationInfo.fromJson(new JSONObject(json));
                    } catch (JSONException e) {
                        // Station JSON that cannot be parsed is treated as no station, and the
                        // provider id is still passed on.
                        station = null;
                    }
                }
                // The provider id is read even when the station is null, so a pick that names only
                // a provider still reaches the controller.
                settings.onStationSelected(data.getStringExtra(StationListActivity.EXTRA_PROVIDER_ID), station, false);
                // A station pick can change the current provider, so the list's selection is
                // reloaded from the controller to keep the list and the controller in step.
                providerList.setSelectedProviderId(settings.getCurrentProviderId("current"));
                changed = true;
                bindStationRow();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // providerList is still null if back is pressed before onInitialize has run.
        if (providerList != null && providerList.isProviderChanged()) {
            String id = providerList.getSelectedProviderId();
            // An empty id is the list's default entry and is passed on as null.
            settings.onCurrentProviderSelected("".equals(id) ? null : id, false);
            changed = true;
        }
        if (changed) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    protected void onBeforeDestroy() {
        if (providerList != null) {
            providerList.release();
        }
    }
}
