/*
 * Owns the wallpaper's own Location, named "wallpaper", and a MomentModel bound to it with live
 * astronomical tracking; dispose releases the moment model before its location and nulls both, so
 * the getters return null afterwards.
 */
package yo.wallpaper.model;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;

public class WallpaperModel {

    private Location location;
	private MomentModel momentModel;

    public WallpaperModel() {
        Host host = Host.getInstance();
        LocationManager locationManager = host.getModel().getLocationManager();
        location = new Location(locationManager, "wallpaper");
        momentModel = new MomentModel(location, "Wallpaper moment model");
        momentModel.astro.setLiveTracking(true);
    }

	public void dispose() {
		momentModel.dispose();
		momentModel = null;
        location.dispose();
        location = null;
	}

	public Location getLocation() {
		return location;
	}

	public MomentModel getMomentModel() {
		return momentModel;
	}
}
