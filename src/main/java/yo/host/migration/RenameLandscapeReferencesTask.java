/*
 * Renames the "/YoWindow/" path segment to "/YoWindowWeather/" in stored landscape ids: local ids
 * of saved locations, the wallpaper's selected landscape and the geo location's landscape. Only
 * changed entries are written. The collection and the location manager are then applied, and the
 * task finishes at once. On finish it sets the flag that MigrationTaskProvider checks, so the task
 * is not added again.
 */
package yo.host.migration;

import java.util.Map;

import rs.lib.AppLog;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.host.settings.GmtCorrectionStore;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.wallpaper.model.settings.WallpaperSettings;

public class RenameLandscapeReferencesTask  extends Task2 {
    /**
     * Replaces every occurrence: ".../YoWindow/a.yla" becomes ".../YoWindowWeather/a.yla". A path
     * that already holds "/YoWindowWeather/" does not contain "/YoWindow/", so renaming again
     * changes nothing.
     */
    private String renamePath(String path) {
        return path.replace("/YoWindow/", "/YoWindowWeather/");
    }

    @Override
    protected void doStart() {
        AppLog.log("UnlimitedLandscapeReferencesRenameTask.doStart()");
        LocationInfoCollection collection = LocationInfoCollection.geti();
        Map<String, LocationInfo> map = collection.getMap();
        for (Map.Entry<String, LocationInfo> entry : map.entrySet()) {
            LocationInfo location = entry.getValue();
            String path = location.getLandscapeId();
            // Only location ids that LandscapeInfo.isLocal accepts are renamed; the wallpaper and
            // geo ids below are renamed without this check.
            if (!LandscapeInfo.isLocal(path)) {
                continue;
            }
            String nextPath = renamePath(path);
            // Unchanged ids are skipped so only the locations that really changed are applied.
            if (ObjectUtils.equal(path, nextPath)) {
                continue;
            }
            AppLog.log("Migration, location, id=" + location.getId() + ", " + path + " replaced with " + nextPath);
            location.setLandscapeId(nextPath);
            location.apply();
        }
        String wallpaperPath = WallpaperSettings.getSelectedLandscapeId();
        if (wallpaperPath != null) {
            String nextPath = renamePath(wallpaperPath);
            if (!ObjectUtils.equal(wallpaperPath, nextPath)) {
                AppLog.log("Migration, wallpaper, " + wallpaperPath + " replaced with " + nextPath);
                WallpaperSettings.setSelectedLandscapeId(nextPath);
            }
        }
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        GeoLocationInfo info = manager.getGeoLocationInfo();
        if (info != null) {
            String path = info.getLandscape();
            if (path != null) {
                String nextPath = renamePath(path);
                if (!ObjectUtils.equal(path, nextPath)) {
                    AppLog.log("Migration, geoLocationInfo, " + path + " replaced with " + nextPath);
                    info.setLandscape(nextPath);
                    info.apply();
                }
            }
        }
        collection.apply();
        manager.apply();
        // The work is synchronous, so the task finishes inside doStart.
        finish();
    }

    @Override
    protected void doFinish(TaskEvent event) {
        // Recorded on finish, so the migration is marked done once doStart has run through.
        GmtCorrectionStore.setBoolean("unlimited_landscape_references_migrated", true);
    }
}
