/*
 * Holds one user alarm in memory and works out its next ring. The week days live in a 7 bit mask
 * that is read and written through toBit. getNextAlarmTime walks forward to the first matching
 * day, and createInstanceAfter wraps that time in an unsaved AlarmRecord. Static methods read and
 * write the alarms table through a ContentResolver, mapping rows to objects by column name.
 */
package yo.alarm.lib.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;
import java.util.List;

import yo.alarm.lib.data.AlarmStore;
import yo.alarm.lib.provider.AlarmRecord;

/**
 * An alarm the user set: a time of day, the week days it repeats on (none: it rings once), and
 * whether it is on.
 */
public class Alarm {
    /**
     * -1 until addAlarm stores the alarm; updateAlarm and deleteAlarm refuse -1.
     */
    public long id = -1;
    public int hour;
    public int minutes;
    public boolean enabled = true;
    /** Bit 0 Monday ... bit 6 Sunday. */
    public int daysOfWeek;
    public boolean vibrate = true;
    public String label;

    public Alarm() {
    }

    public Alarm(int hour, int minutes) {
        this.hour = hour;
        this.minutes = minutes;
    }

    public boolean isRepeating() {
        return daysOfWeek != 0;
    }

    /** Whether the alarm repeats on the Calendar.DAY_OF_WEEK day. */
    public boolean isRepeatingOn(int calendarDay) {
        return (daysOfWeek & (1 << toBit(calendarDay))) != 0;
    }

    public void setRepeatingOn(int calendarDay, boolean on) {
        int bit = 1 << toBit(calendarDay);
        daysOfWeek = on ? daysOfWeek | bit : daysOfWeek & ~bit;
    }

    /** Calendar.MONDAY (2) gives bit 0 ... Calendar.SUNDAY (1) gives bit 6. */
    private static int toBit(int calendarDay) {
        // Shifts Calendar's Sunday-first numbering to Monday first: Monday 2 gives 0, Saturday 7
        // gives 12 % 7 = 5, Sunday 1 gives 6.
        return (calendarDay + 5) % 7;
    }

    /**
     * The first time after the given moment at which the alarm rings: today at its time if that is
     * still ahead, else the next day; a repeating alarm moves on to its next repeat day.
     */
    public Calendar getNextAlarmTime(Calendar after) {
        // A copy in the caller's time zone, so the Calendar passed in is left unchanged.
        Calendar next = Calendar.getInstance(after.getTimeZone());
        next.setTimeInMillis(after.getTimeInMillis());
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minutes);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Equal times count as past, so the result is always strictly later than the given moment.
        if (!next.after(after)) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        if (isRepeating()) {
            int guard = 0;
            // Example: a weekday 7:00 alarm asked after Saturday 8:00 starts at Saturday 7:00,
            // moves to Sunday because that time is past, then to Monday because Sunday is off. The
            // guard stops the walk after seven extra days.
            while (!isRepeatingOn(next.get(Calendar.DAY_OF_WEEK)) && guard++ < 7) {
                next.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        return next;
    }

    /** A new instance (not stored) for the alarm's next ring after the given moment. */
    public AlarmRecord createInstanceAfter(Calendar after) {
        AlarmRecord record = new AlarmRecord();
        record.alarmId = id;
        // The state keeps its default SILENT_STATE, and the id stays -1 until AlarmRecord.insert.
        record.setAlarmTime(getNextAlarmTime(after));
        return record;
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(AlarmStore.Alarms.CONTENT_URI, id);
    }

    private ContentValues toValues() {
        ContentValues v = new ContentValues();
        v.put(AlarmStore.Alarms.HOUR, hour);
        v.put(AlarmStore.Alarms.MINUTES, minutes);
        v.put(AlarmStore.Alarms.ENABLED, enabled ? 1 : 0);
        v.put(AlarmStore.Alarms.DAYS_OF_WEEK, daysOfWeek);
        v.put(AlarmStore.Alarms.VIBRATE, vibrate ? 1 : 0);
        v.put(AlarmStore.Alarms.LABEL, label);
        return v;
    }

    private static Alarm fromCursor(Cursor c) {
        Alarm a = new Alarm();
        a.id = c.getLong(c.getColumnIndexOrThrow(AlarmStore.Alarms._ID));
        a.hour = c.getInt(c.getColumnIndexOrThrow(AlarmStore.Alarms.HOUR));
        a.minutes = c.getInt(c.getColumnIndexOrThrow(AlarmStore.Alarms.MINUTES));
        // Any stored value other than 1 reads as false.
        a.enabled = c.getInt(c.getColumnIndexOrThrow(AlarmStore.Alarms.ENABLED)) == 1;
        a.daysOfWeek = c.getInt(c.getColumnIndexOrThrow(AlarmStore.Alarms.DAYS_OF_WEEK));
        a.vibrate = c.getInt(c.getColumnIndexOrThrow(AlarmStore.Alarms.VIBRATE)) == 1;
        a.label = c.getString(c.getColumnIndexOrThrow(AlarmStore.Alarms.LABEL));
        return a;
    }

    /** All alarms, earliest time of day first. */
    public static List<Alarm> getAlarms(ContentResolver cr) {
        // Sorted by time of day, with the id breaking ties between alarms set for the same minute.
        return AlarmRecord.readAll(cr.query(AlarmStore.Alarms.CONTENT_URI, AlarmStore.Alarms.COLUMNS, null, null,
                AlarmStore.Alarms.HOUR + ", " + AlarmStore.Alarms.MINUTES + ", " + AlarmStore.Alarms._ID), Alarm::fromCursor);
    }

    public static Alarm getAlarm(ContentResolver cr, long id) {
        List<Alarm> found = AlarmRecord.readAll(cr.query(ContentUris.withAppendedId(AlarmStore.Alarms.CONTENT_URI, id), AlarmStore.Alarms.COLUMNS, null, null, null), Alarm::fromCursor);
        return found.isEmpty() ? null : found.get(0);
    }

    public static Alarm addAlarm(ContentResolver cr, Alarm alarm) {
        Uri uri = cr.insert(AlarmStore.Alarms.CONTENT_URI, alarm.toValues());
        // The id is taken from the row uri the store returns.
        alarm.id = ContentUris.parseId(uri);
        return alarm;
    }

    public static boolean updateAlarm(ContentResolver cr, Alarm alarm) {
        if (alarm.id == -1) return false;
        // True only when exactly one row changed.
        return cr.update(alarm.getUri(), alarm.toValues(), null, null) == 1;
    }

    /** Deletes the alarm; its instances go with it. */
    public static boolean deleteAlarm(ContentResolver cr, long id) {
        if (id == -1) return false;
        // Instance rows are deleted first, by alarm id, and the alarm row follows.
        cr.delete(AlarmStore.Instances.CONTENT_URI, AlarmStore.Instances.ALARM_ID + "=?", new String[]{Long.toString(id)});
        return cr.delete(ContentUris.withAppendedId(AlarmStore.Alarms.CONTENT_URI, id), null, null) == 1;
    }

    @Override
    public String toString() {
        return "Alarm{id=" + id + ", " + hour + ":" + (minutes < 10 ? "0" : "") + minutes + ", enabled=" + enabled + ", days=" + daysOfWeek + "}";
    }
}
