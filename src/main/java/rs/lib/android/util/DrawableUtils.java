/*
 * Loads drawable resources and recolours them with one colour, given either as an ARGB value or as
 * a colour resource resolved with the context's theme.
 */
package rs.lib.android.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Drawables tinted with one color.
 */
public final class DrawableUtils {
    private DrawableUtils() {
    }

    /**
     * A copy of the drawable resource tinted with the color (an ARGB value).
     */
    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        Drawable d = context.getResources().getDrawable(drawableRes, context.getTheme());
        if (d == null) {
            return null;
        }
        // mutate gives this drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource.
        d = d.mutate();
        d.setTint(color);
        // SRC_IN keeps the drawable's alpha as a mask and fills it with the tint colour.
        d.setTintMode(PorterDuff.Mode.SRC_IN);
        return d;
    }

    public static Drawable getDrawableTintedWithColorRes(Context context, int drawableRes, int colorRes) {
        return getTintedDrawable(context, drawableRes, context.getResources().getColor(colorRes, context.getTheme()));
    }
}
