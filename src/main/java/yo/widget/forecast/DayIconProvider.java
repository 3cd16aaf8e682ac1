package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.model.location.LocationInfo;

/**
 * Supplies the click intent of one forecast day cell.
 */
public interface DayIconProvider {

	/**
	 * dayIndex counts from today (0); selected tells whether the cell is the selected one; time is
	 * the cell's day, or 0 when the cell carries no specific day.
	 */
	PendingIntent createPendingIntent(int dayIndex, boolean selected, LocationInfo info, long time);
}
