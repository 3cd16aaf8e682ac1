/*
 * Shows two rows for the selected location's current-weather provider and forecast provider.
 * onInitialize reloads the selection in WeatherSettingsController, sets the location's name as the
 * title, and fills both rows. Each row opens its own settings activity with request code 1 or 2.
 * When that activity returns, the matching rows are refilled from the same controller.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.R;
import rs.lib.locale.LocaleManager;
import yo.host.Host;
import yo.host.ui.weather.CurrentWeatherLocationSettingsActivity;
import yo.host.ui.weather.ForecastWeatherLocationSettingsActivity;
import yo.host.ui.weather.WeatherSettingsController;
import yo.lib.android.BaseActivity;
import yo.lib.android.view.PropertyView;

public class LocationWeatherSettingsActivity extends BaseActivity {
    /**
     * Created in onInitialize. reloadSelected must run before any label or the location name is
     * read from it.
     */
    private WeatherSettingsController locationSettings;

    public LocationWeatherSettingsActivity() {
        super(Host.getInstance().uiRunner);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        this.setContentView(R.layout.location_weather_settings_activity);
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        // The toolbar's navigation arrow acts like the back button.
        toolbar.setNavigationOnClickListener((View v) -> {
            this.onBackPressed();
        });
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.locationSettings = new WeatherSettingsController();
        this.locationSettings.reloadSelected();
        this.setTitle(this.locationSettings.getLocationInfo().getName());
        this.initFragment();
        this.finishTask();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before the activity is ready are dropped and do not reach super.
        if (!this.isReady()) {
            return;
        }

        // Request 1 (current weather) refills both rows, and request 2 (forecast) refills only the
        // forecast row. resultCode is not checked, so the rows refresh even after a cancel.
        if (requestCode == 1) {
            this.initFragment();
            this.finishTask();
        } else if (requestCode == 2) {
            this.finishTask();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Fills the current-weather row and makes a tap open its settings with request code 1.
     */
    private void initFragment() {
        PropertyView currentProviderProperty = (PropertyView)this.findViewById(R.id.current_provider_property);
        currentProviderProperty.setTitle(LocaleManager.translate("Current weather"));
        currentProviderProperty.setSummary(this.locationSettings.getCurrentProviderLabel());
        currentProviderProperty.setOnClickListener((View v) -> {
            Intent intent = new Intent(this, CurrentWeatherLocationSettingsActivity.class);
            this.startActivityForResult(intent, 1);
        });
    }

    /**
     * Fills the forecast row and makes a tap open its settings with request code 2.
     */
    private void finishTask() {
        PropertyView forecastProviderProperty = (PropertyView)this.findViewById(R.id.forecast_provider_property);
        forecastProviderProperty.setTitle(LocaleManager.translate("Weather forecast"));
        forecastProviderProperty.setSummary(this.locationSettings.getForecastProviderLabel());
        forecastProviderProperty.setOnClickListener((View v) -> {
            Intent intent = new Intent(this, ForecastWeatherLocationSettingsActivity.class);
            this.startActivityForResult(intent, 2);
        });
    }
}
