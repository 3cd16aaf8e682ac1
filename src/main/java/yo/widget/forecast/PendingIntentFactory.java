/*
 * Callback that builds the tap PendingIntent for a day, orientation, location and time.
 */
package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.model.location.LocationInfo;

public interface PendingIntentFactory {

	public PendingIntent createPendingIntent(int day, boolean isLandscape, LocationInfo info, long atTime);
}
