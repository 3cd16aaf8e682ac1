/*
 * Room data access for the appdata_files table. An insertion adapter writes rows with INSERT OR
 * REPLACE, a deletion adapter removes rows by file_path, and getAllFileEntities maps every row
 * back to an AppdataFileEntity. Both writes run inside a transaction on the shared RoomDatabase.
 * Every call first asserts it is not inside a suspending transaction.
 */
package yo.lib.model.appdata;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class AppdataDao_Impl implements AppdataDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AppdataFileEntity> __insertionAdapterOfAppdataFileEntity;

  private final EntityDeletionOrUpdateAdapter<AppdataFileEntity> __deletionAdapterOfAppdataFileEntity;

  public AppdataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means inserting a file_path that already has a row replaces that row, so
    // calling insert again only moves its expiration.
    this.__insertionAdapterOfAppdataFileEntity = new EntityInsertionAdapter<AppdataFileEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `appdata_files` (`file_path`,`expiration_gmt`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppdataFileEntity value) {
        // Parameter 1 is file_path and parameter 2 is expiration_gmt, in the column order of
        // createQuery; null fields are bound as SQL NULL.
        if (value.filePath == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.filePath);
        }
        if (value.expirationGmt == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.expirationGmt);
        }
      }
    };
    this.__deletionAdapterOfAppdataFileEntity = new EntityDeletionOrUpdateAdapter<AppdataFileEntity>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on file_path only, so the entity's expirationGmt plays no part in a
        // delete.
        return "DELETE FROM `appdata_files` WHERE `file_path` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppdataFileEntity value) {
        if (value.filePath == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.filePath);
        }
      }
    };
  }

  @Override
  public void insert(final AppdataFileEntity entity) {
    __db.assertNotSuspendingTransaction();
    // endTransaction in finally rolls the write back if the adapter throws before
    // setTransactionSuccessful is reached.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppdataFileEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AppdataFileEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An entity whose path has no row deletes nothing and does not throw here.
      __deletionAdapterOfAppdataFileEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AppdataFileEntity> getAllFileEntities() {
    final String _sql = "SELECT * from appdata_files";
    // The query has no placeholders, so zero arguments are bound; the statement is released in
    // finally together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so a table lacking either column throws here instead of
      // returning misread data.
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfExpirationGmt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_gmt");
      // Sized from the row count; an empty table yields an empty list, never null.
      final List<AppdataFileEntity> _result = new ArrayList<AppdataFileEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppdataFileEntity _item;
        _item = new AppdataFileEntity();
        _item.filePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.expirationGmt = _cursor.getString(_cursorIndexOfExpirationGmt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
