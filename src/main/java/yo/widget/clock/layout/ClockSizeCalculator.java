/*
 * Formats the current date with dateFormat, appends the zone name after a space, and returns the
 * drawn width of that text, rounded up, as measured by DateTextMeasurer at textSize.
 */
package yo.widget.clock.layout;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Tells how much room the clock widget's date line takes: the date written with dateFormat,
 * followed by the time zone name when there is one, at textSize pixels.
 */
public class ClockSizeCalculator {
	public int textSize;
	public String dateFormat;
	public String timeZoneName;
	private final DateTextMeasurer measurer;

	public ClockSizeCalculator(Context context) {
		measurer = new DateTextMeasurer(context);
	}

	public int getHeight() {
		measurer.textSize = textSize;
		// A null format gives an empty date. In an English locale, format "EEE" with zone
		// "GMT+03:00" measures "Mon GMT+03:00" on a Monday, so the result varies with the day.
		String text = dateFormat == null ? "" : DateFormat.format(dateFormat, new Date()).toString();
		if (timeZoneName != null && !timeZoneName.isEmpty()) {
			text += " " + timeZoneName;
		}
		return measurer.measureWidth(text);
	}
}
