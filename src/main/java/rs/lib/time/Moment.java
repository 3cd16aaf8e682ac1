/*
 * Holds a point in time as GMT milliseconds plus a time zone in hours, and derives local time from
 * the two. In live mode, GMT is read from TimeUtils.getNow on each call; a successful setGmt,
 * local-time, local-date, local-day or real-hour assignment turns live mode off. Setters mark the
 * moment stale, and notifyChanged dispatches onChange only when it is stale and then clears the
 * flag. setGmt, setLocalDay and setTimeZone only mark it stale, so their callers must call
 * notifyChanged to publish the change. With localLock on and live off, setTimeZone shifts GMT so
 * that the local clock stays where it was.
 */
package rs.lib.time;

import com.crashlytics.android.Crashlytics;
import rs.lib.AppLog;
import rs.lib.event.EventDispatcher;
import rs.lib.util.ObjectUtils;

/**
 * Moment data class holds time within GMT and timezone plus additional information to use in time animation logic
 * It has Moment.onChange dispatcher that reports any modifications via notifyChanged method
 */
public class Moment {
    private boolean live = true; // if time is live, it will reflect changes within gmt
    private long gmt = 0; // always keep gmt proper
    private long localTime = 0; // could be out of sync if live
    /**
     * Offset from GMT in hours, which may be fractional, such as 5.5.
     */
    private float timeZone = 0;
    /**
     * Set to "day" by setLocalDay and cleared by goLive, setGmt, setLocalTimeMs and
     * setLocalRealHour; while it is set, setTimeZone re-applies the stored localTime.
     */
    private String dayPart = null;
    private boolean localLock = false; // when we want to treat localTime as "rubber time"

    public EventDispatcher onChange; // raised when moment has changed

    /**
     * System-clock time after which getCachedDayStart discards its cached value.
     */
    private float nextMidnightMs;
    /**
     * False means there are changes not yet published; notifyChanged dispatches only in that case.
     */
    private boolean valid = true;
    /**
     * Local time cached by getCachedDayStart; 0 means nothing is cached.
     */
    private long localDayGmt = 0;

    public Moment()
    {
        this(0);
    }

    public Moment(long gmt) {
        this.gmt = gmt;
        this.onChange = new EventDispatcher<>();
    }

    public void goLive()
    {
        // Only a switch from non-live to live notifies; going live also drops dayPart.
        if(!this.live) {
            this.live = true;
            this.dayPart = null;
            this.markStale();
            this.notifyChanged();
        }
    }

    public boolean isLive()
    {
        return this.live;
    }

    public void setTimeZone(float v)
    {
        if(Float.isNaN(v)==true) {
            AppLog.logSevere("Moment.set-timeZone(), v=" + v);
            return;
        }

        if(this.timeZone != v) {
            this.invalidateCache();
            // For example, changing the zone from 2 to 3 gives dt = (2-3)*3600000 = -3600000, so
            // GMT moves an hour earlier while local time (GMT plus zone) stays the same.
            if(this.localLock == true && !this.live)
            {
                // adjust gmt
                long dt = (long) ((this.timeZone - v) * 60 * 60000f);
                this.gmt += dt;
            }
            this.timeZone = v;
            // A moment pinned to a day part is re-pinned to its stored local time under the new
            // zone.
            if(this.dayPart != null) {
                this.setLocalInternal(this.localTime);
            }
        }
    }

    public float getTimeZone()
    {
        return this.timeZone;
    }

    public void setLocalLock(boolean b)
    {
        if(this.localLock != b) {
            this.markStale();
            this.localLock = b;
        }
    }

    public boolean getLocalLock()
    {
        return this.localLock;
    }

    /**
     * Zero, or any value under a year past the epoch, is reported and ignored, leaving the moment
     * unchanged, including its live flag.
     */
    public void setGmt(long _t) {
        // sanity check
        if(_t == 0 || _t<365L*24*60*60*1000) {
            Crashlytics.setLong("gmt", _t);
            Crashlytics.logException(new IllegalStateException("gmt is unexpected, skipped"));
            return;
        }

        // Live mode ends even when the value is the same, but only a different value marks the
        // moment stale.
        this.live = false;
        this.dayPart = null;
        if(this.gmt != _t) {
            this.gmt = _t;
            this.markStale();
        }
    }

