/*
 * Stores alarms and their instances in a SQLite database and serves them as a content provider. A
 * UriMatcher maps each uri to a table and, for item uris, to a row id that is folded into the
 * selection. query, insert, update and delete all go through that mapping and reject unknown uris.
 * Each instance row points at its alarm through a cascading foreign key. After every write the
 * changed uri is notified, and for instance changes the alarms uri is notified as well.
 */
package yo.alarm.lib.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import yo.alarm.lib.provider.ProviderRegistry;

/**
 * The alarm clock's store: a content provider over two tables, the alarms the user set and the
 * instances (the next ring of each enabled alarm). Every change is announced on both the changed
 * row's uri and the alarms uri, so that one observer of the alarms sees all changes.
 */
public class AlarmStore extends ContentProvider {
    private static final String DATABASE_NAME = "alarms.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Codes returned by the matcher; the even ones are item uris that end in a numeric row id.
     */
    private static final int ALARMS = 1;
    private static final int ALARMS_ID = 2;
    private static final int INSTANCES = 3;
    private static final int INSTANCES_ID = 4;

    /** The alarms the user set. */
    public static final class Alarms implements BaseColumns {
        public static final String TABLE = "alarms";
        public static final Uri CONTENT_URI = Uri.parse("content://" + ProviderRegistry.getAuthority() + "/" + TABLE);
        public static final String HOUR = "hour";
        public static final String MINUTES = "minutes";
        public static final String ENABLED = "enabled";
        /** Days the alarm repeats on, bit 0 Monday ... bit 6 Sunday; 0 rings once. */
        public static final String DAYS_OF_WEEK = "daysofweek";
        public static final String VIBRATE = "vibrate";
        public static final String LABEL = "label";
        /**
         * Projection used when reading alarms; its order does not matter because readers look
         * columns up by name.
         */
        public static final String[] COLUMNS = {_ID, HOUR, MINUTES, ENABLED, DAYS_OF_WEEK, VIBRATE, LABEL};
    }

    /** The next ring of an alarm, with its state. */
    public static final class Instances implements BaseColumns {
        public static final String TABLE = "instances";
        public static final Uri CONTENT_URI = Uri.parse("content://" + ProviderRegistry.getAuthority() + "/" + TABLE);
        /**
         * References alarms._id; deleting an alarm row deletes its instances through the cascade.
         */
        public static final String ALARM_ID = "alarm_id";
        public static final String YEAR = "year";
        /**
         * Holds the Calendar.MONTH value, so January is 0.
         */
        public static final String MONTH = "month";
        public static final String DAY = "day";
        public static final String HOUR = "hour";
        public static final String MINUTES = "minutes";
        /**
         * Defaults to 0, which is AlarmRecord.SILENT_STATE, for a new instance.
         */
        public static final String STATE = "alarm_state";
        public static final String[] COLUMNS = {_ID, ALARM_ID, YEAR, MONTH, DAY, HOUR, MINUTES, STATE};
    }

