/*
 * Turns alarm data into display text: a time of day in the device's clock format and a list of
 * repeat days, plus a pass-through of the shared presentation flag.
 */
package yo.alarm.lib;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import yo.alarm.lib.model.Alarm;

/**
 * Small helpers of the alarm clock.
 */
public class AlarmUtils {

    /** Whether a fired alarm is handled without sound or vibration. */
    public static boolean isPresentationDisabled() {
        return AlarmConfig.presentationDisabled;
    }

    /** The alarm's time of day in the device's 12 or 24 hour format. */
    public static String formatTime(Context context, int hour, int minutes) {
        // Only hour and minute are set, and seconds are never printed. Example: 7 and 5 give
        // "7:05" on a 24 hour device and "7:05 AM" in an English locale otherwise.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minutes);
        String pattern = DateFormat.is24HourFormat(context) ? "H:mm" : "h:mm a";
        return DateFormat.format(pattern, c).toString();
    }

    /** The repeat days as short week day names from Monday, or an empty string for a one-time alarm. */
    public static String formatDays(Alarm alarm) {
        if (!alarm.isRepeating()) return "";
        // The array is indexed by the Calendar day constants, so names[day] needs no offset.
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int[] order = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
        StringBuilder b = new StringBuilder();
        // Monday always comes first; example: Monday and Friday set give "Mon, Fri".
        for (int day : order) {
            if (alarm.isRepeatingOn(day)) {
                if (b.length() > 0) b.append(", ");
                b.append(names[day]);
            }
        }
        return b.toString();
    }
}
