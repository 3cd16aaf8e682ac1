/*
 * Builds the organizer's options from an argument Bundle. It reads the extras with their defaults,
 * then resolves the location in use, throwing IllegalStateException when none is found. Outside
 * selection mode it records whether geo location drives the home location. When geo location is
 * active, it checks whether the current geo city differs from the last one remembered in UI
 * settings. isDifferent later compares two such objects by location id and geo flag.
 */
package yo.host.ui.landscape;

import android.os.Bundle;

import rs.lib.AppLog;
import rs.lib.core.BuildFlags;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.host.settings.UiSettings;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LandscapeOrganizerParams {
    public boolean scrollToMiddle;
    public String scrollToLandscape;
    public boolean showNew;
    public String locationId;
    public String resolvedLocationId;
    public boolean showDefaultLandscape;
    public boolean openEnabled;
    public boolean openCameraEnabled;

    private String selectedLandscapeId;

    public boolean geoLocationActive;

    /**
     * Location in use
     */
    public LocationInfo location;

    public boolean selectionMode;

    public boolean isNewGeoLocation;
    public boolean galleryDiscovery;

    public static LandscapeOrganizerParams fromArgs(Bundle args) {
        LandscapeOrganizerParams params = new LandscapeOrganizerParams();
        params.scrollToLandscape = args.getString("extra_scroll_to_landscape", null);
        params.scrollToMiddle = args.getBoolean("extra_scroll_to_middle", false);
        params.showNew = args.getBoolean("extra_show_new", false);
        params.locationId = args.getString("locationId");
        params.resolvedLocationId = args.getString("resolvedLocationId");
        params.showDefaultLandscape = args.getBoolean("extra_show_default_landscape", false);
        params.selectedLandscapeId = args.getString("selectedLandscapeId");
        // openEnabled and openCameraEnabled default to true when absent; the other flags default
        // to false.
        params.openEnabled = args.getBoolean("openEnabled", true);
        params.openCameraEnabled = args.getBoolean("extra_open_camera_enabled", true);
        params.galleryDiscovery = args.getBoolean("extra_gallery_and_camera_buttons_discovery", false);

        // Must run after resolvedLocationId is read above, since resolveLocation branches on it.
        params.resolveLocation();

        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();

        params.selectionMode = args.getBoolean("extra_landscape_selection_mode", false);
        // In selection mode geoLocationActive stays false, so the geo check below is skipped and
        // isNewGeoLocation stays false.
        if (!params.selectionMode) {
            params.geoLocationActive = Location.ID_HOME.equals(locationManager.getSelectedId()) && locationManager.isGeoLocationEnabled();
        }

        if (params.geoLocationActive) {
            String geoLocationId = locationManager.getGeoLocationInfo().getLocationId();
            String myGeoLocationId = geoLocationId != null ? locationManager.resolveCityId(geoLocationId) : null;
            String lastCityId = UiSettings.getLastGeoLocationId();
            // True only when a last id is stored and differs. For example, stored "A" with current
            // "B" gives true, and no stored id gives false. A null geoLocationId makes the current
            // id null, which also counts as different from a stored id.
            params.isNewGeoLocation = lastCityId != null && !ObjectUtils.equal(lastCityId, myGeoLocationId);
            AppLog.log("LandscapeOrganizerParams.init(), lastCityId=" + lastCityId + ", geoLocationId=" + geoLocationId + ",myIsNewGeoLocation=" + params.isNewGeoLocation);
        }
        if (BuildFlags.debugMode) AppLog.logFormatted("LandscapeOrganizerParams","fromArgs: selectedId=%s, showNew=%b, discovery=%b", params.selectedLandscapeId, params.showNew, params.galleryDiscovery);
        return params;
    }


    /**
     * Needs location set on both objects, which fromArgs ensures or throws. It returns true when
     * the location ids differ or exactly one side has geo location active.
     */
    public boolean isDifferent(LandscapeOrganizerParams params) {
        return !location.getId().equals(params.location.getId()) || geoLocationActive != params.geoLocationActive;
    }

    private void resolveLocation() {
        LocationInfo info;
        // The ids are recorded in Crashlytics before the lookup, so a crash from the throw below
        // carries them.
        com.crashlytics.android.Crashlytics.setString("this.resolvedLocationId", this.resolvedLocationId);
        if (this.resolvedLocationId == null) {
            // Without an explicit resolved id, the currently selected location is resolved through
            // the location manager.
            LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
            String selectedLocationId = locationManager.getSelectedId();
            String resolvedId = locationManager.resolveId(selectedLocationId);
            com.crashlytics.android.Crashlytics.setString("selectedLocationId", selectedLocationId);
            com.crashlytics.android.Crashlytics.setString("resolvedLocationId", resolvedId);
            info = LocationInfoCollection.geti().get(resolvedId);
        }
        else {
            info = LocationInfoCollection.geti().get(this.resolvedLocationId);
        }
        if (info == null){
            throw new IllegalStateException("LocationInfo is null");
        }

        // When the server info names a city, the city's LocationInfo is used in place of the
        // resolved one. If that lookup returns null, the resolved one is kept.
        String cityId = info.getServerInfo().getCityId();
        LocationInfo cityInfo = cityId != null ? LocationInfoCollection.geti().get(cityId) : null;
        this.location = cityInfo != null ? cityInfo : info;
    }

    /**
     * The selected id is private and set only from the "selectedLandscapeId" extra in fromArgs.
     */
    public String getSelectedLandscapeId() {
        return selectedLandscapeId;
    }
}
