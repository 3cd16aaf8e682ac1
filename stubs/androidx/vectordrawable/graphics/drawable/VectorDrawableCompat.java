// Stand-in for androidx.vectordrawable (an AAR, not served as a jar): VectorDrawableCompat.create gives
// the framework's drawable for the resource.
package androidx.vectordrawable.graphics.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class VectorDrawableCompat {
    /**
     * Gives a plain framework Drawable, whereas the androidx method returns a
     * VectorDrawableCompat.
     */
    public static Drawable create(Resources res, int resId, Resources.Theme theme) {
        try {
            return res.getDrawable(resId, theme);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
