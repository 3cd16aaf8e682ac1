/*
 * Puts a weather icon into a RemoteViews ImageView, adjusted for the chosen icon set. "shape"
 * tints it white at reduced alpha, "colorBright" swaps some icons for bright variants at full
 * alpha, and any other set shows the icon unchanged at full alpha.
 */
package yo.widget;

import android.widget.RemoteViews;

import app.R;
import yo.widget.remote.RemoteViewsHelper;

public class WidgetIcons {

	public static int getDefaultIconId(String iconSet) {
		// Returns the same drawable whatever the icon set.
		return R.drawable.weather_icons_color_large_00;
	}

	public static void applyIconStyle(RemoteViews remoteViews, int viewId, String iconSet, int iconResId) {
		int textColor = 0xffffffff;
		int alpha = 0xff;
		int iconId;
		if("shape".equals(iconSet)) {
			// Shape icons are tinted white and drawn at alpha 0xcc, about 80% of 0xff.
			RemoteViewsHelper.setColorFilter(remoteViews, viewId, textColor);
			iconId = iconResId;
			// Icon 15 from the colour set is replaced by its plain counterpart.
			if (iconId == R.drawable.weather_icons_color_large_15) iconId = R.drawable.weather_icons_large_15;
			alpha = 0xcc;
			RemoteViewsHelper.setImageAlpha(remoteViews, viewId, alpha);
		}else if("colorBright".equals(iconSet)) {
			RemoteViewsHelper.setColorFilter(remoteViews, viewId, 0xffffff);
			iconId = iconResId;
			// shift icons of this range to their bright counterparts
			if (iconId >= 2131231367 && iconId <= 2131231372) {
				iconId = 2131231350 + iconId - 2131231367;
			}
			if (iconId >= 2131231375 && iconId <= 2131231378) {
				iconId = R.drawable.weather_icons_color_bright_large_20;
			}
			// Colour icon 21 maps to bright icon 21.
			if (iconId == R.drawable.weather_icons_color_large_21) {
				iconId = R.drawable.weather_icons_color_bright_large_21;
			}
			alpha = 0xff;
			RemoteViewsHelper.setImageAlpha(remoteViews, viewId, alpha);
		}else {
			RemoteViewsHelper.setColorFilter(remoteViews, viewId, 0xffffff);
			iconId = iconResId;
			RemoteViewsHelper.setImageAlpha(remoteViews, viewId, 0xff);
		}
		remoteViews.setImageViewResource(viewId, iconId);
	}
}
