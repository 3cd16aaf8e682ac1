package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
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

/**
 * Weather sources: the forecast provider picked for a location is set on that location when the
 * screen is left, and the caller is told to save it.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherSourcesTest {

    @Test
    public void forecastProviderPickedForTheLocation() throws Exception {
        HostScreensTestSupport.loadHost();
        HostScreensTestSupport.ensureSelectedLocationInfo();
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        String cityId = manager.resolveCityId(manager.getSelectedId());

        Intent intent = new Intent().putExtra("extra_location_id", manager.getSelectedId());
        ActivityController<ForecastWeatherLocationSettingsActivity> controller = Robolectric.buildActivity(ForecastWeatherLocationSettingsActivity.class, intent).setup();
        ForecastWeatherLocationSettingsActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.provider_list);
        // row 0 is "Default"; row 1 is the first provider
        String providerId = ForecastProviderList.buildProviderIds(LocationInfoCollection.geti().get(cityId).isUsa()).get(1);
        shadowOf(list).performItemClick(1);
        activity.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        LocationInfo info = LocationInfoCollection.geti().get(cityId);
        assertEquals(providerId, info.getProviderId("forecast"));
    }
}
