/*
 * setupSystemUi clears the translucent status flag once and then applies the same flags as
 * updateSystemUi. updateSystemUi can be called again whenever the bar choices change, and each
 * call replaces the whole visibility value.
 */
package yo.skyeraser.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Shows or hides the status bar of the editor screens; the navigation bar stays unless
 * hideNavigation is set.
 */
public class SystemUiHelper {

    /**
     * First set-up of the window: the layout runs behind the system bars, then the bars are shown
     * as asked.
     */
    public static void setupSystemUi(Activity activity, ViewGroup decorView, boolean statusBarVisible, boolean hideNavigation) {
        if (activity == null || decorView == null) return;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        updateSystemUi(activity, decorView, statusBarVisible, hideNavigation);
    }

    public static void updateSystemUi(Activity activity, ViewGroup decorView, boolean statusBarVisible, boolean hideNavigation) {
        if (activity == null || decorView == null) return;
        // LAYOUT_STABLE keeps the content insets the same whether or not the bars show, so the
        // layout does not jump when they toggle.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (!statusBarVisible) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (hideNavigation) {
            // Sticky immersive mode lets a swipe show the navigation bar for a moment, after which
            // it hides again without these flags being cleared.
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        // The old flags are overwritten, so a bar hidden earlier shows again when its flag is left
        // out.
        decorView.setSystemUiVisibility(flags);
    }
}
