// Stand-in for androidx.core (an AAR, not served as a jar): ImageViewCompat.
package androidx.core.widget;

import android.content.res.ColorStateList;
import android.widget.ImageView;

public class ImageViewCompat {
    public static void setImageTintList(ImageView view, ColorStateList tintList) {
        view.setImageTintList(tintList);
    }

    public static ColorStateList getImageTintList(ImageView view) {
        return view.getImageTintList();
    }
}
