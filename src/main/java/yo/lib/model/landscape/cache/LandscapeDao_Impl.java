/*
 * Stores landscape info rows in the landscape table through Room. insertAll writes every entity in
 * a single transaction using INSERT OR REPLACE, so a row with a conflicting key is replaced
 * instead of causing an error. Booleans are stored as 0/1 integers and both orientation infos as
 * JSON strings through LandscapeInfoEntityConverter. getAll reverses those mappings for every row
 * in the table.
 */
package yo.lib.model.landscape.cache;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class LandscapeDao_Impl implements LandscapeDao {
	private final RoomDatabase __db;

	/**
	 * Builds the insert statement once and reuses it for each entity bound in insertAll.
	 */
	private final EntityInsertionAdapter<LandscapeInfoEntity> __insertionAdapterOfLandscapeInfoEntity;

	public LandscapeDao_Impl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfLandscapeInfoEntity = new EntityInsertionAdapter<LandscapeInfoEntity>(__db) {
			@Override
			public String createQuery() {
				// OR REPLACE deletes any row that clashes with a uniqueness constraint and then
				// inserts the new one, so inserting an existing landscape acts as an update.
				return "INSERT OR REPLACE INTO `landscape` (`landscape_id`,`is_new`,`is_notified`,`is_reload_pending`,`timestamp`,`portrait_info`,`landscape_info`,`files_expiration_gmt`) VALUES (?,?,?,?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, LandscapeInfoEntity value) {
				// Bind indices are 1-based and follow the column order in the query above; a null
				// id is bound as SQL NULL.
				if (value.landscapeId == null) {
					stmt.bindNull(1);
				} else {
					stmt.bindString(1, value.landscapeId);
				}
				final int _tmp;
				// SQLite has no boolean type, so true is stored as 1 and false as 0.
				_tmp = value.isNew ? 1 : 0;
				stmt.bindLong(2, _tmp);
				final int _tmp_1;
				_tmp_1 = value.isNotified ? 1 : 0;
				stmt.bindLong(3, _tmp_1);
				final int _tmp_2;
				_tmp_2 = value.isReloadPending ? 1 : 0;
				stmt.bindLong(4, _tmp_2);
				stmt.bindLong(5, value.timestamp);
				// The converter returns null when the info has no transform, and that null is
				// written as a NULL column.
				final String _tmp_3 = LandscapeInfoEntityConverter.stringFromOrientationInfo(value.portraitOrientationInfo);
				if (_tmp_3 == null) {
					stmt.bindNull(6);
				} else {
					stmt.bindString(6, _tmp_3);
				}
				final String _tmp_4 = LandscapeInfoEntityConverter.stringFromOrientationInfo(value.landscapeOrientationInfo);
				if (_tmp_4 == null) {
					stmt.bindNull(7);
				} else {
					stmt.bindString(7, _tmp_4);
				}
				stmt.bindLong(8, value.filesExpirationGmt);
			}
		};
	}

	@Override
	public void insertAll(final LandscapeInfoEntity... landscapeInfoEntities) {
		// Room's guard that this blocking call is not made inside a suspending transaction on the
		// same thread.
		__db.assertNotSuspendingTransaction();
		// If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
		// the whole batch, so partial batches are never kept.
		__db.beginTransaction();
		try {
			__insertionAdapterOfLandscapeInfoEntity.insert(landscapeInfoEntities);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public List<LandscapeInfoEntity> getAll() {
		final String _sql = "SELECT * FROM landscape";
		// The query object comes from Room's pool and must be released in the finally block below.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			// Throws if the table lacks the column, so a schema mismatch fails here rather than
			// giving wrong fields.
			final int _cursorIndexOfLandscapeId = CursorUtil.getColumnIndexOrThrow(_cursor, "landscape_id");
			final int _cursorIndexOfIsNew = CursorUtil.getColumnIndexOrThrow(_cursor, "is_new");
			final int _cursorIndexOfIsNotified = CursorUtil.getColumnIndexOrThrow(_cursor, "is_notified");
			final int _cursorIndexOfIsReloadPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_reload_pending");
			final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
			final int _cursorIndexOfPortraitInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "portrait_info");
			final int _cursorIndexOfLandscapeInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "landscape_info");
			final int _cursorIndexOfFilesExpirationGmt = CursorUtil.getColumnIndexOrThrow(_cursor, "files_expiration_gmt");
			// Sized to the row count so the list does not grow while rows are read.
			final List<LandscapeInfoEntity> _result = new ArrayList<LandscapeInfoEntity>(_cursor.getCount());
			while(_cursor.moveToNext()) {
				final LandscapeInfoEntity _item;
				_item = new LandscapeInfoEntity();
				_item.landscapeId = _cursor.getString(_cursorIndexOfLandscapeId);
				final int _tmp;
				_tmp = _cursor.getInt(_cursorIndexOfIsNew);
				// Any nonzero value reads back as true, e.g. 1 gives true and 0 gives false.
				_item.isNew = _tmp != 0;
				final int _tmp_1;
				_tmp_1 = _cursor.getInt(_cursorIndexOfIsNotified);
				_item.isNotified = _tmp_1 != 0;
				final int _tmp_2;
				_tmp_2 = _cursor.getInt(_cursorIndexOfIsReloadPending);
				_item.isReloadPending = _tmp_2 != 0;
				_item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
				final String _tmp_3;
				_tmp_3 = _cursor.getString(_cursorIndexOfPortraitInfo);
				// A NULL or empty column yields an OrientationInfo with no transform rather than
				// null.
				_item.portraitOrientationInfo = LandscapeInfoEntityConverter.orientationInfoFromString(_tmp_3);
				final String _tmp_4;
				_tmp_4 = _cursor.getString(_cursorIndexOfLandscapeInfo);
				_item.landscapeOrientationInfo = LandscapeInfoEntityConverter.orientationInfoFromString(_tmp_4);
				_item.filesExpirationGmt = _cursor.getLong(_cursorIndexOfFilesExpirationGmt);
				_result.add(_item);
			}
			return _result;
		} finally {
			// Closes the cursor and returns the query to the pool, even when reading a row throws.
			_cursor.close();
			_statement.release();
		}
	}
}
