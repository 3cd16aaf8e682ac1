/*
 * Static helpers for millisecond timestamps: conversion between GMT and a zone given in hours,
 * flooring to minutes and days, field extraction, comparison, and ISO-style parsing and formatting
 * through IsoCalendar. Calendar work goes through a per-thread calendar fixed to GMT, so fields
 * come out as if the value were UTC, and a local-shifted value yields local fields. getNow is the
 * shared clock; setFixedNow pins it and announces the change through onTimeChange. Zero means no
 * value: many methods return 0, null or NaN for it, and the field getters throw.
 */
package rs.lib.time;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import rs.lib.AppLog;
import rs.lib.locale.DateNames;
import rs.lib.event.EventDispatcher;

public class TimeUtils {

    /**
     * A non-zero value overrides the clock returned by getNow.
     */
    private static long fixedNow = 0;
    public static EventDispatcher onTimeChange = new EventDispatcher<>();

    //region Parse & Format methods
    public static long parseDate(String dateStr) {
        long ldate = 0;
        // Null, empty or unparseable input gives 0.
        if ("".equals(dateStr) == false && dateStr != null) {
            Calendar c = IsoCalendar.parseDate(TimeUtils.getCalendar(), dateStr);
            if (c != null)
                ldate = c.getTimeInMillis();
        }
        return ldate;
    }
    public static long parseDateTime(String datetime) {
        // Null, empty or non-matching input gives 0, through IsoCalendar's null return.
        Calendar c = IsoCalendar.parseDateTime(TimeUtils.getCalendar(), datetime);
        return
                c == null ? 0 : c.getTimeInMillis();
    }
    public static String formatDateTime(long date) {
        if (date == 0)
            return null;
        Calendar c = TimeUtils.getCalendar();
        c.setTimeInMillis(date);
        return IsoCalendar.formatDateTime(c);
    }
    public static String formatDate(long date) {
        if (date == 0)
            return null;
        Calendar c = TimeUtils.getCalendar();
        c.setTimeInMillis(date);
        return IsoCalendar.formatDate(c);
    }
    public static String formatTime(long date) {
        if (date == 0)
            return null;
        // Fields are read in GMT; for example, 3725000 ms gives 01:02:05.
        return
                TimeUtils2.padTwoDigits(TimeUtils.getHour(date)) + ":" +
                        TimeUtils2.padTwoDigits(TimeUtils.getMinute(date)) + ":" +
                        TimeUtils2.padTwoDigits(TimeUtils.getSecond(date));
    }

    public static String formatDayName(long value, String lang) {
        Calendar c = TimeUtils.getCalendar();
        c.setTimeInMillis(value);
        // Builds the day of month and a two-letter weekday name, with the name after the number
        // for "ja" and before it otherwise; DAY_OF_WEEK starts at 1 for Sunday, hence the -1
        // index.
        String r = "" + c.get(Calendar.DAY_OF_MONTH);
        if ("ja".equals(lang))
            r += " " + DateNames.getTwoLetterDayNames().get(c.get(Calendar.DAY_OF_WEEK) - 1);
        else
            r = DateNames.getTwoLetterDayNames().get(c.get(Calendar.DAY_OF_WEEK) - 1) + " " + r;
        return r;
    }
    //endregion

    // timezone measured in hours

    public static long getNow()
    {
        if(TimeUtils.fixedNow != 0)
            return TimeUtils.fixedNow;

        // TimeUtils2.getOffset is scaled by 60000, so it is treated as minutes.
        return System.currentTimeMillis() + TimeUtils2.getOffset() * 60 * 1000L;
    }

    /**
     * @returns current time in timezone
     */
    public static long getLocalTimeAt(float timezone)
    {
        return TimeUtils.gmtToLocal(TimeUtils.getNow(), timezone);
    }

    /**
     * @returns current time with zero timezone offset
     */
    public static long getLocalTimeNow()
    {
        return TimeUtils.getLocalTimeAt(0);
    }

    /**
     * The offset of a time zone given in hours, in milliseconds: 5.5 gives 19800000.
     */
    public static long getZoneOffset(float timeZone)
    {
        return Math.round(timeZone * 60 * 60 * 1000);
    }

    public static long gmtToLocal(long dt, float timeZone)
    {
        if(dt==0)
            throw new IllegalStateException("gmt is NaN");

        // A NaN zone falls back to the default zone's standard and daylight offsets, read from a
        // Calendar set to the current time.
        if(Float.isNaN(timeZone)==true)
        {
            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            dt += cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        }
        else
        {
            // For example, zone -8 adds -28800000.
            dt += (long) (timeZone*(60*60*1000));

            if(dt < 24*60*60*1000)
                AppLog.logSevere("tims < day");
        }
        return dt;
    }

