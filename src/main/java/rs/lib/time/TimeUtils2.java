package rs.lib.time;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.lib.Engine;
import rs.lib.locale.LocaleManager;
import rs.lib.util.FloatFormatter;

/**
 * Utility class with functions for formatting time strings
 */
public class TimeUtils2 {
    /**
     * Matches yyyy-M-d with an optional THH:mm[:ss] part and an optional Z or +-H[:mm] zone.
     */
    public static final Pattern isoDateTimePattern = Pattern.compile("(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?", Pattern.CASE_INSENSITIVE);
    public static final Pattern datePattern = Pattern.compile("(\\d{4})-(\\d\\d?)-(\\d\\d?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern durationPattern = Pattern.compile("(-)?\\s*(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?", Pattern.CASE_INSENSITIVE);
    public static long referenceTime = 1356998400891L;
    public static boolean ignoreOffset = false;
    private static int offset = 0;

    /**
     * Formats time to a string of format hh:mm
     *
     * @param hours Time in hours, where '.' is minute part
     * @return String with formatted string
     */
    public static String formatHoursMinutes(float hours) {
        if (Float.isNaN(hours)) {
            return null;
        }

        // Truncates toward zero for negatives, e.g. -1.5 gives hh = -1 and not -2.
        int hh = (int) Math.floor(hours);
        if (hours < 0) {
            hh = -(int) Math.floor(-hours);
        }
        // For 1.25 hours this gives 0.25 * 60 = 15, printed as "1:15"; the sign of the minutes is
        // dropped by Math.abs.
        float mm = FloatFormatter.fractionPart(hours) * 60f;
        return hh + ":" + padTwoDigits(Math.abs(Math.round(mm)));
    }

    /**
     * Formats time to a string like 3 ч 59 мин
     *
     * @param hours Time in hours, where '.' is minute part
     * @return String with formatted string
     */
    public static String formatHoursVerbose(float hours) {
        if (Float.isNaN(hours)) {
            return null;
        }

        int hh = (int) Math.floor(hours);
        if (hours < 0) {
            hh = -(int) Math.floor(-hours);
        }
        String str = new String();
        if (hh != 0) {
            str += hh + " " + LocaleManager.translate("id_short_hour") + " ";
        }
        float mm = FloatFormatter.fractionPart(hours) * 60f;
        str += Math.abs(Math.round(mm)) + " " + LocaleManager.translate("id_short_minute");
        return str;
    }

    /**
     * Formats time for ago notation
     */
    public static String formatAgoDefault(float time) {
        return formatAgo(time, false);
    }

    public static String formatAgo(float time, boolean withSeconds) {
        if (Float.isNaN(time)) {
            return null;
        }

        boolean neg = false;
        if (time < 0) {
            time = -time;
            neg = true;
        }
        // time is in seconds; 7265 s gives 121 minutes, 2 hours and 0 days.
        int minutes = (int) Math.floor(time / 60);
        int hours = (int) Math.floor(minutes / 60);
        int days = (int) Math.floor(hours / 24);
        // One day or more returns only the day count, without the sign or hours.
        if (days > 0) {
            return (days == 1 ? "1 " + LocaleManager.translate("day ago") : days + " " + LocaleManager.translate("days ago"));
        }
        String str = "";
        if (neg) str += "+";
        // A zero input drops the "+" prefix.
        if (time == 0f) str = "";
        if (hours != 0) {
            str += hours + " " + LocaleManager.translate("id_short_hour") + " ";
        }
        minutes %= 60;
        // Minutes are zero-padded only when hours are also shown, e.g. "2 h 01 min".
        str += hours != 0 ? padTwoDigits(minutes) : minutes;
        str += " " + LocaleManager.translate("id_short_minute");
        if (withSeconds) {
            str += " " + padTwoDigits((int) (time % 60f)) + LocaleManager.translate("id_short_second");
        }
        return LocaleManager.format("{0} ago", str);
    }

    public static String formatDate(String day, String month, String year, String language) {
        if ("ja".equals(language)) {
            return month + year + "\u65e5 " + day;
        } else {
            return day + " " + month + " " + year;
        }
    }

    /**
     * Pads only single character strings, so negative values such as -5 stay as "-5".
     */
    public static String padTwoDigits(int number) {
        String s = Integer.toString(number);
        if (s.length() == 1) {
            return "0" + s;
        } else {
            return s;
        }
    }

    /**
     * Parses time string which is following the str pattern
     * "-?\s*(\d\d?):(\d\d?)(:(\d\d?))?".
     * If time specification is not found in the input string,
     * NaN will be returned.
     *
     * @return Parsed time in hours
     */
    public static float parseHours(String str) {
        // NaN marks a missing or unmatched string; callers test it with Float.isNaN.
        if (str == null) {
            return Float.NaN;
        }

        Matcher timeMatcher = durationPattern.matcher(str);
        if (!timeMatcher.matches()) {
            return Float.NaN;
        }

        int sign = 1;
        if (timeMatcher.group(1) != null && timeMatcher.group(1).length() != 0) {
            sign = -1;
        }

        // Seconds in group 5 are matched but not added; for example "-1:30" gives -1.5.
        return sign * (Integer.parseInt(timeMatcher.group(2)) + Integer.parseInt(timeMatcher.group(3)) / 60f);
    }

    /**
     * Performs wrap around check. It could be used to process sunset (high value) or sunrise (low value)
     * and provide true. For instance, given starting time 12.00, ending time 03.00 and value 01.00(am)
     * it will return true.
     *
     * @param value Value to check.
     * @param start Start of the range, exclusive.
     * @param end   End of the range, exclusive.
     * @return True is value is in range.
     */
    public static boolean isInRange(float value, float start, float end) {
        // A range that crosses midnight is shifted by 24 hours; for start 22, end 3, value 1: end
        // becomes 27, value 25, which lies inside.
        if (end < start) {
            end += 24;
            if (value < start) {
                value += 24;
            }
        }

        return value > start && value < end;
    }

    /**
     * The number of days between January 1st and first day of the specified month
     *
     * @param month Month number, 1..12
     * @param year  Year, used for the leap year check
     * @return The number of days between January 1st and first day of the specified month
     */
    public static long daysBeforeMonth(int month, int year) {
        // Counts 30 days per month plus corrections; for March in a non-leap year it gives 1 - 2 +
        // 60 = 59.
        long result = 0;
        if (month > 1) {
            result++;
            if (month > 2) {
                // Only year % 4 is checked, so century years such as 1900 count as leap years.
                result -= year % 4 == 0 ? 1 : 2;
                if (month > 3) {
                    result++;
                    if (month > 5) {
                        result++;
                        if (month > 7) {
                            result++;
                            if (month > 8) {
                                result++;
                                if (month > 10) {
                                    result++;
                                }
                            }
                        }
                    }
                }
            }
        }

        result += (month - 1) * 30;

        return result;
    }

    public static String formatGmtOffset(float offset) {
        // The % keeps the sign of offset, so negative offsets stay negative.
        float offset23 = offset % 24.f;
        int hours = (int) offset23;

        StringBuilder sb = new StringBuilder();
        sb.append("GMT");

        if (offset23 >= 0) {
            sb.append("+");
        } else {
            sb.append("-");
        }

        if (hours / 10 == 0) {
            sb.append("0");
        }
        sb.append(Math.abs(hours));

        // For 5.5 the hours are 5 and minutes (5.5 - 5) * 60 = 30, giving "GMT+0530".
        int minutes = (int) Math.floor(Math.abs(offset23 - hours) * 60.f);

        if (minutes / 10 == 0) {
            sb.append("0");
        }
        sb.append(minutes);

        return sb.toString();
    }

    public static TimeFormat getTimeFormat(Context context) {
        String formatString = TimeFormat.format12;
        // The context argument is not used; the engine's context decides between 12 and 24 hour
        // format.
        boolean b24Hour = DateFormat.is24HourFormat(Engine.getInstance().getContext());
        if (b24Hour) {
            formatString = "H:mm:ss";
        }
        return TimeFormat.parse(formatString);
    }

    /**
     * Set the GMT offset
     *
     * @param newOffset New offset value
     */
    public static void setOffset(int newOffset) {
        if (offset == newOffset) return;
        offset = newOffset;
    }

    /**
     * Return the GMT offset, or 0 when offsets are ignored
     */
    public static int getOffset() {
        // ignoreOffset overrides the stored offset without changing it.
        return ignoreOffset ? 0 : offset;
    }

}
