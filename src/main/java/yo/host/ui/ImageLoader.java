/*
 * Loads an image from a path into an ImageView through the shared Picasso instance. The image is
 * resized to fit the view, a placeholder resource shows until it arrives, and success or failure
 * is logged.
 */
package yo.host.ui;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import rs.lib.AppLog;
import rs.lib.core.BuildFlags;

public class ImageLoader {
    public static void load(Context context, String path, int placeHolderResourceId, ImageView imageView) {
        Picasso picasso = Picasso.get();
        if (BuildFlags.loggingEnabled) {
        }
        
        // fit() needs the target's measured size, so Picasso delays the request until the view has
        // been laid out.
        picasso.load(path)
            .fit()
            .placeholder(placeHolderResourceId)
            .into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    AppLog.log("loadWithPicasso(), onSuccess()");
                }

                @Override
                public void onError(Exception e) {
                    AppLog.logSevere("loadWithPicasso(), image loading, onError()");
                }
            });
    }
}
