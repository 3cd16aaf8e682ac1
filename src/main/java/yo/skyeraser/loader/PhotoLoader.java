/*
 * An AsyncTaskLoader that, once setSource has been called, computes a horizon row from the photo's
 * mask on the background thread and hands back the same PhotoData it was given. Nothing is cached
 * between runs, so every start of the loader recomputes the level and overwrites the one already
 * in the default view.
 */
package yo.skyeraser.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.loader.content.AsyncTaskLoader;

import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.util.AppLog;

/**
 * Finds a first horizon level for a photo that had none when its horizon screen opened: the row
 * below the lowest erased sky pixel of the mask, or the middle of the photo when nothing is
 * erased. The level is stored in the manifest's default view, in stored-photo pixels; the result
 * is the same PhotoData.
 */
public class PhotoLoader extends AsyncTaskLoader<Object> {
    private static final String TAG = "PhotoLoader";

    private PhotoData source;

    public PhotoLoader(Context context) {
        super(context);
    }

    public void setSource(PhotoData source) {
        this.source = source;
    }

    @Override
    protected void onStartLoading() {
        // forceLoad runs on every start without checking for an earlier result, so a restarted
        // loader always loads again.
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        // An incomplete source is returned as it is, and no horizon level is written.
        if (source == null || source.landscapeInfo == null || source.photo == null) return source;
        LandscapeViewManifest view = source.landscapeInfo.getManifest().getDefaultView();
        int level = findHorizon(source.mask, source.photo.getHeight());
        // The row is scaled into stored-photo pixels and rounded, e.g. row 300 with scale 2.5
        // stores 750.
        view.setHorizonLevel(Math.round(level * source.scale));
        AppLog.d(TAG, "loadInBackground: horizon level=%d", view.getHorizonLevel());
        return source;
    }

    /**
     * Row below the lowest erased pixel of the mask; half the height without erased pixels.
     */
    static int findHorizon(Bitmap mask, int height) {
        if (mask == null || mask.isRecycled()) return height / 2;
        int w = mask.getWidth();
        int h = mask.getHeight();
        int[] row = new int[w];
        // Rows are scanned from the bottom up, so the first row holding any non-transparent pixel
        // is the lowest erased one. For example, in a 400-row mask whose lowest opaque pixel is in
        // row 249, the result is 250.
        for (int y = h - 1; y >= 0; y--) {
            mask.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if (Color.alpha(row[x]) != 0) {
                    return Math.min(h, y + 1);
                }
            }
        }
        // A mask with no opaque pixel falls back to half the photo height, e.g. 540 for a height
        // of 1080.
        return height / 2;
    }
}
