/*
 * Holds one instance as separate date and time fields plus a state, converts them to and from
 * Calendar, and reads and writes the instances table through a ContentResolver. readAll is the
 * shared cursor-to-list loop that Alarm also uses. Query results come back ordered by due time,
 * and the write methods report success only when exactly one row changed.
 */
package yo.alarm.lib.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Function;

import yo.alarm.lib.data.AlarmStore;

/**
 * One ring of an alarm: the moment it is due and where it stands (waiting, ringing, snoozed,
 * dismissed).
 */
public class AlarmRecord {
    /**
     * State of a new instance waiting for its time; the store uses the same value as the column
     * default.
     */
    public static final int SILENT_STATE = 0;
    public static final int SNOOZE_STATE = 4;
    public static final int FIRED_STATE = 5;
    public static final int MISSED_STATE = 6;
    public static final int DISMISSED_STATE = 7;

    public long id = -1;
    public long alarmId = -1;
    /**
     * The due moment to the minute; month holds Calendar.MONTH, which is 0 based, so toString adds
     * 1 for display.
     */
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minutes;
    public int state = SILENT_STATE;

    public Calendar getAlarmTime() {
        // Built in the default time zone, with seconds and milliseconds zeroed so the result falls
        // exactly on the minute.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public void setAlarmTime(Calendar c) {
        // Seconds are dropped; a Calendar at 7:10:45 is stored as 7:10.
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minutes = c.get(Calendar.MINUTE);
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(AlarmStore.Instances.CONTENT_URI, id);
    }

    private ContentValues toValues() {
        ContentValues v = new ContentValues();
        v.put(AlarmStore.Instances.ALARM_ID, alarmId);
        v.put(AlarmStore.Instances.YEAR, year);
        v.put(AlarmStore.Instances.MONTH, month);
        v.put(AlarmStore.Instances.DAY, day);
        v.put(AlarmStore.Instances.HOUR, hour);
        v.put(AlarmStore.Instances.MINUTES, minutes);
        v.put(AlarmStore.Instances.STATE, state);
        return v;
    }

    private static AlarmRecord fromCursor(Cursor c) {
        AlarmRecord r = new AlarmRecord();
        r.id = c.getLong(c.getColumnIndexOrThrow(AlarmStore.Instances._ID));
        r.alarmId = c.getLong(c.getColumnIndexOrThrow(AlarmStore.Instances.ALARM_ID));
        r.year = c.getInt(c.getColumnIndexOrThrow(AlarmStore.Instances.YEAR));
        r.month = c.getInt(c.getColumnIndexOrThrow(AlarmStore.Instances.MONTH));
        r.day = c.getInt(c.getColumnIndexOrThrow(AlarmStore.Instances.DAY));
        r.hour = c.getInt(c.getColumnIndexOrThrow(AlarmStore.Instances.HOUR));
        r.minutes = c.getInt(c.getColumnIndexOrThrow(AlarmStore.Instances.MINUTES));
        r.state = c.getInt(c.getColumnIndexOrThrow(AlarmStore.Instances.STATE));
        return r;
    }

    public static AlarmRecord getById(ContentResolver cr, long id) {
        // Unsaved ids, and the -1 that a missing intent extra reads as, return null without a
        // query.
        if (id < 0) return null;
        List<AlarmRecord> found = readAll(cr.query(ContentUris.withAppendedId(AlarmStore.Instances.CONTENT_URI, id), AlarmStore.Instances.COLUMNS, null, null, null), AlarmRecord::fromCursor);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Each row of the cursor as the reader makes it, the cursor then closed; a null cursor gives none. */
    public static <T> List<T> readAll(Cursor c, Function<Cursor, T> reader) {
        List<T> result = new ArrayList<>();
        if (c == null) return result;
        // The finally block closes the cursor even when the reader throws.
        try {
            while (c.moveToNext()) result.add(reader.apply(c));
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * The instances matching the selection (all for a null selection), earliest first. Arguments
     * are ignored when there is no selection.
     */
    public static List<AlarmRecord> query(ContentResolver cr, String selection, String... selectionArgs) {
        // These columns are numeric, so sorting by them in this order gives chronological order.
        return readAll(cr.query(AlarmStore.Instances.CONTENT_URI, AlarmStore.Instances.COLUMNS, selection, selection == null ? null : selectionArgs,
                AlarmStore.Instances.YEAR + ", " + AlarmStore.Instances.MONTH + ", " + AlarmStore.Instances.DAY + ", "
                        + AlarmStore.Instances.HOUR + ", " + AlarmStore.Instances.MINUTES), AlarmRecord::fromCursor);
    }

    public static List<AlarmRecord> getByAlarmId(ContentResolver cr, long alarmId) {
        // The alarm id is passed as an argument to the "alarm_id=?" selection.
        return query(cr, AlarmStore.Instances.ALARM_ID + "=?", Long.toString(alarmId));
    }

    public static AlarmRecord insert(ContentResolver cr, AlarmRecord record) {
        Uri uri = cr.insert(AlarmStore.Instances.CONTENT_URI, record.toValues());
        // The new row id is parsed from the uri the store returns.
        record.id = ContentUris.parseId(uri);
        return record;
    }

    public static boolean update(ContentResolver cr, AlarmRecord record) {
        // False for an unsaved record without touching the store; otherwise true only when exactly
        // one row changed.
        return record.id != -1 && cr.update(record.getUri(), record.toValues(), null, null) == 1;
    }

    public static boolean delete(ContentResolver cr, long id) {
        // Follows the same rule as update, but takes a row id rather than a record.
        return id != -1 && cr.delete(ContentUris.withAppendedId(AlarmStore.Instances.CONTENT_URI, id), null, null) == 1;
    }

    @Override
    public String toString() {
        return "AlarmRecord{id=" + id + ", alarmId=" + alarmId + ", " + year + "-" + (month + 1) + "-" + day + " " + hour + ":" + minutes + ", state=" + state + "}";
    }
}
