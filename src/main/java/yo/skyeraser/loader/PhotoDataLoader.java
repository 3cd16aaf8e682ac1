/*
 * Runs on a loader thread and fills in the PhotoData it is given. It restores a kept mask, decodes
 * the photo through PhotoLandscapeHelper unless one is already decoded, applies the requested
 * rotation and sets the display fields. The setters must be called before the load starts. The
 * result is the same instance the caller holds, changed in place.
 */
package yo.skyeraser.loader;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;

import yo.skyeraser.core.BitmapBackupManager;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoLandscapeHelper;
import yo.skyeraser.util.AppLog;

/**
 * Decodes the photo of the edited landscape, and its mask, off the main thread. The result is the
 * same PhotoData filled in, or null when the photo cannot be read.
 */
public class PhotoDataLoader extends AsyncTaskLoader<PhotoData> {
    private static final String TAG = "PhotoDataLoader";

    private PhotoData photoData;
    private int rotation;
    private boolean requiresMask;

    public PhotoDataLoader(Context context) {
        super(context);
    }

    public void setPhotoData(PhotoData photoData) {
        this.photoData = photoData;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setRequiresMask(boolean requiresMask) {
        this.requiresMask = requiresMask;
    }

    @Override
    protected void onStartLoading() {
        // The loader keeps no result, so every start runs a new load.
        forceLoad();
    }

    @Override
    public PhotoData loadInBackground() {
        if (photoData == null) return null;
        AppLog.d(TAG, "loadInBackground: %s, rotation=%d, requiresMask=%b", photoData, rotation, requiresMask);
        // A mask kept aside when the activity was destroyed for recreation comes back first, so
        // the photo is decoded at its size.
        if (requiresMask && photoData.mask == null && photoData.needsBackup) {
            Bitmap restored = BitmapBackupManager.getInstance(getContext()).restore("mask");
            if (restored != null) {
                photoData.mask = restored;
            }
            // Cleared even when nothing was restored, so a later load does not try the backup
            // again.
            photoData.needsBackup = false;
        }
        if (photoData.photo != null && !photoData.photo.isRecycled()) {
            // An already decoded photo is returned as it is, without rotating it, so the rotation
            // is applied only on a fresh decode.
            return photoData;
        }
        PhotoLandscapeHelper helper = new PhotoLandscapeHelper(getContext());
        try {
            helper.loadPhotoOrLandscape(photoData);
        } catch (IOException | RuntimeException e) {
            AppLog.error(TAG, "loadInBackground: %s", e);
            return null;
        }
        // Only the photo field shows whether decoding worked.
        if (photoData.photo == null) return null;
        if (rotation != 0) {
            Bitmap rotated = helper.rotateBitmap(photoData.photo, rotation);
            // The helper may return the same bitmap, so the old one is recycled only when a new
            // one was made.
            if (rotated != photoData.photo) photoData.photo.recycle();
            photoData.photo = rotated;
        }
        // image and photo become one bitmap, which PhotoData.recycleBitmaps allows for. scale
        // takes the sample size, e.g. 4 gives 4.0.
        photoData.image = photoData.photo;
        photoData.photoWidth = photoData.width;
        photoData.photoHeight = photoData.height;
        photoData.scale = photoData.sampleSize;
        return photoData;
    }
}
