/*
 * Moves the weather provider ids for "current" and for "forecast" one at a time. An id that is not
 * null is copied to the weather manager and then cleared on the geo location info, while a null id
 * leaves both sides unchanged. The task runs synchronously and finishes inside doStart.
 */
package yo.host.migration;

import rs.lib.task.Task2;

import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.weather.WeatherManager;

/**
 * Moves the weather provider ids stored on the geo location into the weather manager.
 */
public class WeatherProviderMigrationTask extends Task2 {
    @Override
    protected void doStart() {
        WeatherManager manager = WeatherManager.geti();
        Host host = Host.getInstance();
        LocationManager locationManager = host.getModel().getLocationManager();
        GeoLocationInfo geoInfo = locationManager.getGeoLocationInfo();

        String id = geoInfo.getProviderId("current");
        if (id != null) {
            manager.setProviderId("current", id);
            geoInfo.setProviderId("current", null);
        }

        id = geoInfo.getProviderId("forecast");
        if (id != null) {
            manager.setProviderId("forecast", id);
            geoInfo.setProviderId("forecast", null);
        }

        finish();
    }
}