    public long getGmt()
    {
        long r;
        // Live moments ignore the stored gmt and read the current time on every call.
        if(this.live == true)
        {
            r = TimeUtils.getNow();
            if(r==0)
                Crashlytics.logException(new IllegalStateException("gmt is NaN"));
        }
        else
        {
            if(this.gmt == 0)
            {
                Crashlytics.setBool("myIsLive", this.live);
                Crashlytics.logException(new IllegalStateException("myGmt is NaN"));
            }
            r = this.gmt;
        }
        return r;
    }

    public long getTime()
    {
        return this.getGmt();
    }
    public void setLocalTime(long ms) { this.setLocalTimeMs(ms); }

    public void setLocalTimeMs(long ms)
    {
        // Values under one day are reported but still applied.
        if(ms<24*60*60*1000) {
            Crashlytics.setLong("localTimeMs", ms);
            Crashlytics.logException(new IllegalStateException("localTimeMs less than a day"));
        }

        this.setLocalInternal(ms);
        this.dayPart = null;
        this.notifyChanged();
    }

    public long getLocalTimeMs()
    {
        // The zone shift is in whole milliseconds; for example, zone -3.5 gives dt = -12600000.
        long r = this.getTime();
        // shift by timezone
        long dt = (long) (this.timeZone * (60*60*1000));
        r = r + dt;

        return r;
    }

    public void setLocalInternal(long ms)
    {
        // Any local assignment leaves live mode, even when GMT does not change.
        this.live = false;

        long gmt = TimeUtils.localToGmt(ms, timeZone);
        if(gmt==0)
            Crashlytics.logException(new IllegalStateException("gmt is NaN"));

        if(this.gmt != gmt) {
            this.gmt = gmt;
            this.markStale();
        }
    }

    /**
     * Goes through getGmt, so a live moment gives the current local time.
     */
    public long computeLocalTime()
    {
        return TimeUtils.gmtToLocal(this.getGmt(), this.timeZone);
    }

    public long getLocalTime()
    {
        // Reads the stored gmt directly rather than through getGmt, and also overwrites the
        // localTime field; getCurrentLocalTime chooses between this and computeLocalTime based on
        // live.
        this.localTime = this.gmt + (long) (this.timeZone*(60*60*1000));
        return this.localTime;
    }

    public long getCurrentLocalTime()
    {
        return this.live==true ? this.computeLocalTime() : this.getLocalTime();
    }

    public long getDayStart()
    {
        // Start of the local day, in local milliseconds.
        long t = this.computeLocalTime();
        if(t<365L*24*60*60*1000) {
            Crashlytics.setString("t", "" + t);
            Crashlytics.logException(new IllegalStateException("t < year"));
        }
        return TimeUtils.getDayStart(t);
    }

    public void setLocalDate(long ms)
    {
        // Keeps the current local time of day and moves it onto the day of ms; for example, a
        // local time of 10:30 and ms on day D give D at 10:30.
        long localNow = this.getCurrentLocalTime();
        long ds = (long) Math.floor(ms / (24*60*60*1000)) * (24*60*60*1000);
        long localTime = localNow % (24*60*60*1000) + ds;
        this.setLocalInternal(localTime);
    }

    public void setLocalDay(long ms)
    {
        // Pins to 15:00 local time on the given day; a repeat call for the same day while already
        // in "day" mode does nothing.
        ms = TimeUtils.floorToDay(ms) + 15*60*60*1000;
        if(this.live || !ObjectUtils.equal(this.dayPart, "day") || this.localTime != ms) {
            this.localTime = ms;
            this.setLocalInternal(this.localTime);

            this.dayPart = "day";
            this.markStale();
        }
    }

    public String getDayPart()
    {
        return this.dayPart;
    }

    public void setLocalRealHour(float h)
    {
        // For a live moment, the day is taken from the current time.
        if(this.live==true) {
            this.gmt = TimeUtils.getNow();
        }

        long localNow = TimeUtils.gmtToLocal(this.gmt, this.timeZone);
        long localTime = TimeUtils.getDayStart(localNow);
        // For example, h = 13.25 gives 47700000 ms into the day; 24 or more is capped at the last
        // millisecond of the day.
        long timeInDay = (long) Math.floor(h*(60*60*1000));

        if(timeInDay >= 24 * 60 * 60 * 1000) {
            timeInDay = 24 * 60 * 60 * 1000 - 1;
        }

        localTime += timeInDay;
        this.gmt = TimeUtils.localToGmt(localTime, timeZone);

        if(gmt == 0 || gmt<365L*24*60*60*1000) {
            Crashlytics.setLong("gmt", gmt);
            Crashlytics.logException(new IllegalStateException("gmt is unexpected, skipped"));
            return;
        }

        this.live = false;
        this.dayPart = null;
        this.markStale();
        this.notifyChanged();

    }

