/*
 * Follows the current weather screen's flow, but for the forecast kind and with a
 * ForecastProviderList. The controller points at the given or the selected location. The list gets
 * that location, the default forecast provider as its initial id and the stored provider as its
 * selection before setupList builds it. On back, a selection made in the list goes to the
 * controller, with an empty id passed as null, and RESULT_OK is set; otherwise the result is left
 * unchanged.
 */
package yo.host.ui.weather;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.R;
import rs.lib.locale.LocaleManager;
import yo.host.Host;
import yo.lib.android.BaseActivity;

/**
 * Forecast source of one location ("extra_location_id", else the selected one). A new choice is
 * set on the location when leaving, and RESULT_OK tells the caller to save it.
 */
public class ForecastWeatherLocationSettingsActivity extends BaseActivity {
    private WeatherSettingsController settings;
    private ForecastProviderList providerList;

    public ForecastWeatherLocationSettingsActivity() {
        super(Host.getInstance().uiRunner);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.forecast_weather_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(LocaleManager.translate("Weather forecast"));

        settings = new WeatherSettingsController();
        String locationId = getIntent().getStringExtra("extra_location_id");
        if (locationId == null) {
            settings.reloadSelected();
        } else {
            settings.setLocationId(locationId);
        }

        providerList = new ForecastProviderList(this);
        providerList.setLocation(settings.getLocationInfo());
        providerList.setInitialProviderId(settings.getDefaultProviderId("forecast"));
        providerList.setSelectedProviderId(settings.getCurrentProviderId("forecast"));
        providerList.setupList();
    }

    @Override
    public void onBackPressed() {
        // isSelectionMade gates both the store and the result, so leaving without a choice returns
        // the default result to the caller.
        if (providerList != null && providerList.isSelectionMade()) {
            String id = providerList.getSelectedProviderId();
            settings.onForecastProviderSelected("".equals(id) ? null : id, false);
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    protected void onBeforeDestroy() {
        if (providerList != null) {
            providerList.notifySelectionChanged();
        }
    }
}
