/*
 * Converts a fixed dp corner radius to whole device pixels by multiplying by the screen density
 * and rounding: density 2.75 gives 8 * 2.75 = 22 px.
 */
package rs.lib.ui;

import android.content.Context;

/**
 * Sizes of screen decorations in pixels of the device.
 */
public final class UiScale {
	/** Radius of rounded corners, dp. */
	private static final float CORNER_DP = 8;

	private UiScale() {
	}

	public static int getCornerSize(Context context) {
		return Math.round(CORNER_DP * context.getResources().getDisplayMetrics().density);
	}
}
