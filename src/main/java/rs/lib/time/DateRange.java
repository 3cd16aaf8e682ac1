/*
 * Stores a start and end time in milliseconds and tests whether a time falls on any day from the
 * start's day through the end's day. It compares whole day numbers, not exact instants.
 */
package rs.lib.time;

import rs.lib.AppLog;

public class DateRange {
    public long start;
    public long end;

    public DateRange(long s, long e)
    {
        // Bad arguments are only logged, and the range is still built from the given values.
        if(s==0 || e==0) {
            AppLog.logSevere("DateRange(), parameters are missing");
        }

        if(s > e) {
            AppLog.logSevere("DateRange(), \"start\" is more than \"end\"");
        }

        this.start = s;
        this.end = e;
    }

    public boolean contains(long v)
    {
        // "end" date corresponds to end of the day
        boolean result = TimeUtils.diffDays(v, this.start) >= 0 && TimeUtils.diffDays(v, this.end) <= 0;
        return result;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(TimeUtils.formatDateTime(this.start)).append(" - ").append(TimeUtils.formatDateTime(this.end));
        return sb.toString();
    }
}
