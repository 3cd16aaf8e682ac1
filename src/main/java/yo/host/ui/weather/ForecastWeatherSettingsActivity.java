/*
 * Screen for choosing the app-wide weather forecast provider. onInitialize loads settings, then
 * gives ForecastProviderList the location, the resolved default id and the stored id before
 * building the list. On back, if the user picked a provider and the settings controller reports a
 * current forecast provider, a Yes/No dialog asks whether to use the pick for the location. Both
 * answers save the choice and finish; Yes also calls clearProvider first. Without a user pick,
 * back just closes the screen.
 */
package yo.host.ui.weather;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import rs.lib.locale.LocaleManager;
import app.R;
import yo.host.Host;
import yo.lib.android.BaseActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherManager;

public class ForecastWeatherSettingsActivity extends BaseActivity {

    private ForecastProviderList providerList;
    private WeatherSettingsController providerSettings;

    public ForecastWeatherSettingsActivity() {
        super(Host.getInstance().uiRunner);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.forecast_weather_settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(LocaleManager.translate("Weather forecast"));

        providerSettings = new WeatherSettingsController();
        // reloadSelected runs before getLocationInfo reads the location that the list depends on.
        providerSettings.reloadSelected();

        LocationInfo location = providerSettings.getLocationInfo();

        providerList = new ForecastProviderList(this);
        // These setters must run before setupList, which reads the location and the selected id.
        providerList.setLocation(location);
        providerList.setInitialProviderId(WeatherManager.geti().resolveDefaultProviderId("forecast"));
        providerList.setSelectedProviderId(WeatherManager.geti().getProviderId("forecast"));
        providerList.setupList();
    }

    @Override
    protected void onBeforeDestroy() {
        // Detaches the list's selection listeners when the screen goes away.
        providerList.notifySelectionChanged();
    }

    @Override
	public void onBackPressed() {
        if (providerList.isSelectionMade()) {
            // Returning early skips super.onBackPressed; the dialog buttons call finish
            // themselves.
            if (providerSettings.getCurrentProviderId("forecast") != null) {
                initFragment();
                return;
            }

            // With no current forecast provider from the controller, the choice is saved unpinned
            // and the screen closes at once.
            saveProviderChoice(false);
        }
        super.onBackPressed();
    }

    private void initFragment() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // finishTask supplies the provider's display name and the second argument is the
        // location's name.
        builder.setMessage(LocaleManager.format("Do you want to use \"{0}\" for \"{1}\"?", finishTask(), providerSettings.getLocationInfo().getName()));
        builder.setPositiveButton(LocaleManager.translate("Yes"), (dialogInterface, i) -> {
            saveProviderChoice(true);
            finish();
        });
        builder.setNegativeButton(LocaleManager.translate("No"), (dialogInterface, i) -> {
            saveProviderChoice(false);
            finish();
        });
        builder.create().show();
    }

    private String finishTask() {
        String selectedId = showUnsupportedDialog();
        // Example: the Default row gives null here, so the name shown is the one for
        // resolveProviderId("forecast").
        return WeatherManager.getProviderName(selectedId == null ? WeatherManager.geti().resolveProviderId("forecast") : selectedId);
    }

    private void saveProviderChoice(boolean pin) {
        String id = showUnsupportedDialog();
        if (pin) {
            // With pin set, clearProvider runs for "forecast" before the global choice is stored.
            providerSettings.clearProvider("forecast");
        }
        providerSettings.onGlobalProviderSelected(id, "forecast");
    }

    private String showUnsupportedDialog() {
        String result = providerList.getSelectedProviderId();
        // The Default row's id is "", which is turned into null before it reaches the settings
        // controller.
        return "".equals(result) ? null : result;
    }
}
