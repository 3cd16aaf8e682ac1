/*
 * Holds the app's single Room database, "options.db", built by init() and reached afterwards
 * through geti(). Room implements the four abstract DAO getters. Three migrations take an existing
 * file from schema version 1 to 4, each creating the tables added in that step.
 */
package yo.lib.model.database;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import rs.lib.AppLog;
import rs.lib.Engine;

import yo.lib.model.appdata.AppdataDao;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.location.database.LocationDao;

public abstract class OptionsDatabase extends RoomDatabase {
    private static final String LOG_TAG = "OptionsDatabase";
    /**
     * Null until init runs; geti returns it as is, so callers reaching it before init get null.
     */
    private static OptionsDatabase ourInstance;

	public static OptionsDatabase geti() {
		return ourInstance;
	}

	public static void init(){
		// A second init throws Error instead of building another instance over the same file.
		if (ourInstance != null) throw new Error("Already initialized");
		initializeDatabase();
	}

	private static void initializeDatabase(){
		long t = System.currentTimeMillis();
        String name = "options.db";
        AppLog.logFormatted(LOG_TAG, "initializeDatabase: %s ...", name);
        // Migrations are registered in chain order, so a version 1 database runs 1→2, 2→3 and 3→4
        // in sequence when Room upgrades it.
        ourInstance = Room.databaseBuilder(Engine.getInstance().getContext(), OptionsDatabase.class, name)
			.addMigrations(MIGRATION_1_2)
            .addMigrations(MIGRATION_2_3)
            .addMigrations(MIGRATION_3_4)
			.build();

        // The timing covers only building the database object with the builder.
        AppLog.logFormatted(LOG_TAG, "initializeDatabase: finished in time %d ms", System.currentTimeMillis()-t);
    }

    public abstract ShowcaseDao showcaseDao();

    public abstract LandscapeDao landscapeDao();

    public abstract AppdataDao appdataDao();

	public abstract LocationDao locationDao();

	private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
		@Override
		public void migrate(SupportSQLiteDatabase database) {
			database.execSQL("CREATE TABLE landscape_showcase (id INTEGER NOT NULL, timestamp TEXT NOT NULL, group_count INTEGER NOT NULL, is_first_load INTEGER NOT NULL, version_check_timestamp INTEGER NOT NULL, PRIMARY KEY(`id`))");
			// ON DELETE CASCADE removes a showcase's group rows when that showcase is deleted,
			// provided foreign-key enforcement is on.
			database.execSQL("CREATE TABLE landscape_group (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, group_id INTEGER NOT NULL, showcase_id INTEGER NOT NULL, server_json TEXT NOT NULL, local_json TEXT NOT NULL, FOREIGN KEY (showcase_id) REFERENCES landscape_showcase (id)  ON DELETE CASCADE)");
			database.execSQL("CREATE INDEX idx_showcase_id ON landscape_group (showcase_id)");
			// The unique index allows at most one landscape_group row per group_id.
			database.execSQL("CREATE UNIQUE INDEX idx_group_id ON landscape_group (group_id)");
		}
	};

	private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
		@Override
		public void migrate(SupportSQLiteDatabase database) {
			// IF NOT EXISTS keeps this step from failing when a landscape table is already
			// present.
			database.execSQL("CREATE TABLE IF NOT EXISTS landscape (landscape_id TEXT NOT NULL, is_new INTEGER NOT NULL, is_notified INTEGER NOT NULL, is_reload_pending INTEGER NOT NULL, timestamp INTEGER NOT NULL, portrait_info TEXT, landscape_info TEXT, files_expiration_gmt INTEGER NOT NULL, PRIMARY KEY(landscape_id))");
		}
	};

	private static final Migration MIGRATION_3_4 = new Migration(3, 4) {
		@Override
		public void migrate(SupportSQLiteDatabase database) {
			// file_path is the key that AppdataDao_Impl's INSERT OR REPLACE and DELETE match on;
			// expiration_gmt holds the formatted date-time string written by AppdataRepository.
			database.execSQL("CREATE TABLE IF NOT EXISTS appdata_files (file_path TEXT NOT NULL, expiration_gmt TEXT NOT NULL, PRIMARY KEY(file_path))");
			database.execSQL("CREATE UNIQUE INDEX index_appdata_files_file_path ON appdata_files (file_path)");
		}
	};
}
