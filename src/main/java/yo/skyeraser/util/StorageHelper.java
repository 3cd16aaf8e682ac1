/*
 * scanFile hands one path to MediaScannerConnection with no MIME type and no callback, and
 * isMediaScanEnabled reports whether external storage is mounted.
 */
package yo.skyeraser.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;

/**
 * Announces photos written to shared storage to the media scanner, so galleries list them.
 */
public class StorageHelper {

    /**
     * Scanning makes sense only while shared storage is mounted and writable.
     */
    public static boolean isMediaScanEnabled(Context context) {
        // A read-only mount has its own state value, so it gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void scanFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) return;
        // The application context is passed rather than the caller's context.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }
}
