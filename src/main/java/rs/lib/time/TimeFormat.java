package rs.lib.time;

import rs.lib.AppLog;

/**
 * Utility class with functions for formatting time strings
 */
public class TimeFormat {
    static public String format12 = "h:mm:ss";
    static public String format24 = "H:mm:ss";

    public String hourPattern = "HH";
    public String minutePattern = "mm";
    public String secondPattern = "ss";
    public String separator = ":";

    /**
     * Formats the hour of the time followed by ":00" in 24 hour format, or by "am" or "pm" in 12
     * hour format
     *
     * @param time Time to format, in milliseconds since midnight, GMT
     * @return String with formatted string
     */
    public String formatTime(long time) {
        String timeStr = formatHourOrMax(time, false);
        if (is24Hour()) {
            timeStr += ":00";
        } else {
            String s = getAmPm(time, false);
            if (!("".equals(s))) {
                timeStr += " " + s;
            } else {
                timeStr += ":00";
            }
        }
        return timeStr;
    }

    /**
     * Formats the hour of the time, following the hour pattern
     *
     * @param time      Time to format, in milliseconds since midnight, GMT
     * @return String with formatted string
     */
    public String formatHour(long time) {
        return formatHourOrMax(time, false);
    }

    /**
     * Returns the hour of time, or the largest hour when flag is true: 23 in 24 hour mode, 12 in
     * 12 hour mode.
     */
    public String formatHourOrMax(long time, boolean flag) {
        // The modulo applies after the cast; for example 90000000 ms gives 25 hours, then 1.
        int hours = (int) (time / 3600000L) % 24;
        String result = "";
        if (is24Hour()) {
            if (flag) {
                hours = 23;
            }
            String h = hours + "";
            result += "HH".equals(this.hourPattern) ? TimeUtils2.padTwoDigits(hours) : h;
        } else {
            if (flag) {
                hours = 12;
            }
            // Maps 0..23 onto 1..12; for example 0 and 12 both become 12, 13 becomes 1.
            hours = hours % 12;
            if (hours == 0) {
                hours = 12;
            }
            String h = hours + "";
            result += "hh".equals(this.hourPattern) ? TimeUtils2.padTwoDigits(hours) : h;
        }

        return result;
    }

    /**
     * Formats the minute part of the time, following the minute pattern
     *
     * @param time Time to format, in milliseconds since midnight, GMT
     * @param min  If TRUE, time will be max date time
     * @return String with formatted string
     */
    private String formatMinute(long time, boolean min) {
        // With min true the minutes are fixed at 58, not read from time.
        int minutes = (int) (time / 60000L) % 60;
        if (min) {
            minutes = 58;
        }
        String m = minutes + "";
        return "mm".equals(this.minutePattern) ? TimeUtils2.padTwoDigits(minutes) : m;
    }

    public String formatSeconds(long time, boolean seconds, boolean hasAmPm) {
        return formatFull(time, seconds, hasAmPm, false);
    }

    /**
     * Formats time to a string of format HH:mm:ss or hh:mm:ssam/pm, depending on the flags passed
     *
     * @param time  Time to format, in milliseconds since midnight, GMT
     * @param seconds  If TRUE, seconds will be added
     * @param amPm If TRUE, am/pm will be added
     * @param min If TRUE, time will be max date time
     * @return String with formatted string
     */
    public String formatFull(long time, boolean seconds, boolean amPm, boolean min) {
        String result = formatHourOrMax(time, min);

        result += separator;

        // Any minute pattern other than "m" or "mm" makes the whole result null.
        if (this.minutePattern.equals("m") || this.minutePattern.equals("mm")) {
            result += formatMinute(time, min);
        } else {
            return null;
        }

        if (seconds && ("s".equals(this.secondPattern) || "ss".equals(this.secondPattern))) {
            result += separator;
            // For example 3723000 ms gives 3723 s, and 3723 % 60 = 3 seconds.
            int seconds1 = (int) (time / 1000L) % 60;
            if (min) {
                seconds1 = 58;
            }
            String sec = seconds1 + "";
            result += "ss".equals(this.secondPattern) ? TimeUtils2.padTwoDigits(seconds1) : sec;
        }

        if (amPm) {
            String s = getAmPm(time, min);
            // getAmPm never returns null, so in 24 hour mode its empty string still adds a
            // trailing space.
            if (s != null) {
                result += " " + s;
            }
        }

        return result;
    }

    /**
     * Format AM/PM part of the time string
     *
     * @param time Time to format, in milliseconds since midnight, GMT
     * @return AM/PM string
     */
    public String formatAmPm(long time) {
        return getAmPm(time, false);
    }

    /**
     * Returns "am" for hours 0..11, "pm" for hours 12..23 and an empty string in 24 hour mode; max
     * forces "am" in 12 hour mode.
     */
    public String getAmPm(long time, boolean max) {
        String result = "";
        if (!is24Hour()) {
            int hour = (int) ((time / 3600000) % 24);
            boolean isAm = hour >= 0 && hour < 12 || hour == 24;
            result = isAm ? "am" : "pm";
            if (max) {
                result = "am";
            }
        }

        return result;
    }

    public static TimeFormat parse(String s) {
        return parseFast(s);
    }

    /**
     * Scans up to six characters for the first 'h' or 'H', then reads one or two hour letters, a
     * one character separator and one or two minute letters, plus optional seconds after the same
     * separator. Returns null when an expected letter is absent; a string too short for the next
     * read throws StringIndexOutOfBoundsException.
     */
    private static TimeFormat parseFast(String s) {
        TimeFormat tf = new TimeFormat();

        String hh = "";
        String mm = "";
        String sep = "";

        if (s == null) {
            AppLog.logSevere("TimeFormat.parseFast(), string missing");
            return tf;
        }

        int j = 0;
        int i = 0;
        char c = s.charAt(i++);

        while (j < 5 && Character.toLowerCase(c) != 'h') {
            c = s.charAt(i++);
            j++;
        }

        if (Character.toLowerCase(c) != 'h') {
            return null;
        }

        hh = Character.toString(c);
        char d = s.charAt(i++);
        if (Character.toLowerCase(d) == 'h') {
            hh += d;
            c = s.charAt(i++);
        } else {
            c = d;
        }

        tf.hourPattern = hh;
        // The character after the hour letters is taken as the separator whatever it is; for
        // "H:mm:ss" this is ':'.
        tf.separator = Character.toString(c);

        c = s.charAt(i++);

        if (Character.toLowerCase(c) != 'm') {
            return null;
        }

        mm = Character.toString(c);
        c = s.charAt(i++);
        if (Character.toLowerCase(c) == 'm') {
            mm += c;
        }

        tf.minutePattern = mm;

        // Without seconds the default secondPattern "ss" stays in place.
        if (i == s.length()) {
            return tf;
        }

        sep = Character.toString(s.charAt(i++));
        // A different second separator ends parsing, keeping the default seconds pattern.
        if (!sep.equals(tf.separator)) {
            return tf;
        }
        c = s.charAt(i++);

        if (Character.toLowerCase(c) != 's') {
            return null;
        }

        String ss = Character.toString(c);
        c = s.charAt(i++);
        if (Character.toLowerCase(c) == 's') {
            ss += c;
        }

        tf.secondPattern = ss;

        return tf;
    }

    /**
     * Only an upper case hour pattern means 24 hour mode.
     */
    public boolean is24Hour() {
        return "H".equals(this.hourPattern) || "HH".equals(this.hourPattern);
    }
}
