/*
 * Parses ISO-style date and date-time strings into a Calendar, and formats a Calendar back into
 * those forms, using the patterns and padding from TimeUtils2. The caller supplies the Calendar,
 * usually the per-thread GMT one from getThreadCalendar, and the parse methods overwrite its
 * fields and return that same object. Both parse methods return null for null, empty or
 * non-matching input.
 */
package rs.lib.time;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;

public class IsoCalendar {
    /**
     * Keyed by thread id, so each thread reuses one Calendar; the map is only reached through the
     * synchronized getter.
     */
    private static HashMap<Long, Calendar> calendarsByThread = new HashMap<Long, Calendar>();
    public static synchronized Calendar getThreadCalendar() {
        Calendar result = calendarsByThread.get(Thread.currentThread().getId());
        if(result == null) {
            result = createGmtCalendar();
            calendarsByThread.put(Thread.currentThread().getId(), result);
        }

        // The zone is reset on every call, so a caller that changed the zone earlier gets GMT
        // back.
        result.setTimeZone(TimeZone.getTimeZone("GMT"));

        return result;
    }

    public static Calendar parseDate(Calendar cal, String d) {
        if(d==null || "".equals(d)) {
            return null;
        }

        Matcher matcher = TimeUtils2.datePattern.matcher(d);
        if(matcher.matches()==false) return null;
        int year = Integer.parseInt(matcher.group(1));
        // Calendar months are zero-based, so a month field of 03 becomes MONTH 2.
        int month = Integer.parseInt(matcher.group(2)) - 1;
        int day = Integer.parseInt(matcher.group(3));
        // Clearing first drops any time of day left from earlier use, so the result is midnight of
        // that date in the calendar's zone.
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
        return cal;
    }

    public static Calendar parseDateTime(Calendar cal, String d) {
        if(d==null || "".equals(d)) {
            return null;
        }

        Matcher matcher = TimeUtils2.isoDateTimePattern.matcher(d);
        if(matcher.matches()==false) return null;
        int year = Integer.parseInt(matcher.group(1));
        int month = Integer.parseInt(matcher.group(2)) - 1;
        int day = Integer.parseInt(matcher.group(3));

        // Groups 5, 6 and 8 hold the hour, minute and second; an empty capture is read as zero.
        String hourString = matcher.group(5);
        int hour = hourString.length()==0 ? 0 : Integer.parseInt(hourString);

        String minuteString = matcher.group(6);
        int minute = minuteString.length()==0 ? 0 : Integer.parseInt(minuteString);

        String secondString = matcher.group(8);
        int second = secondString.length()==0 ? 0 : Integer.parseInt(secondString);

        // Unlike parseDate, the calendar is not cleared here; every time field is set explicitly
        // instead, and milliseconds are forced to 0.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);

        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    public static String formatDateTime(Calendar c) {
        if(c==null) {
            return null;
        }

        // Yields the date, then "T", then two-digit hour, minute and second, as
        // yyyy-MM-ddTHH:mm:ss; milliseconds are dropped.
        return

                formatDate(c) + "T" +
                        TimeUtils2.padTwoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":"
                        + TimeUtils2.padTwoDigits(c.get(Calendar.MINUTE)) + ":"
                        + TimeUtils2.padTwoDigits(c.get(Calendar.SECOND)) ;
    }

    public static String formatDate(Calendar c) {
        if(c==null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        // MONTH is zero-based, hence the +1; the year is not padded.
        sb.append(c.get(Calendar.YEAR)).append("-")
            .append(TimeUtils2.padTwoDigits(c.get(Calendar.MONTH) + 1)).append("-")
            .append(TimeUtils2.padTwoDigits(c.get(Calendar.DATE)));

        return sb.toString();
    }

    public static Calendar createGmtCalendar() {
        return new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH);
    }
}
