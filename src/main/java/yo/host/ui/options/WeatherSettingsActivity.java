/*
 * Lets the user pick the app-wide current weather provider and reach the forecast provider screen.
 * On initialize, the provider list gets the location resolved from the selected one, the default
 * provider as its pending choice and the stored provider as its selection, and is then bound to
 * the view. The forecast row opens ForecastWeatherSettingsActivity with request code 1 and is
 * rebuilt when that screen returns. Nothing is stored until back is pressed: a changed selection
 * is then written to WeatherManager and RESULT_OK is set, and the list is released before destroy.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.R;
import rs.lib.locale.LocaleManager;
import yo.host.Host;
import yo.host.ui.weather.ForecastWeatherSettingsActivity;
import yo.host.ui.weather.ProviderListController;
import yo.lib.android.BaseActivity;
import yo.lib.android.view.PropertyView;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;

/**
 * Weather sources for every location: the current weather provider picked from the list, and a
 * row that opens the forecast provider choice. A new current provider is stored when leaving.
 */
public class WeatherSettingsActivity extends BaseActivity {
    private ProviderListController providerList;

    public WeatherSettingsActivity() {
        super(Host.getInstance().uiRunner);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.weather_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(LocaleManager.translate("Weather"));

        providerList = new ProviderListController(this);
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        // The selected location id goes through resolveCityId before the LocationInfo lookup, so
        // the list is built for the resolved id.
        providerList.setLocationInfo(LocationInfoCollection.geti().get(locationManager.resolveCityId(locationManager.getSelectedId())));
        providerList.setPendingProviderId(WeatherManager.geti().resolveDefaultProviderId("current"));
        providerList.setSelectedProviderId(WeatherManager.geti().getProviderId("current"));
        providerList.bindView();

        bindForecastRow();
    }

    private void bindForecastRow() {
        PropertyView forecast = (PropertyView) findViewById(R.id.forecast_provider_property);
        forecast.setTitle(LocaleManager.translate("Weather forecast"));
        String forecastId = WeatherManager.geti().getProviderId("forecast");
        // A null forecast id means no provider is chosen and is shown as "Default"; otherwise the
        // row shows the provider's display name.
        forecast.setSummary(forecastId == null ? LocaleManager.translate("Default") : WeatherManager.getProviderName(forecastId));
        forecast.setOnClickListener((View v) -> startActivityForResult(new Intent(this, ForecastWeatherSettingsActivity.class), 1));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before isReady() is true are ignored.
        if (!isReady()) return;
        if (requestCode == 1) {
            bindForecastRow();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // providerList is still null if back is pressed before onInitialize has run.
        if (providerList != null && providerList.isProviderChanged()) {
            String id = providerList.getSelectedProviderId();
            // An empty id is the list's default entry; it is stored as null rather than as an
            // empty string.
            WeatherManager.geti().setProviderId("current", "".equals(id) ? null : id);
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
