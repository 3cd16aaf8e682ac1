package yo.host.ui.landscape;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import rs.lib.AppLog;
import rs.lib.util.FileUtils;

import yo.host.Host;
import yo.host.startup.AppConfig;
import yo.skyeraser.core.PhotoLandscapeHelper;

public class LandscapeMigrationHelper {
    private Map<String, String> migratedFiles = new HashMap<>();
    private String targetFolder;
    private String sourceFolder;

    public LandscapeMigrationHelper() {
        // These defaults apply to the non-free edition. The free edition swaps the pair, so each
        // edition pulls files out of the other edition's folder.
        targetFolder = "YoWindowWeather";
        sourceFolder = "YoWindow";

        Host.getInstance().getModel();
        if (AppConfig.isFreeEdition()) {
            targetFolder = "YoWindow";
            sourceFolder = "YoWindowWeather";
        }
    }

    /**
     * @return true if all files copied successfully and false otherwise
     */
    public boolean migrate(Context context) {
        AppLog.logTagged("LandscapeMigrationHelper", "migrate");
        // Cleared first so that an early return (missing source, failed listing or no matching
        // files) leaves an empty map rather than the results of an earlier run.
        migratedFiles.clear();
        File srcDir = new File(getLandscapeDir(sourceFolder));
        if (!srcDir.exists()) {
            AppLog.logTagged("LandscapeMigrationHelper", "migrate: source dir does NOT exists");
            // the source is missing, nothing to migrate
            return true;
        }
        // The filter checks only the name suffix. listFiles returns null when the path is not a
        // directory or an I/O error occurs, which the next check reports as failure.
        File[] paths = srcDir.listFiles((dir, filename) -> filename.endsWith("yla"));
        if (paths == null) {
            AppLog.logTagged("LandscapeMigrationHelper", "migrate: problem listing files");
            return false;
        }
        AppLog.logFormatted("LandscapeMigrationHelper", "migrate: source files count %d", paths.length);
        if (paths.length == 0) {
            // no files to migrate
            return true;
        }
        // success becomes false on any failed copy, but the loop keeps going, so the remaining
        // files are still tried.
        boolean success = true;
        AppLog.logFormatted("LandscapeMigrationHelper", "migrate: from %s to %s", sourceFolder, targetFolder);
        File targetDir = new File(getLandscapeDir(targetFolder));
        targetDir.mkdirs();
        PhotoLandscapeHelper photoHelper = new PhotoLandscapeHelper(context);
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < paths.length; i++) {
            File src = paths[i];
            // Removes ".yla" wherever it appears in the name, e.g. "beach.yla" becomes "beach".
            // The helper uses this base name to produce a distinct destination file.
            String name = src.getName().replace(".yla", "");
            File dest = photoHelper.getUniqueFileInCache(name, 1);
            boolean copied = true;
            try {
                FileUtils.copy(src, dest);
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logTagged("LandscapeMigrationHelper", "migrate: error " + e);
                success = false;
                copied = false;
            }
            AppLog.logFormatted("LandscapeMigrationHelper", "migrate: %s - copied=%b", src.getName(), copied);
            if (copied) {
                // The source is removed only after a successful copy. The map entry is added
                // whatever delete returns.
                src.delete();
                result.put("file://" + src.getAbsolutePath(), "file://" + dest.getAbsolutePath());
            }
        }

        migratedFiles = result;
        return success;
    }

    private String getLandscapeDir(String folder) {
        // For a folder "X" this yields "<external storage root>/X/landscape".
        return Environment.getExternalStorageDirectory() + File.separator + folder + File.separator + "landscape";
    }

    /**
     * True only when the source folder exists and the same "yla" filter matches at least one name;
     * a null listing counts as no files.
     */
    public boolean hasLegacyFiles() {
        File srcDir = new File(getLandscapeDir(sourceFolder));
        if (srcDir.exists()) {
            String[] files = srcDir.list((dir, filename) -> filename.endsWith("yla"));
            return files != null && files.length > 0;
        }
        return false;
    }

    public Map<String, String> getMigratedFiles() {
        return migratedFiles;
    }

}