    public static long localToGmt(long dt, float timeZone)
    {
        if(dt==0)
            throw new IllegalStateException("localTime is NaN");

        if(Float.isNaN(timeZone)==true)
        {
            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            dt -= cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        }
        else
        {
            // The inverse of gmtToLocal: subtracts the same offset.
            dt -= (long) (timeZone*(60*60*1000));
        }

        return dt;
    }

    public static long dayStartAtOffset(long date, float timeZone)
    {
        if(date == 0)
            throw new IllegalStateException("date is NaN");

        // Floors to the UTC day, then adds the zone offset; for example, zone 2 gives 02:00 of
        // that UTC day.
        date = TimeUtils.getDayStart(date);
        date += (long) ((60*60*1000) * timeZone); // takes into account timeZone
        return date;
    }

    public static float getRealHour(long date)
    {
        if(date == 0)
            return Float.NaN;

        // For example, 45000500 becomes 45000000, which is 12.5 hours.
        float h = date/1000*1000 // convert to seconds (floor)
                % (24*60*60*1000);

        h = h / (1000 * 60 * 60);
        return h;
    }

    public static float getRealMinute(long date)
    {
        if(date == 0)
            return Float.NaN;

        // Minutes within the hour as a fraction; for example, 90000 gives 1.5.
        float min = date/1000*1000 // convert to seconds (floor)
                % (1000*60*60);

        min = min / (1000f * 60);
        return min;
    }

    public static float getRealSecond(long date)
    {
        if(date == 0)
            return Float.NaN;

        // Milliseconds are kept; for example, 61500 gives 1.5.
        float sec = date
                % (1000*60*60);

        sec = sec % (1000f * 60);
        sec = sec / 1000;
        return sec;
    }

    public static long getDayStart(long date)
    {
        if(date==0) return date;

        date = TimeUtils.floorToDay(date);
        return date;
    }

    public static long floorToMinute(long t)
    {
        if(t==0) return t;
        t = TimeUtils.getMinutesSinceEpoch(t) * 60 * 1000;
        return t;
    }

    public static long floorToDay(long t)
    {
        if(t==0) return t;
        // For example, 90000000 becomes 86400000.
        t = (long) (Math.floor(t / (24*60*60*1000)) * (24*60*60*1000));
        if(t == 0) {
            AppLog.logSevere("l is 0");
        }
        return t;
    }

    /** returns difference between two dates in days **/
    public static long diffDays(long t1, long t2)
    {
        // Compares whole day numbers, so 23:59 and 00:01 of the next day differ by one.
        return TimeUtils.getDayNumber(t1) - TimeUtils.getDayNumber(t2);
    }

    public static int compareDates(long ldate1, long ldate2, boolean hasYear)
    {
        int r;
        // If either value is 0, two zeros compare as 0 and any other mix as 1. Otherwise the year
        // (only when hasYear), then the month, then the day of month are compared, returning -1 or
        // 1 at the first difference, so with hasYear false the same month and day in different
        // years compare equal.
        if(ldate1==0 || ldate2==0) {
            r = ldate1==ldate2 ? 0 : 1;
        }
        else {
            if(hasYear==true) {
                r = compareInts(TimeUtils.getYear(ldate1), TimeUtils.getYear(ldate2));
                if(r!=0) return r;
            }
            r = compareInts(TimeUtils.getMonth(ldate1), TimeUtils.getMonth(ldate2));
            if(r!=0) return r;
            r = compareInts(TimeUtils.getDayOfMonth(ldate1), TimeUtils.getDayOfMonth(ldate2));
            if(r!=0) return r;
        }
        return r;
    }

    private static int compareInts(int i1, int i2)
    {
        if (i1 < i2) return -1;
        else if (i1 > i2) return 1;
        else return 0;
    }

    /** returns day number since beginning of the epoch **/
    public static long getDayNumber(long t)
    {
        return t==0 ? 0 : (long) Math.floor(t / (24*60*60*1000));
    }

    public static long getHoursSinceEpoch(long ldate)
    {
        if(ldate==0)
            throw new IllegalStateException("ldate is NaN");

        return (long) Math.floor(ldate / (60*60*1000));
    }
    public static long getMinutesSinceEpoch(long ldate)
    {
        if(ldate==0)
            throw new IllegalStateException("ldate is NaN");

        return (long) Math.floor(ldate / (60*1000));
    }

