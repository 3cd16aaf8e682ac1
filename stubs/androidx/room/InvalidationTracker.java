// Stand-in for androidx.room (the runtime is an AAR, not served as a jar): keeps the tables a database
// watches. Nothing here observes tables (no LiveData queries), so it only records them.
package androidx.room;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class InvalidationTracker {
    final RoomDatabase mDatabase;
    final Set<String> mTableNames = new HashSet<>();
    volatile boolean mInitialized;

    public InvalidationTracker(RoomDatabase database, Map<String, String> shadowTablesMap,
                               Map<String, Set<String>> viewTables, String... tableNames) {
        mDatabase = database;
        for (String name : tableNames) {
            mTableNames.add(name.toLowerCase(Locale.US));
        }
    }

    void internalInit(SupportSQLiteDatabase database) {
        // This stub only sets the flag, unlike Room, whose tracker also creates its temporary
        // modification-log table on this database here.
        mInitialized = true;
    }
}
