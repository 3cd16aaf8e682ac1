package rs.lib.android.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Where the app keeps the user's landscapes in shared storage, as the storage framework names it.
 */
public final class AppStorage {
    private AppStorage() {
    }

    /**
     * The action of the intent that picks a landscape file.
     */
    public static String getPickerAction() {
        return Intent.ACTION_OPEN_DOCUMENT;
    }

    /**
     * The tree URI of the app's folder on the primary shared storage, e.g.
     * content://com.android.externalstorage.documents/root/primary.
     */
    public static Uri getStorageUri(Context context) {
        return DocumentsContract.buildRootUri("com.android.externalstorage.documents", "primary");
    }
}
