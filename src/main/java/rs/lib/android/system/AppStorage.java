/*
 * Gives the document-picker intent, and the root URI of primary shared storage in the external
 * storage documents provider.
 */
package rs.lib.android.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import rs.lib.android.util.IntentFactory;

/**
 * Where the app keeps the user's landscapes in shared storage, as the storage framework names it.
 */
public final class AppStorage {
    private AppStorage() {
    }

    /**
     * The intent of the system's document picker, as the organizer opens it: the picker declares
     * OPEN_DOCUMENT with the openable category and a MIME type, so a bare action resolves to none.
     */
    public static Intent getPickerAction() {
        // The intent comes from IntentFactory; nothing is added to it here.
        return IntentFactory.getPickerIntent();
    }

    /**
     * The tree URI of the app's folder on the primary shared storage, e.g.
     * content://com.android.externalstorage.documents/root/primary.
     */
    public static Uri getStorageUri(Context context) {
        // Builds a root URI from the provider's authority and the root id primary, without
        // querying the provider.
        return DocumentsContract.buildRootUri("com.android.externalstorage.documents", "primary");
    }
}
