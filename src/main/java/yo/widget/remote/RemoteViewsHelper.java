/*
 * Wraps RemoteViews calls in a fixed set of static helpers. Each call only records an action on
 * the given RemoteViews; no real view changes until the widget host applies them.
 */
package yo.widget.remote;

import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Small setters for RemoteViews that have no direct RemoteViews method; each one is recorded as a
 * reflection action and run on the view when the host applies the views.
 */
public class RemoteViewsHelper {

    /**
     * The size is in dp, as the widget sizers compute it.
     */
    public static void setTextSize(RemoteViews views, int viewId, float sizeDp) {
        // The host converts with its own density: 12 dp at density 2.0 is 24 px.
        views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, sizeDp);
    }

    public static void setText(RemoteViews views, int viewId, CharSequence text) {
        views.setTextViewText(viewId, text);
    }

    /**
     * A hidden view is GONE, so it takes no space.
     */
    public static void setVisible(RemoteViews views, int viewId, boolean visible) {
        views.setViewVisibility(viewId, visible ? View.VISIBLE : View.GONE);
    }

    public static void setBackgroundColor(RemoteViews views, int viewId, int color) {
        // Calls by name: the target view class must have a remotable method of that name taking an
        // int, or applying the views fails on the host.
        views.setInt(viewId, "setBackgroundColor", color);
    }

    public static void setImageResource(RemoteViews views, int viewId, int resId) {
        views.setImageViewResource(viewId, resId);
    }

    /**
     * Alpha of an ImageView's image, 0..255.
     */
    public static void setImageAlpha(RemoteViews views, int viewId, int alpha) {
        // 0 is fully transparent and 255 is opaque.
        views.setInt(viewId, "setImageAlpha", alpha);
    }

    /**
     * Tints an ImageView's image with the colour (SRC_ATOP); a colour with zero alpha leaves the
     * image as it is.
     */
    public static void setColorFilter(RemoteViews views, int viewId, int color) {
        views.setInt(viewId, "setColorFilter", color);
    }

    /**
     * Tints the background drawable of any view.
     */
    public static void applyTint(RemoteViews views, int viewId, int color) {
        // The same colour applies in every state of the view.
        views.setColorStateList(viewId, "setBackgroundTintList", ColorStateList.valueOf(color));
    }
}
