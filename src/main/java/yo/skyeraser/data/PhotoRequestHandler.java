/*
 * The contract between the editor screens and the activity that owns the edited PhotoData. Screens
 * read the data, ask for it to be loaded with a rotation and an optional mask, and get it back
 * through PhotoDataReceiver. They can also ask for the landscape to be saved.
 */
package yo.skyeraser.data;

import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoLandscapeHelper;

/**
 * The holder of the edited photo (the editor activity), as the editor screens see it.
 */
public interface PhotoRequestHandler {

    PhotoData getPhotoData();

    /**
     * Loads the photo (and the mask when asked) in the background; the receiver is called on the
     * main thread. A receiver already waiting is not added twice.
     */
    void requestPhotoData(int rotation, boolean requiresMask, PhotoDataReceiver receiver);

    /**
     * Writes the landscape file; the callback runs on the main thread when done, also on failure.
     */
    void saveLandscape(PhotoLandscapeHelper.Callback2 callback);

    PhotoLandscapeHelper getLandscapeHelper();

    interface PhotoDataReceiver {
        void onPhotoDataLoaded(PhotoData data);
    }
}
