/*
 * Converts an elevation given in dp to pixels using the screen density of the popup's content
 * view.
 */
package rs.lib.ui;

import android.widget.PopupWindow;

/**
 * Popup window helpers.
 */
public final class PopupUtils {
	private PopupUtils() {
	}

	/**
	 * Lifts the popup by the elevation given in dp (its shadow).
	 */
	public static void setElevation(PopupWindow popup, float dp) {
		// Without a content view the density falls back to 1, so the dp value is used as pixels.
		float density = popup.getContentView() != null
			? popup.getContentView().getResources().getDisplayMetrics().density : 1;
		popup.setElevation(dp * density);
	}
}
