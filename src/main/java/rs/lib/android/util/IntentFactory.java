/*
 * Builds the intents that open the system document picker for any file or for images only, and the
 * folder picker that asks for lasting read and write access.
 */
package rs.lib.android.util;

import android.content.Intent;

/**
 * Intents that open the system pickers.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * Picks a landscape file (any type: landscape files have their own extension).
     */
    public static Intent getPickerIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // CATEGORY_OPENABLE limits the choice to documents that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return intent;
    }

    public static Intent getPhotoPickerIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Asks the user for a folder to give the app lasting access to.
     */
    public static Intent createStorageAccessIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag, together with read and write, asks for a grant that can be kept
        // beyond the current process.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return intent;
    }
}