    public static int getYear(long ldate)
    {
        if(ldate==0)
            throw new IllegalStateException("ldate is NaN");

        Calendar c = TimeUtils.getCalendar();
        c.setTimeInMillis(ldate);
        return c.get(Calendar.YEAR);
    }
    public static int getMonth(long ldate)
    {
        if(ldate==0)
            throw new IllegalStateException("ldate is NaN");

        Calendar c = TimeUtils.getCalendar();
        c.setTimeInMillis(ldate);
        return c.get(Calendar.MONTH);
    }
    public static int getDayOfMonth(long ldate)
    {
        if(ldate==0)
            throw new IllegalStateException("ldate is NaN");

        Calendar c = TimeUtils.getCalendar();
        c.setTimeInMillis(ldate);
        return c.get(Calendar.DAY_OF_MONTH);
    }
    public static int getDayOfWeek(long ldate)
    {
        if(ldate==0)
            throw new IllegalStateException("ldate is NaN");

        Calendar c = TimeUtils.getCalendar();
        c.setTimeInMillis(ldate);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    public static int getHour(long ldate)
    {
        if(ldate==0)
            throw new IllegalStateException("ldate is NaN");

        Calendar c = TimeUtils.getCalendar();
        c.setTimeInMillis(ldate);
        return c.get(Calendar.HOUR_OF_DAY);
    }
    public static int getMinute(long ldate)
    {
        if(ldate==0)
            throw new IllegalStateException("ldate is NaN");

        Calendar c = TimeUtils.getCalendar();
        c.setTimeInMillis(ldate);
        return c.get(Calendar.MINUTE);
    }
    public static int getSecond(long ldate)
    {
        if(ldate==0)
            throw new IllegalStateException("ldate is NaN");

        Calendar c = TimeUtils.getCalendar();
        c.setTimeInMillis(ldate);
        return c.get(Calendar.SECOND);
    }

    /** check field uniqueness carefully - consider distance between timezones vs actual hour when converting day to long **/
    public static long toDays(long ldate)
    {
        return ldate==0 ? 0 : ldate / (24*60*60*1000);
    }

    public static boolean isZero(long t)
    {
        return t == 0;
    }

    /**
     * True unless tf.formatAmPm(t) returns an empty string.
     */
    public static boolean hasContent(TimeFormat tf, long t)
    {
        return !"".equals(tf.formatAmPm(t));
    }

    /**
     * Same per-thread scheme as IsoCalendar.getThreadCalendar, but with a separate map.
     */
    private static HashMap<Long, Calendar> calendarsByThread = new HashMap<Long, Calendar>();
    private static synchronized Calendar getCalendar()
    {
        Calendar result = calendarsByThread.get(Thread.currentThread().getId());
        if(result==null) {
            result = IsoCalendar.createGmtCalendar();
            calendarsByThread.put(Thread.currentThread().getId(), result);
        }
        // Reset to GMT on every use.
        result.setTimeZone(TimeZone.getTimeZone("GMT"));
        return result;
    }

    //region FromDate, FromYmd
    /**
     * java specific
     */
    public static long fromDate(Date date) {
        // getTimezoneOffset is the minutes from local time to UTC, so subtracting it turns a Date
        // into local wall-clock milliseconds; for example, an offset of -120 adds 7200000.
        return date.getTime() - (long) date.getTimezoneOffset() * 60 * 1000;
    }

    /**
     * java specific
     */
    public static long fromYmd(int year, int month, int day) {
        return TimeUtils.fromYmdHms(year, month, day, 0, 0, 0);
    }

    /**
     * java specific
     */
    public static long fromYmdHms(int year, int month, int day, int hour, int minute, int second)
    {
        // Date's constructor takes years since 1900 and zero-based months, hence the adjustments;
        // fields are read in the default zone, and fromDate turns the result into that wall-clock
        // time read in GMT, so fromYmd gives midnight of the date in GMT terms.
        return TimeUtils.fromDate(new Date(year - 1900, month - 1, day, hour, minute, second));
    }
    //endregion FromDate, FromYmd


    public static String toDisplayString(long t) {
        return TimeUtils.formatDateTime(t);
    }

    /*
        Fixes the value returned by getNow() (0 restores system time) and dispatches onTimeChange.
    */
    public static void setFixedNow(long now) {
        TimeUtils.fixedNow = now;
        TimeUtils.onTimeChange.dispatch(null);
    }
}
