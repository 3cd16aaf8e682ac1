/*
 * Checks and keeps read access to URIs. A file URI is checked on the file system, and any other
 * scheme against the app's persisted grants from the content resolver.
 */
package rs.lib.android.file;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

import java.io.File;
import java.util.List;

/**
 * Read access to content and file URIs: persisted storage-framework grants and file reads.
 */
public final class UriPermissionUtils {
    private UriPermissionUtils() {
    }

    /**
     * For a file: URI, whether the file can be read; for a content URI, whether a persisted read
     * grant is held.
     */
    public static boolean hasPermission(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            String path = uri.getPath();
            return path != null && new File(path).canRead();
        }
        List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission p : list) {
            // Needs an exact URI match with read access; a grant for a parent tree does not count
            // here.
            if (p.getUri().equals(uri) && p.isReadPermission()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps read and write access to the picked URI across restarts.
     */
    public static void takePermission(Context context, Uri uri) {
        // Both flags are requested, which the system allows only when the picking intent granted
        // both; the grant then survives restarts.
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        context.getContentResolver().takePersistableUriPermission(uri, flags);
    }
}
