/*
 * Room database with five tables: location, landscape_showcase, landscape_group, landscape and
 * appdata_files. createOpenHelper wraps a RoomOpenHelper callback around the configuration's
 * SQLite helper factory. That callback creates or drops the schema, checks an existing schema
 * against the expected one and, on open, turns on foreign keys and starts the invalidation
 * tracker. clearAllTables empties every table, and each DAO accessor lazily builds one DAO that
 * reuses this database object.
 */
package yo.lib.model.database;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.RoomOpenHelper;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import yo.lib.model.appdata.AppdataDao;
import yo.lib.model.appdata.AppdataDao_Impl;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.LandscapeDao_Impl;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.landscape.cache.ShowcaseDao_Impl;
import yo.lib.model.location.database.LocationDao;
import yo.lib.model.location.database.LocationDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OptionsDatabase_Impl extends OptionsDatabase {
  // Each of the four DAO fields stays null until its accessor is first called. They are volatile
  // so the unlocked null check in the accessors sees a fully built instance published by another
  // thread.
  private volatile LocationDao _locationDao;

  private volatile ShowcaseDao _showcaseDao;

  private volatile LandscapeDao _landscapeDao;

  private volatile AppdataDao _appdataDao;

  // Builds the helper Room opens the file through. The delegate's callbacks run only when that
  // helper opens the database, not when this method returns.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's argument 4 is the schema version. The two strings passed after the delegate
    // are the identity hash and the legacy hash. On open, RoomOpenHelper compares the hash stored
    // in room_master_table with them, so the first must stay equal to the value inserted at the
    // end of createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // locationId is both the primary key and covered by a separate unique index. Validation
        // expects both, so removing either here would fail onValidateSchema.
        db.execSQL("CREATE TABLE IF NOT EXISTS `location` (`locationId` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`locationId`))");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_location_locationId` ON `location` (`locationId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `landscape_showcase` (`id` INTEGER NOT NULL, `timestamp` TEXT NOT NULL, `group_count` INTEGER NOT NULL, `is_first_load` INTEGER NOT NULL, `version_check_timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `landscape_group` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `group_id` INTEGER NOT NULL, `showcase_id` INTEGER NOT NULL, `server_json` TEXT NOT NULL, `local_json` TEXT NOT NULL, FOREIGN KEY(`showcase_id`) REFERENCES `landscape_showcase`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_showcase_id` ON `landscape_group` (`showcase_id`)");
        // Unique index, so no two group rows may share a group_id, even under different showcases.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `idx_group_id` ON `landscape_group` (`group_id`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `landscape` (`landscape_id` TEXT NOT NULL, `is_new` INTEGER NOT NULL, `is_notified` INTEGER NOT NULL, `is_reload_pending` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `portrait_info` TEXT, `landscape_info` TEXT, `files_expiration_gmt` INTEGER NOT NULL, PRIMARY KEY(`landscape_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `appdata_files` (`file_path` TEXT NOT NULL, `expiration_gmt` TEXT NOT NULL, PRIMARY KEY(`file_path`))");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_appdata_files_file_path` ON `appdata_files` (`file_path`)");
        // Bookkeeping table for Room. INSERT OR REPLACE on the fixed id 42 keeps exactly one hash
        // row, however often the table is created.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b9ad7cc81b5fea15dc53a6e0b9832630')");
      }

      // Drops the five data tables for a destructive migration, then lets each registered callback
      // react. room_master_table is left in place here.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `location`");
        db.execSQL("DROP TABLE IF EXISTS `landscape_showcase`");
        db.execSQL("DROP TABLE IF EXISTS `landscape_group`");
        db.execSQL("DROP TABLE IF EXISTS `landscape`");
        db.execSQL("DROP TABLE IF EXISTS `appdata_files`");
        // mCallbacks is null when no callbacks were registered, so the loop is guarded. It
        // iterates by index in registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Only notifies callbacks. The tables themselves are made in createAllTables, which
      // RoomOpenHelper runs for a new file.
      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // mDatabase is set first so the invalidation tracker and the callbacks below can use the
        // open database.
        mDatabase = db;
        // SQLite leaves foreign key enforcement off on each new connection. Without this line, the
        // cascade on landscape_group would never fire.
        db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // None of the five tables is an FTS table, so this call has no trigger of this schema to
        // remove.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      // For each table, builds the expected TableInfo (columns, foreign keys, indices), reads the
      // actual one with TableInfo.read and compares them. The first mismatch returns a failure
      // naming the entity class with Expected and Found dumps. Column arguments are name, type,
      // not-null and primary key position, which is 1 for the key column and 0 otherwise.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsLocation = new HashMap<String, TableInfo.Column>(2);
        _columnsLocation.put("locationId", new TableInfo.Column("locationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocation = new HashSet<TableInfo.Index>(1);
        _indicesLocation.add(new TableInfo.Index("index_location_locationId", true, Arrays.asList("locationId")));
        final TableInfo _infoLocation = new TableInfo("location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
        final TableInfo _existingLocation = TableInfo.read(db, "location");
        // Returns on the first table that differs, so tables after it are not checked in that run.
        if (! _infoLocation.equals(_existingLocation)) {
          return new RoomOpenHelper.ValidationResult(false, "location(yo.lib.model.location.database.LocationEntity).\n"
                  + " Expected:\n" + _infoLocation + "\n"
                  + " Found:\n" + _existingLocation);
        }
        final HashMap<String, TableInfo.Column> _columnsLandscapeShowcase = new HashMap<String, TableInfo.Column>(5);
        _columnsLandscapeShowcase.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscapeShowcase.put("timestamp", new TableInfo.Column("timestamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscapeShowcase.put("group_count", new TableInfo.Column("group_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscapeShowcase.put("is_first_load", new TableInfo.Column("is_first_load", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscapeShowcase.put("version_check_timestamp", new TableInfo.Column("version_check_timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLandscapeShowcase = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLandscapeShowcase = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLandscapeShowcase = new TableInfo("landscape_showcase", _columnsLandscapeShowcase, _foreignKeysLandscapeShowcase, _indicesLandscapeShowcase);
        final TableInfo _existingLandscapeShowcase = TableInfo.read(db, "landscape_showcase");
        if (! _infoLandscapeShowcase.equals(_existingLandscapeShowcase)) {
          return new RoomOpenHelper.ValidationResult(false, "landscape_showcase(yo.lib.model.landscape.cache.ShowcaseEntity).\n"
                  + " Expected:\n" + _infoLandscapeShowcase + "\n"
                  + " Found:\n" + _existingLandscapeShowcase);
        }
        final HashMap<String, TableInfo.Column> _columnsLandscapeGroup = new HashMap<String, TableInfo.Column>(5);
        _columnsLandscapeGroup.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscapeGroup.put("group_id", new TableInfo.Column("group_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscapeGroup.put("showcase_id", new TableInfo.Column("showcase_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscapeGroup.put("server_json", new TableInfo.Column("server_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscapeGroup.put("local_json", new TableInfo.Column("local_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLandscapeGroup = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, on-delete action, on-update action, local
        // columns and referenced columns. They must mirror the FOREIGN KEY clause in
        // createAllTables exactly, or validation fails.
        _foreignKeysLandscapeGroup.add(new TableInfo.ForeignKey("landscape_showcase", "CASCADE", "NO ACTION", Arrays.asList("showcase_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesLandscapeGroup = new HashSet<TableInfo.Index>(2);
        // idx_showcase_id is non-unique (false), since many groups share one showcase.
        // idx_group_id is unique (true).
        _indicesLandscapeGroup.add(new TableInfo.Index("idx_showcase_id", false, Arrays.asList("showcase_id")));
        _indicesLandscapeGroup.add(new TableInfo.Index("idx_group_id", true, Arrays.asList("group_id")));
        final TableInfo _infoLandscapeGroup = new TableInfo("landscape_group", _columnsLandscapeGroup, _foreignKeysLandscapeGroup, _indicesLandscapeGroup);
        final TableInfo _existingLandscapeGroup = TableInfo.read(db, "landscape_group");
        if (! _infoLandscapeGroup.equals(_existingLandscapeGroup)) {
          return new RoomOpenHelper.ValidationResult(false, "landscape_group(yo.lib.model.landscape.cache.GroupEntity).\n"
                  + " Expected:\n" + _infoLandscapeGroup + "\n"
                  + " Found:\n" + _existingLandscapeGroup);
        }
        final HashMap<String, TableInfo.Column> _columnsLandscape = new HashMap<String, TableInfo.Column>(8);
        _columnsLandscape.put("landscape_id", new TableInfo.Column("landscape_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("is_new", new TableInfo.Column("is_new", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("is_notified", new TableInfo.Column("is_notified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("is_reload_pending", new TableInfo.Column("is_reload_pending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // portrait_info and landscape_info are the only columns with not-null set to false. This
        // matches their DDL, which lacks NOT NULL, so these two fields may be stored as null.
        _columnsLandscape.put("portrait_info", new TableInfo.Column("portrait_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("landscape_info", new TableInfo.Column("landscape_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("files_expiration_gmt", new TableInfo.Column("files_expiration_gmt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLandscape = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLandscape = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLandscape = new TableInfo("landscape", _columnsLandscape, _foreignKeysLandscape, _indicesLandscape);
        final TableInfo _existingLandscape = TableInfo.read(db, "landscape");
        if (! _infoLandscape.equals(_existingLandscape)) {
          return new RoomOpenHelper.ValidationResult(false, "landscape(yo.lib.model.landscape.cache.LandscapeInfoEntity).\n"
                  + " Expected:\n" + _infoLandscape + "\n"
                  + " Found:\n" + _existingLandscape);
        }
        final HashMap<String, TableInfo.Column> _columnsAppdataFiles = new HashMap<String, TableInfo.Column>(2);
        _columnsAppdataFiles.put("file_path", new TableInfo.Column("file_path", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppdataFiles.put("expiration_gmt", new TableInfo.Column("expiration_gmt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppdataFiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppdataFiles = new HashSet<TableInfo.Index>(1);
        _indicesAppdataFiles.add(new TableInfo.Index("index_appdata_files_file_path", true, Arrays.asList("file_path")));
        final TableInfo _infoAppdataFiles = new TableInfo("appdata_files", _columnsAppdataFiles, _foreignKeysAppdataFiles, _indicesAppdataFiles);
        final TableInfo _existingAppdataFiles = TableInfo.read(db, "appdata_files");
        if (! _infoAppdataFiles.equals(_existingAppdataFiles)) {
          return new RoomOpenHelper.ValidationResult(false, "appdata_files(yo.lib.model.appdata.AppdataFileEntity).\n"
                  + " Expected:\n" + _infoAppdataFiles + "\n"
                  + " Found:\n" + _existingAppdataFiles);
        }
        // Reached only when all five tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b9ad7cc81b5fea15dc53a6e0b9832630", "1ff338d5e2f379dc5cf3400e84c49aaa");
    // The helper is configured with the context, the database name and the RoomOpenHelper callback
    // above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration
            .builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    // The factory from the configuration chooses the concrete SQLite helper. This method only
    // supplies its configuration.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // The tracker watches the same five tables. The shadow-table and view maps are empty because the
  // schema declares no FTS tables or views.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "location","landscape_showcase","landscape_group","landscape","appdata_files");
  }

  @Override
  public void clearAllTables() {
    // Fails when called from the main thread, because the deletes and the VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
          _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
          // Defers foreign key checks to commit, so deleting landscape_showcase before
          // landscape_group cannot fail midway. By commit, both tables are empty.
          _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `location`");
      _db.execSQL("DELETE FROM `landscape_showcase`");
      _db.execSQL("DELETE FROM `landscape_group`");
      _db.execSQL("DELETE FROM `landscape`");
      _db.execSQL("DELETE FROM `appdata_files`");
      // If any DELETE throws, this line is skipped, and endTransaction in finally rolls all five
      // deletes back.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        // Restores enforcement on older versions whether the deletes succeeded or not.
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full checkpoint moves WAL content into the main file before VACUUM. The returned cursor
      // is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller already holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Double-checked locking: a non-null field is returned without locking. Otherwise the lock on
  // this is taken and the field is checked again. For example, if two threads both see null, the
  // first creates the DAO and the second finds it set inside the lock, so both get the same
  // instance.
  @Override
  public LocationDao locationDao() {
    if (_locationDao != null) {
      return _locationDao;
    } else {
      synchronized(this) {
        if(_locationDao == null) {
          _locationDao = new LocationDao_Impl(this);
        }
        return _locationDao;
      }
    }
  }

  // Same lazy, single-instance pattern as locationDao, for the showcase DAO.
  @Override
  public ShowcaseDao showcaseDao() {
    if (_showcaseDao != null) {
      return _showcaseDao;
    } else {
      synchronized(this) {
        if(_showcaseDao == null) {
          _showcaseDao = new ShowcaseDao_Impl(this);
        }
        return _showcaseDao;
      }
    }
  }

  // Same lazy, single-instance pattern, for the landscape DAO.
  @Override
  public LandscapeDao landscapeDao() {
    if (_landscapeDao != null) {
      return _landscapeDao;
    } else {
      synchronized(this) {
        if(_landscapeDao == null) {
          _landscapeDao = new LandscapeDao_Impl(this);
        }
        return _landscapeDao;
      }
    }
  }

  // Same lazy, single-instance pattern, for the appdata DAO. All four accessors lock on this
  // database object.
  @Override
  public AppdataDao appdataDao() {
    if (_appdataDao != null) {
      return _appdataDao;
    } else {
      synchronized(this) {
        if(_appdataDao == null) {
          _appdataDao = new AppdataDao_Impl(this);
        }
        return _appdataDao;
      }
    }
  }
}
