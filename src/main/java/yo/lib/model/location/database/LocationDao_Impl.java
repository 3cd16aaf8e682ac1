/*
 * Room data access for the `location` table, whose rows have a locationId and a json column
 * holding a LocationInfo converted by EntityTypeConverter. The constructor prepares the insert,
 * delete-by-id and delete-all statements once for reuse. Each write runs inside a transaction that
 * is committed only if the statement finishes without throwing. Each read opens a cursor, maps
 * columns to LocationEntity fields and closes the cursor and releases the query in finally. Every
 * method first asserts that the call is not inside a suspending transaction.
 */
package yo.lib.model.location.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import yo.lib.model.location.LocationInfo;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LocationDao_Impl implements LocationDao {
  private final RoomDatabase __db;

  // INSERT OR REPLACE means a row that conflicts with an inserted one is overwritten instead of
  // making the insert fail.
  private final EntityInsertionAdapter<LocationEntity> __insertionAdapterOfLocationEntity;

  // Matches rows by locationId only; the json column plays no part in deletion.
  private final EntityDeletionOrUpdateAdapter<LocationEntity> __deletionAdapterOfLocationEntity;

  // Acquired and released around each deleteAll so the compiled statement can be reused.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public LocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocationEntity = new EntityInsertionAdapter<LocationEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `location` (`locationId`,`json`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationEntity value) {
        // A null id is bound as SQL NULL rather than as a string.
        if (value.locationId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.locationId);
        }
        // The whole LocationInfo is stored as one JSON string in column 2.
        final String _tmp = EntityTypeConverter.stringFromLocationInfo(value.locationInfo);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
      }
    };
    this.__deletionAdapterOfLocationEntity = new EntityDeletionOrUpdateAdapter<LocationEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `location` WHERE `locationId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationEntity value) {
        if (value.locationId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.locationId);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM location";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(LocationEntity... locationEntities) {
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls back, so
    // all given entities are written or none.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocationEntity.insert(locationEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(LocationEntity... locationEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities are deleted in one transaction, each by its own id.
      __deletionAdapterOfLocationEntity.handleMultiple(locationEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Returns the number of rows removed, 0 for an empty table.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released only after endTransaction, so the statement is not reused while the transaction
      // is still open.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public int getCount() {
    // COUNT(locationId) counts only rows whose locationId is not NULL.
    final String _sql = "SELECT COUNT(locationId) FROM location";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        // If the cursor has no row, the count falls back to 0.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LocationEntity> getAll() {
    final String _sql = "SELECT * FROM location";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Throws if the column is absent from the result, instead of reading a wrong index.
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
      final int _cursorIndexOfLocationInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
      final List<LocationEntity> _result = new ArrayList<LocationEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocationEntity _item;
        _item = new LocationEntity();
        final String _tmpLocationId;
        _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
        _item.locationId = _tmpLocationId;
        final LocationInfo _tmpLocationInfo;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfLocationInfo);
        // A row whose json cannot be parsed still yields an entity, with locationInfo null,
        // because the converter logs the JSONException and returns null.
        _tmpLocationInfo = EntityTypeConverter.locationInfoFromString(_tmp);
        _item.locationInfo = _tmpLocationInfo;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LocationEntity getEntity(final String id) {
    // LIKE makes the match case-insensitive for ASCII letters and treats % and _ in id as
    // wildcards; LIMIT 1 keeps only the first matching row.
    final String _sql = "SELECT * FROM location WHERE locationId LIKE ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // With a null id the condition is LIKE NULL, which matches no row, so the result is null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
      final int _cursorIndexOfLocationInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
      final LocationEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new LocationEntity();
        final String _tmpLocationId;
        _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
        _result.locationId = _tmpLocationId;
        final LocationInfo _tmpLocationInfo;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfLocationInfo);
        _tmpLocationInfo = EntityTypeConverter.locationInfoFromString(_tmp);
        _result.locationInfo = _tmpLocationInfo;
      } else {
        // No matching row gives null rather than an empty entity.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
