/*
 * Rewrites landscape ids stored in three places: each saved location, the wallpaper's selected
 * landscape, and the geo location info. The caller passes a predicate that picks which ids to
 * change and a mapping that gives the new id. Each matching location and the geo info are applied
 * one by one, and the collection and the location manager are applied at the end.
 */
package yo.host.migration;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

import rs.lib.AppLog;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.host.startup.AppConfig;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.wallpaper.model.settings.WallpaperSettings;

public final class LandscapeIdReplacer {
    /**
     * Must run on the main thread; a null condition or replace fails the parameter checks at once.
     * Null ids are skipped, and replace is called only for ids the condition accepts. For example,
     * with a condition of map::containsKey, only ids that are keys of that map are passed to
     * replace.
     */
    public final void replaceLandscapeIds(Function1<? super String, Boolean> condition, Function1<? super String, String> replace) {
        String wallpaperReplacement;
        Host host;
        AppConfig appConfig;
        LocationManager locationManager;
        GeoLocationInfo geoLocationInfo;
        Intrinsics.checkParameterIsNotNull(condition, "condition");
        Intrinsics.checkParameterIsNotNull(replace, "replace");
        ObjectUtils.assertMainThread();
        LocationInfoCollection locationCollection = LocationInfoCollection.geti();
        Intrinsics.checkExpressionValueIsNotNull(locationCollection, "locationCollection");
        for (Map.Entry<String, LocationInfo> entry : locationCollection.getMap().entrySet()) {
            LocationInfo locationInfo = entry.getValue();
            Intrinsics.checkExpressionValueIsNotNull(locationInfo, "locationInfo");
            String landscapeId = locationInfo.getLandscapeId();
            // The null check keeps null ids away from the caller's functions.
            if (landscapeId != null && condition.invoke(landscapeId)) {
                String replaced = replace.invoke(landscapeId);
                AppLog.logFormatted("LandscapeIdReplacer", "replace: location landscapeId %s with %s", landscapeId, replaced);
                locationInfo.setLandscapeId(replaced);
                locationInfo.apply();
            }
        }
        // The wallpaper id is written through its setter, with no separate apply step.
        String wallpaperLandscapeId = WallpaperSettings.getSelectedLandscapeId();
        if (wallpaperLandscapeId != null) {
            if (condition.invoke(wallpaperLandscapeId)) {
                wallpaperReplacement = replace.invoke(wallpaperLandscapeId);
                AppLog.logFormatted("LandscapeIdReplacer", "replace: wallpaper landscapeId %s with %s", wallpaperLandscapeId, wallpaperReplacement);
                WallpaperSettings.setSelectedLandscapeId(wallpaperReplacement);
            }
        }
        host = Host.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(host, "Host.getInstance()");
        appConfig = host.getModel();
        Intrinsics.checkExpressionValueIsNotNull(appConfig, "Host.getInstance().model");
        locationManager = appConfig.getLocationManager();
        Intrinsics.checkExpressionValueIsNotNull(locationManager, "locationManager");
        geoLocationInfo = locationManager.getGeoLocationInfo();
        // A missing geo location info is skipped rather than treated as an error.
        if (geoLocationInfo != null) {
            String landscape = geoLocationInfo.getLandscape();
            if (landscape != null && condition.invoke(landscape)) {
                String replaced = replace.invoke(landscape);
                AppLog.logFormatted("LandscapeIdReplacer", "replace: geolocation landscapeId %s with %s", landscape, replaced);
                geoLocationInfo.setLandscape(replaced);
                geoLocationInfo.apply();
            }
        }
        // Applied even when nothing matched, so one call always ends with both stores saved.
        locationCollection.apply();
        locationManager.apply();
    }
}