    public float getLocalRealHour()
    {
        // Hour of the local day as a fraction; for example, local 18:45 gives 18.75.
        long localTime = this.getCurrentLocalTime();
        long timeInDay = localTime % (24*60*60*1000);
        float h = timeInDay / (60 * 60 * 1000f);
        return h;
    }

    public void assign(Moment moment)
    {
        if(moment == null) {
            AppLog.logSevere("Moment.assign(), moment missing");
            return;
        }

        // Skips the copy when equals holds, which for live moments compares only the live flag and
        // the zone.
        if(this.equals(moment)) {
            return;
        }

        this.gmt = moment.gmt;
        if(moment.live==false && (this.gmt == 0 || this.gmt<365L*24*60*60*1000)) {
            Crashlytics.setLong("gmt", this.gmt);
            Crashlytics.logException(new IllegalStateException("gmt is unexpected, skipped"));
        }
        this.localTime = moment.localTime;
        this.live = moment.live;
        this.dayPart = moment.dayPart;
        this.timeZone = moment.timeZone;
        this.localLock = moment.localLock;

        // Forced stale so that assigning always dispatches onChange.
        this.valid = false;
        this.notifyChanged();
    }

    @Override
    public boolean equals(Object o)
    {
        // Live moments are equal when their zones match, since both read the current time;
        // otherwise GMT must match as well. localLock and dayPart are not compared.
        Moment m = ((Moment) o);

        if(this.live != m.live) {
            return false;
        }

        if(this.live == true)
        {
            return this.timeZone == m.timeZone ? true : false;
        }

        return this.gmt == m.gmt && this.timeZone == m.timeZone ? true : false;
    }

    public boolean notifyChanged()
    {
        // Returns whether an event was dispatched.
        if(this.valid) {
            return false;
        } else {
            this.valid = true;
            this.onChange.dispatch(null);
            return true;
        }
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        if(this.isLive())
            sb.append("live\n");
        sb.append("gmt=").append(TimeUtils.formatDateTime(this.getGmt())).append("\n");
        sb.append("local=").append(TimeUtils.formatDateTime(this.computeLocalTime())).append("\n");
        sb.append("timeZone=").append(this.getTimeZone()).append("\n");
        if(this.getLocalLock())
            sb.append("localLock\n");
        sb.append("dayPart=").append(this.dayPart).append("\n");

        return sb.toString();
    }

    public boolean isToday(){
        // Compares the local day number of this moment with that of the present in the same zone.
        long now = TimeUtils.getLocalTimeAt(this.getTimeZone());
        return TimeUtils.diffDays(getCurrentLocalTime(), now)==0;
    }

    public boolean isTomorrow(){
        long now = TimeUtils.getLocalTimeAt(this.getTimeZone());
        return TimeUtils.diffDays(getCurrentLocalTime(), now + 24*60*60*1000)==0;
    }

    private void markStale()
    {
        this.valid = false;
    }

    /**
     * Besides marking the moment stale, clears localDayGmt so that getCachedDayStart recomputes
     * it.
     */
    public void invalidateCache() {
        this.markStale();
        this.localDayGmt = 0;
    }

    public boolean isLocalDayCached()
    {
        // True when this moment's local day equals the day of the cached local time.
        return TimeUtils.diffDays(this.getCurrentLocalTime(), this.getCachedDayStart())==0;
    }

    public long getCachedDayStart()
    {
        // Once the system clock passes the stored next midnight, the cache is dropped.
        if(Float.isNaN(nextMidnightMs)==false && nextMidnightMs <= System.currentTimeMillis()) {
            this.localDayGmt = 0;
        }

        if(localDayGmt == 0)
        {
            this.localDayGmt = TimeUtils.getLocalTimeAt(this.timeZone);
            // The milliseconds left in the local day are added to the system clock; for example, a
            // local time of 20:00 leaves 14400000.
            nextMidnightMs = 24*60*60*1000 - localDayGmt % (24*60*60*1000) + System.currentTimeMillis();
            TimeUtils.getDayStart(localDayGmt);
        }

        return this.localDayGmt;
    }
}
