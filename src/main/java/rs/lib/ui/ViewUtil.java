/*
 * Marks an activity's root view to fit system windows, then requests insets again so the change
 * applies to the current layout. A null root is ignored.
 */
package rs.lib.ui;

import android.app.Activity;
import android.view.View;

/**
 * View helpers for activity screens.
 */
public final class ViewUtil {
	private ViewUtil() {
	}

	/**
	 * Lets the screen's root view keep its content clear of the status and navigation bars.
	 */
	public static void initRootView(Activity activity, View root) {
		if (root == null) return;
		root.setFitsSystemWindows(true);
		root.requestApplyInsets();
	}
}
