/*
 * Holds the computed values as public fields with no behaviour. Ints and booleans start at 0 and
 * false and strings at null, except amPmText, which starts empty.
 */
package yo.widget.clock.layout;

/**
 * What ClockWidgetDataBuilder works out for one drawing of the clock widget; sizes are in pixels
 * unless named otherwise.
 */
public class ClockWidgetData {
	/**
	 * Days between today and the shown moment's day.
	 */
	public long time;
	/**
	 * GMT offset of the location, "GMT+03:00", given to the text clocks as their time zone.
	 */
	public String timeZoneName;
	public String dateFormat;
	public String nextAlarmText;
	public boolean hasNextAlarm;
	public boolean showAlarmLine;
	public int dateTextSize;
	public int timeTextSize;
	public int amPmTextSize;
	/**
	 * Text of the am/pm view before its clock first ticks.
	 */
	public String amPmText = "";
	/**
	 * The location name goes below the clock instead of beside it.
	 */
	public boolean locationBelow;
}
