/*
 * Manages a user-picked document tree as landscape storage. initializeWithUri takes a persisted
 * permission, stores the tree's URI under the "storageYoWindowFolder" key and checks that the
 * folder layout can be built, clearing the key if not. getDir rebuilds that layout on each call: a
 * YoWindow folder under the root, with my and imported folders inside it. Missing folders are
 * created on the way. hasAccess reports whether a stored URI exists and still has permission.
 */
package yo.host.ui.landscape;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.android.util.DocumentFileUtils;
import rs.lib.android.file.UriPermissionUtils;
import rs.lib.util.ObjectUtils;

import yo.host.settings.GmtCorrectionStore;

public class LandscapeStorage {
    private Context context;
    private boolean initialized;

    public LandscapeStorage() {
        context = Engine.getInstance().getContext();
    }

    @SuppressLint("NewApi")
    public void initializeWithUri(Uri uri) {
        ObjectUtils.assertMainThread();
        UriPermissionUtils.takePermission(context, uri);

        // What is stored is the tree's document URI, which initDirs and hasAccess read back.
        GmtCorrectionStore.putString("storageYoWindowFolder", androidx.documentfile.provider.DocumentFile.fromTreeUri(context, uri).getUri().toString());

        StorageDirs dirs = initDirs();
        if (dirs == null) {
            AppLog.logSevereTagged("LandscapeStorage", "initializeWithUri: can not access storage dir");
            // Resetting the key makes hasAccess false and getDir null afterwards.
            GmtCorrectionStore.putString("storageYoWindowFolder", null);
        }
    }

    public androidx.documentfile.provider.DocumentFile getDir(String typeId) {
        // initDirs runs on every call, creating any missing folders. With no usable storage it
        // returns null before typeId is examined, so an unknown id throws only when storage is
        // set.
        StorageDirs dirs = initDirs();
        androidx.documentfile.provider.DocumentFile dir = null;
        if (initDirs() ==null) return dir;

        switch (typeId) {
            case "YoWindow":
                dir = dirs.yoWindowDir;
                break;
            case "my":
                dir = dirs.myDir;
                break;
            case "imported":
                dir = dirs.importedDir;
                break;
            default:
                throw new IllegalArgumentException("Unknown dir " + typeId);
        }
        return dir;
    }

    private StorageDirs initDirs() {
        StorageDirs out = new StorageDirs();

        Uri uri = GmtCorrectionStore.getUri("storageYoWindowFolder");
        if (uri == null) return null;

        // The flag only limits the path log to the first call; folders are still checked each
        // time.
        if (!initialized) {
            AppLog.logFormatted("LandscapeStorage","initDirs: %s", uri.toString());
        }

        androidx.documentfile.provider.DocumentFile docFile = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, uri);
        if (docFile == null) {
            AppLog.logSevere("Problem opening root dir document file");
            return null;
        }

        out.yoWindowDir = DocumentFileUtils.getOrCreateDir(docFile, "YoWindow");
        if (out.yoWindowDir == null) {
            AppLog.logSevere("YoWindow dir was NOT created");
            return null;
        }

        // Only a missing YoWindow folder aborts. If my or imported cannot be created, that field
        // stays null, and getDir can return null for it.
        out.myDir = DocumentFileUtils.getOrCreateDir(out.yoWindowDir, "my");

        out.importedDir = DocumentFileUtils.getOrCreateDir(out.yoWindowDir, "imported");

        initialized = true;

        return out;
    }

    /**
     * Checks only the stored URI and its permission; it does not open or create any folders.
     */
    public boolean hasAccess() {
        Uri uri = GmtCorrectionStore.getUri("storageYoWindowFolder");
        return uri != null && UriPermissionUtils.hasPermission(context, uri);
    }

    private static class StorageDirs {
        public androidx.documentfile.provider.DocumentFile yoWindowDir;
        public androidx.documentfile.provider.DocumentFile myDir;
        public androidx.documentfile.provider.DocumentFile importedDir;
    }
}