    /**
     * Both fields are built in onCreate, and every other method relies on them.
     */
    private UriMatcher matcher;
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        String authority = ProviderRegistry.getAuthority();
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, Alarms.TABLE, ALARMS);
        // "#" matches only digits, so an item uri always has a parseable row id.
        matcher.addURI(authority, Alarms.TABLE + "/#", ALARMS_ID);
        matcher.addURI(authority, Instances.TABLE, INSTANCES);
        matcher.addURI(authority, Instances.TABLE + "/#", INSTANCES_ID);
        // Creating the helper does not open the database; the file is made on the first
        // getReadableDatabase or getWritableDatabase call.
        helper = new OpenHelper(getContext());
        return true;
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once, when the database file is first created.
            db.execSQL("CREATE TABLE " + Alarms.TABLE + " ("
                    + Alarms._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Alarms.HOUR + " INTEGER NOT NULL, "
                    + Alarms.MINUTES + " INTEGER NOT NULL, "
                    + Alarms.ENABLED + " INTEGER NOT NULL DEFAULT 1, "
                    + Alarms.DAYS_OF_WEEK + " INTEGER NOT NULL DEFAULT 0, "
                    + Alarms.VIBRATE + " INTEGER NOT NULL DEFAULT 1, "
                    + Alarms.LABEL + " TEXT)");
            db.execSQL("CREATE TABLE " + Instances.TABLE + " ("
                    + Instances._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Instances.ALARM_ID + " INTEGER REFERENCES " + Alarms.TABLE + "(" + Alarms._ID + ") ON DELETE CASCADE, "
                    + Instances.YEAR + " INTEGER NOT NULL, "
                    + Instances.MONTH + " INTEGER NOT NULL, "
                    + Instances.DAY + " INTEGER NOT NULL, "
                    + Instances.HOUR + " INTEGER NOT NULL, "
                    + Instances.MINUTES + " INTEGER NOT NULL, "
                    + Instances.STATE + " INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            // SQLite leaves foreign keys off by default, so each connection turns them on here
            // before it is used.
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * Both uri forms of a table map to that table; null marks an unknown uri, which callers turn
     * into an exception.
     */
    private String tableOf(int match) {
        switch (match) {
            case ALARMS:
            case ALARMS_ID:
                return Alarms.TABLE;
            case INSTANCES:
            case INSTANCES_ID:
                return Instances.TABLE;
            default:
                return null;
        }
    }

    /** Adds the row id of an item uri to the selection, as a parameter. */
    private static String withId(Uri uri, String selection) {
        // Example: instances/12 with the selection "alarm_state=?" gives "_id=12 AND
        // (alarm_state=?)"; the parentheses keep an OR in the caller's selection from escaping the
        // id test.
        String byId = BaseColumns._ID + "=" + ContentUris.parseId(uri);
        return selection == null || selection.length() == 0 ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matcher.match(uri);
        String table = tableOf(match);
        if (table == null) throw new IllegalArgumentException("Unknown uri " + uri);
        if (match == ALARMS_ID || match == INSTANCES_ID) selection = withId(uri, selection);
        // Arguments without a selection are dropped, so the database is not handed values for
        // placeholders that do not exist.
        if (selection == null) selectionArgs = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        Cursor c = qb.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        if (c != null && getContext() != null) {
            // The cursor is tied to the uri it was asked for and can reload when notifyChange
            // announces a write there.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case ALARMS:
                return "vnd.android.cursor.dir/alarms";
            case ALARMS_ID:
                return "vnd.android.cursor.item/alarms";
            case INSTANCES:
                return "vnd.android.cursor.dir/instances";
            case INSTANCES_ID:
                return "vnd.android.cursor.item/instances";
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = matcher.match(uri);
        // Only table uris accept inserts; the new row id comes from the database.
        if (match != ALARMS && match != INSTANCES) throw new IllegalArgumentException("Cannot insert into " + uri);
        long id = helper.getWritableDatabase().insert(tableOf(match), null, values);
        // A negative id means the row was not written, for example when a NOT NULL column without
        // a default has no value.
        if (id < 0) throw new IllegalStateException("Insert failed for " + uri);
        Uri result = ContentUris.withAppendedId(uri, id);
        notifyChange(result);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = matcher.match(uri);
        String table = tableOf(match);
        if (table == null) throw new IllegalArgumentException("Unknown uri " + uri);
        if (match == ALARMS_ID || match == INSTANCES_ID) selection = withId(uri, selection);
        if (selection == null) selectionArgs = null;
        int count = helper.getWritableDatabase().delete(table, selection, selectionArgs);
        // Notified whatever the count, even when no row was deleted.
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = matcher.match(uri);
        String table = tableOf(match);
        if (table == null) throw new IllegalArgumentException("Unknown uri " + uri);
        if (match == ALARMS_ID || match == INSTANCES_ID) selection = withId(uri, selection);
        if (selection == null) selectionArgs = null;
        int count = helper.getWritableDatabase().update(table, values, selection, selectionArgs);
        // As with delete, observers are told of the change even when no row matched.
        notifyChange(uri);
        return count;
    }

    private void notifyChange(Uri uri) {
        if (getContext() == null) return;
        getContext().getContentResolver().notifyChange(uri, null);
        // Alarm uris already start with the alarms uri; any other uri (an instance uri) also
        // notifies the alarms uri, so observers of alarms hear instance changes too.
        if (!uri.toString().startsWith(Alarms.CONTENT_URI.toString())) {
            getContext().getContentResolver().notifyChange(Alarms.CONTENT_URI, null);
        }
    }
}
