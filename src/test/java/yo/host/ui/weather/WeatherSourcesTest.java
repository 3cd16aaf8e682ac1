/*
 * Two tests of the per-location weather provider screens, both run after loadHost and
 * ensureSelectedLocationInfo. The current-weather test starts a server over a temporary folder. It
 * writes, for each provider from index 2 on, a copy of the sample current document with that
 * provider's id and a temperature of 9 plus the index. It then opens the screen for the selected
 * location and compares each row's shown temperature with the formatted value. The forecast test
 * clicks row 1, presses back, and checks the result code and the provider id stored on the city's
 * LocationInfo.
 */
package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.R;
import yo.host.Host;
import yo.host.ui.HostScreensTestSupport;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherUtil;
import yo.stub.server.StubServer;

/**
 * Weather sources: the forecast provider picked for a location is set on that location when the
 * screen is left, and the caller is told to save it; the current-weather providers' list shows the
 * weather that each provider serves.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherSourcesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void currentProvidersShowTheirServedTemperatures() throws Exception {
        File dir = tmp.newFolder("server");
        StubServer server = HostScreensTestSupport.startServer(dir);
        // The try/finally stops the server even when an assertion or the wait fails.
        try {
            HostScreensTestSupport.loadHost();
            HostScreensTestSupport.ensureSelectedLocationInfo();
            LocationManager manager = Host.getInstance().getModel().getLocationManager();
            // each provider serves its own temperature: foreca-nowcasting 11 °C, foreca 12, ...
            String sample = new String(Files.readAllBytes(new File(dir, "weather/current/gn_2640729.json").toPath()), "UTF-8");
            List<String> providers = ProviderListController.getProviderIds();
            // Starts at index 2, so the first two providers keep what the server already serves
            // and are not checked; for i = 2 the file gets temperature 9 + 2 = 11.
            for (int i = 2; i < providers.size(); i++) {
                Files.write(new File(dir, "weather/current/gn_2640729." + providers.get(i) + ".json").toPath(),
                        sample.replace("\"metar\"", "\"" + providers.get(i) + "\"").replace("\"4.5\"", "\"" + (9 + i) + "\"").getBytes("UTF-8"));
            }

            Intent intent = new Intent().putExtra("extra_location_id", manager.getSelectedId());
            CurrentWeatherLocationSettingsActivity activity = Robolectric.buildActivity(CurrentWeatherLocationSettingsActivity.class, intent).setup().get();
            ListView list = activity.findViewById(R.id.provider_list);
            String[] shown = new String[providers.size()];
            // getView is called with no convertView, so each poll builds fresh rows; the lambda
            // returns false at the first row whose temperature view is not VISIBLE.
            HostScreensTestSupport.waitFor(() -> {
                for (int i = 0; i < shown.length; i++) {
                    TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.temperature);
                    shown[i] = t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
                    if (shown[i] == null) return false;
                }
                return true;
            });
            for (int i = 2; i < providers.size(); i++) {
                // The provider id is the failure message, so a mismatch names its row; for index 2
                // the expected text is formatTemperature(11f, false, false).
                assertEquals(providers.get(i), WeatherUtil.formatTemperature(9f + i, false, false), shown[i]);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void forecastProviderPickedForTheLocation() throws Exception {
        HostScreensTestSupport.loadHost();
        HostScreensTestSupport.ensureSelectedLocationInfo();
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // The provider is stored on the LocationInfo of the city resolved from the selected
        // location, not on the location id itself.
        String cityId = manager.resolveCityId(manager.getSelectedId());

        Intent intent = new Intent().putExtra("extra_location_id", manager.getSelectedId());
        ActivityController<ForecastWeatherLocationSettingsActivity> controller = Robolectric.buildActivity(ForecastWeatherLocationSettingsActivity.class, intent).setup();
        ForecastWeatherLocationSettingsActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.provider_list);
        // row 0 is "Default"; row 1 is the first provider
        String providerId = ForecastProviderList.buildProviderIds(LocationInfoCollection.geti().get(cityId).isUsa()).get(1);
        shadowOf(list).performItemClick(1);
        // Pressing back is the step that applies the choice and sets the result.
        activity.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        LocationInfo info = LocationInfoCollection.geti().get(cityId);
        // The info is fetched again from the shared collection after leaving, so it shows what the
        // activity wrote.
        assertEquals(providerId, info.getProviderId("forecast"));
    }
}
