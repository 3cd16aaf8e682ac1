/*
 * Throttles file purging with a next-purge time kept in GmtCorrectionStore. When purge() finds
 * that time unset or passed, it stores the next due time and hands a composite task to
 * FilePurgeManager. The composite holds the app-data purge when the "purge_appdata" preference is
 * enabled, and a job that deletes photo landscape directories. A directory is spared if any
 * collected location, the fixed default id, the wallpaper's selected landscape or the geo
 * location's landscape uses it. Directories are chosen on the calling thread while the task is
 * built. Deletion only happens when the returned ThreadTask runs.
 */
package yo.host;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.core.BuildFlags;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.file.FilePurgeManager;
import rs.lib.task2.ThreadTask;
import rs.lib.time.TimeUtils;

import yo.host.settings.GmtCorrectionStore;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.appdata.PurgeAppdataFilesTask;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.LandscapeServer;
import yo.skyeraser.utils.StreamUtils;
import yo.wallpaper.model.settings.WallpaperSettings;

public class PurgeScheduler {

    /**
     * 86400000 ms = 24 hours between purges in normal builds.
     */
    private static long purgeIntervalMs = 86400000;// 1 day
    public void purge() {
        AppLog.log("onPurgeTime()");
        long scheduledTime = GmtCorrectionStore.getPurgeTime();
        long now = TimeUtils.getNow();
        // A zero stored time means no purge was ever scheduled, so the first call always purges.
        boolean purgeFutureScheduled = TimeUtils.isZero(scheduledTime) || now > scheduledTime;
        if (purgeFutureScheduled) {
            // The next time is stored before the task is built, so calls within the interval skip
            // purging even if building the task throws. With logging enabled the interval shrinks
            // to 60000 ms, so now = T schedules T + 60000 instead of T + 86400000.
            GmtCorrectionStore.setPurgeTime(now + (BuildFlags.loggingEnabled ? 60000 : purgeIntervalMs));
            Task2 task = createPurgeTask();
            FilePurgeManager.getInstance().schedulePurge(task);
        }
    }

    private Task2 createPurgeTask() {
        CompositeTask tasks = new CompositeTask();

        // app data
        if (Host.getInstance().getPreferences().isEnabled("purge_appdata")) {
            tasks.add(new PurgeAppdataFilesTask());
        }

        // photo landscapes
        Task2 task = createPhotoLandscapePurgeTask(LocationInfoCollection.geti().cloneCollectedIds());
        // Null means there is no landscape directory or it could not be listed, so only the
        // app-data task, if any, runs.
        if (task != null) {
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * Builds a set of short landscape ids still in use, then queues every other subdirectory of
     * the landscape folder for deletion. Returns null when that folder is absent or cannot be
     * listed.
     */
    private Task2 createPhotoLandscapePurgeTask(Set<String> collectedLocationIds)
    {
        File source = LandscapeServer.resolveFile("landscape");
        if (!source.exists()) {
            return null;
        }
        Set<String> usedIds = new HashSet<>();
        LocationInfoCollection lic = LocationInfoCollection.geti();
        for(String id: collectedLocationIds) {
            LocationInfo info = lic.get(id);
            ServerLocationInfo sinfo = info.getServerInfo();

            // A district whose city is missing from the collection is reported and skipped, so its
            // landscape is not counted as used.
            if (sinfo.isDistrict()) {
                String cityId =LocationUtil.normalizeId(sinfo.getCityId());
                if (LocationInfoCollection.geti().get(cityId) == null) {
                    Crashlytics.setString("locationId", id);
                    Crashlytics.setString("cityId", cityId);
                    Crashlytics.logException(new IllegalStateException("cityInfo missing"));
                    continue;
                }
            }

            String landscapeId = info.resolveLandscapeId();
            // Only remote ids have on-disk directories, and parseShortId yields the directory name
            // compared in the filter below.
            if (LandscapeInfo.isRemote(landscapeId)) {
                landscapeId = PhotoLandscape.parseShortId(landscapeId);
                usedIds.add(landscapeId);
            }
        }

        String currentLandscapeId = "com.yowindow.village";
        if (LandscapeInfo.isRemote(currentLandscapeId)) {
            currentLandscapeId = PhotoLandscape.parseShortId(currentLandscapeId);
            usedIds.add(currentLandscapeId);
        }

        {
            currentLandscapeId = WallpaperSettings.getSelectedLandscapeId();
            if (LandscapeInfo.isRemote(currentLandscapeId)) {
                currentLandscapeId = PhotoLandscape.parseShortId(currentLandscapeId);
                usedIds.add(currentLandscapeId);
            }
        }

        GeoLocationInfo geo = Host.getInstance().getModel().getLocationManager().getGeoLocationInfo();
        if (geo != null) {
            String landscapeId = geo.getLandscape();
            if (LandscapeInfo.isRemote(landscapeId)) {
                landscapeId = PhotoLandscape.parseShortId(landscapeId);
                usedIds.add(landscapeId);
            }
        }

        // A subdirectory is selected whenever its name is not in usedIds. Both branches return
        // true, so the collection lookup only decides whether a report is sent.
        File[] removeQueue = source.listFiles((dir, name) -> {
            if (new File(dir, name).isDirectory() && !usedIds.contains(name)) {

                String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(name);
                if (LandscapeInfoCollection.geti().get(landscapeId) != null) {
                    return true;
                } else {
                    Crashlytics.logException(new RuntimeException("info missing for a photo landscape on disk while purging"));
                    Crashlytics.setString("landscapeId", landscapeId);
                    return true;
                }
            }
            return false;
        });

        // File.listFiles returns null on an I/O error or when the path is not a directory.
        if (removeQueue == null) {
            return null;
        }

        if (removeQueue.length > 0) {
            AppLog.log("createPurgeUnusedServerPhotoLandscapesTask: total to remove " + removeQueue.length);
        }
        // The selected directories are captured now and deleted recursively, one by one, when the
        // task's doRun executes.
        return new ThreadTask() {
            @Override
            protected void doRun() {
                for(File dir: removeQueue) {
                    AppLog.log("createPurgeUnusedServerPhotoLandscapesTask: removing " + dir.getAbsolutePath());
                    StreamUtils.deleteRecursively(dir);
                }
            }
        };

    }
}
