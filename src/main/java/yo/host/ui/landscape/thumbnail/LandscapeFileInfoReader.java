/*
 * Inspects a content URI through the ContentResolver to tell whether it points to a landscape
 * archive or an image, returning null when the name rules out both and the MIME type does not
 * bring either back. The name extension gives a first verdict, which a matching MIME type can
 * overturn. getInfo wraps the read so that a denied permission is logged and yields null instead
 * of throwing.
 */
package yo.host.ui.landscape.thumbnail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import rs.lib.AppLog;
import rs.lib.android.util.CursorUtils;
import rs.lib.util.FileUtils;

public class LandscapeFileInfoReader {

    public static class FileInfo {
        public String displayName;
        public String mimeType;
        public boolean isLandscape;
        public boolean isImage;
    }

    public static FileInfo getInfo(Context context, Uri uri) {
        try {
            return readInfo(context, uri);
        } catch (SecurityException e) {
            AppLog.recordCrashlyticsLog("getInfoSafe " + uri);
            AppLog.recordException(e);
            return null;
        }
    }

    private static FileInfo readInfo(Context context, Uri uri) {
        boolean filterResult = true;
        // A null cursor or one with no rows still returns a FileInfo with an empty name, a null
        // MIME type and both flags false.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        FileInfo fileInfo = new FileInfo();
        String displayName = "";
        String mimeType = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                displayName = CursorUtils.getString(cursor, OpenableColumns.DISPLAY_NAME);
                mimeType = CursorUtils.getString(cursor, MediaStore.MediaColumns.MIME_TYPE);
                if (!TextUtils.isEmpty(displayName)) {
                    // Lower-casing makes the extension check case-insensitive, so "View.YLA"
                    // counts as a landscape.
                    String name = displayName.toLowerCase();
                    if (name.endsWith(".yla")) {
                        fileInfo.isLandscape = true;
                    } else if (name.endsWith(".jpeg") || name.endsWith(".jpg") || name.endsWith(".png")) {
                        fileInfo.isImage = true;
                    } else {
                        filterResult = false;
                    }
                }
                // Either MIME match re-accepts a file whose extension was unknown, and both flags
                // can end up true together.
                if ("application/yowindow".equals(mimeType)) {
                    fileInfo.isLandscape = true;
                    filterResult = true;
                }
                if (FileUtils.isImageMime(mimeType)) {
                    fileInfo.isImage = true;
                    filterResult = true;
                }
            }
            cursor.close();
        }
        if (filterResult) {
            fileInfo.displayName = displayName;
            fileInfo.mimeType = mimeType;
            return fileInfo;
        } else {
            return null;
        }
    }
}
