/*
 * Owns a Location for the given id, taken from the host's location manager, and a MomentModel
 * built over it with astro live tracking on, and hands both out through getters. setEnabled
 * switches the model and the weather's current and forecast auto update together. dispose releases
 * the model before its location and nulls both, so the holder cannot be used afterwards.
 */
package yo.app.moment;

import rs.lib.AppLog;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.LocationWeather;

public class MomentHolder {
    private Location location;
    private MomentModel moment;

    public MomentHolder(String locationId) {
        this.location = new Location(Host.getInstance().getModel().getLocationManager(), locationId);
        this.moment = new MomentModel(this.location, "main moment model");
        this.moment.astro.setLiveTracking(true);
    }

    public void dispose() {
        this.moment.dispose();
        this.moment = null;
        this.location.dispose();
        this.location = null;
    }

    public Location getLocation() {
        return this.location;
    }

    public MomentModel getMoment() {
        return this.moment;
    }

    /** Runs or stops the moment model and the weather's auto update together. */
    public void setEnabled(boolean enabled) {
        this.moment.setEnabled(enabled);
        setWeatherAutoUpdate(enabled);
    }

    public void setWeatherAutoUpdate(boolean autoUpdate) {
        // Session logging overrides the caller and keeps both weather feeds from auto updating.
        if (AppLog.sessionLogging) {
            autoUpdate = false;
        }
        LocationWeather weather = this.location.weather;
        weather.current.setAutoUpdate(autoUpdate);
        weather.forecast.setAutoUpdate(autoUpdate);
    }
}
