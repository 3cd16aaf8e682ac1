/*
 * Holds one season entry, a timestamp and a season id, where a date of 0 means the entry has no
 * date.
 */
package yo.lib.model.location.climate;

import rs.lib.time.TimeUtils;
import rs.lib.time.TimeUtils2;

public class SeasonMapItem {

	public long date;
	public String seasonId;

	public SeasonMapItem(SeasonMapItem si) {
		date = si.date;
		seasonId = si.seasonId;
	}
	public SeasonMapItem(long date, String seasonId) {
		this.date = date;
		this.seasonId = seasonId;
	}

	public String toString() {
		// Dated items print as "MM.DD:id", for example "03.01:spring"; undated ones as the id
		// alone.
		return (date != 0 ? formatDate(date) + ":" : "") + seasonId;
	}

	private String formatDate(long time) {
		// getMonth is zero-based here, hence the +1.
		return TimeUtils2.padTwoDigits(TimeUtils.getMonth(time) + 1) + "." + TimeUtils2.padTwoDigits(TimeUtils.getDayOfMonth(time));
	}

}
