/*
 * The owning widget receives the forecast view's RemoteViews through this one method and sets the
 * cell's contents on them.
 */
package yo.widget.forecast;

import android.widget.RemoteViews;

/**
 * Fills the buttons cell of a forecast view (refresh and configuration) for the widget that owns
 * it.
 */
public interface ForecastDecorator {
	void updateRemoteViews(RemoteViews remoteViews);
}
