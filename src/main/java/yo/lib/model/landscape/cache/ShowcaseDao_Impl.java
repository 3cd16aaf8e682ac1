/*
 * Room data access for the landscape_showcase and landscape_group tables. Inserts replace rows
 * with conflicting keys, updates match rows by their current id, and deleteAll clears only the
 * showcase table; each call runs in its own transaction. getShowcaseWithGroups reads the first
 * showcase row and attaches groups whose showcase_id matches its id. The showcase query and the
 * group query share one transaction, so the groups belong to the same view of the database. The
 * group lookup splits keys into batches of at most 999 bound parameters.
 */
package yo.lib.model.landscape.cache;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;

public final class ShowcaseDao_Impl implements ShowcaseDao {
	private final RoomDatabase __db;

	/**
	 * Each adapter compiles its statement once and reuses it for every entity passed in.
	 */
	private final EntityInsertionAdapter<ShowcaseEntity> __insertionAdapterOfShowcaseEntity;

	private final EntityInsertionAdapter<GroupEntity> __insertionAdapterOfGroupEntity;

	private final EntityDeletionOrUpdateAdapter<ShowcaseEntity> __updateAdapterOfShowcaseEntity;

	private final EntityDeletionOrUpdateAdapter<GroupEntity> __updateAdapterOfGroupEntity;

	/**
	 * Shared statement that Room hands out for deleteAll and takes back after each use.
	 */
	private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

	public ShowcaseDao_Impl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfShowcaseEntity = new EntityInsertionAdapter<ShowcaseEntity>(__db) {
			@Override
			public String createQuery() {
				return "INSERT OR REPLACE INTO `landscape_showcase` (`id`,`timestamp`,`group_count`,`is_first_load`,`version_check_timestamp`) VALUES (?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, ShowcaseEntity value) {
				stmt.bindLong(1, value.id);
				// versionTimestamp is a String kept in the column named timestamp, bound as NULL
				// when absent.
				if (value.versionTimestamp == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.versionTimestamp);
				}
				stmt.bindLong(3, value.groupCount);
				final int _tmp;
				_tmp = value.isFirstLoad ? 1 : 0;
				stmt.bindLong(4, _tmp);
				stmt.bindLong(5, value.versionCheckTimestamp);
			}
		};
		this.__insertionAdapterOfGroupEntity = new EntityInsertionAdapter<GroupEntity>(__db) {
			@Override
			public String createQuery() {
				// nullif(?, 0) turns an id of 0 into NULL so the database generates a new key,
				// while a nonzero id replaces the row with that id.
				return "INSERT OR REPLACE INTO `landscape_group` (`id`,`group_id`,`showcase_id`,`server_json`,`local_json`) VALUES (nullif(?, 0),?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, GroupEntity value) {
				stmt.bindLong(1, value.id);
				stmt.bindLong(2, value.groupId);
				stmt.bindLong(3, value.showcaseId);
				// Server and local group info are serialized to strings by
				// GroupEntityTypeConverter, and a null result becomes a NULL column.
				final String _tmp = GroupEntityTypeConverter.stringFromServerGroupInfo(value.serverInfo);
				if (_tmp == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, _tmp);
				}
				final String _tmp_1 = GroupEntityTypeConverter.stringFromLocalGroupInfo(value.localInfo);
				if (_tmp_1 == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindString(5, _tmp_1);
				}
			}
		};
		this.__updateAdapterOfShowcaseEntity = new EntityDeletionOrUpdateAdapter<ShowcaseEntity>(__db) {
			@Override
			public String createQuery() {
				// OR ABORT makes a constraint violation fail the statement. The WHERE clause finds
				// the row by id, so an entity with no matching row changes nothing.
				return "UPDATE OR ABORT `landscape_showcase` SET `id` = ?,`timestamp` = ?,`group_count` = ?,`is_first_load` = ?,`version_check_timestamp` = ? WHERE `id` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, ShowcaseEntity value) {
				stmt.bindLong(1, value.id);
				if (value.versionTimestamp == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.versionTimestamp);
				}
				stmt.bindLong(3, value.groupCount);
				final int _tmp;
				_tmp = value.isFirstLoad ? 1 : 0;
				stmt.bindLong(4, _tmp);
				stmt.bindLong(5, value.versionCheckTimestamp);
				// id is bound twice: once as the value to set and once as the WHERE key.
				stmt.bindLong(6, value.id);
			}
		};
		this.__updateAdapterOfGroupEntity = new EntityDeletionOrUpdateAdapter<GroupEntity>(__db) {
			@Override
			public String createQuery() {
				return "UPDATE OR ABORT `landscape_group` SET `id` = ?,`group_id` = ?,`showcase_id` = ?,`server_json` = ?,`local_json` = ? WHERE `id` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, GroupEntity value) {
				stmt.bindLong(1, value.id);
				stmt.bindLong(2, value.groupId);
				stmt.bindLong(3, value.showcaseId);
				final String _tmp = GroupEntityTypeConverter.stringFromServerGroupInfo(value.serverInfo);
				if (_tmp == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, _tmp);
				}
				final String _tmp_1 = GroupEntityTypeConverter.stringFromLocalGroupInfo(value.localInfo);
				if (_tmp_1 == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindString(5, _tmp_1);
				}
				stmt.bindLong(6, value.id);
			}
		};
		this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				// Removes showcase rows only; landscape_group rows are not touched by this
				// statement.
				final String _query = "DELETE FROM landscape_showcase";
				return _query;
			}
		};
	}

	@Override
	public void insertAll(final ShowcaseEntity... showcaseEntities) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			__insertionAdapterOfShowcaseEntity.insert(showcaseEntities);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void insertAll(final GroupEntity... groupEntities) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			__insertionAdapterOfGroupEntity.insert(groupEntities);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void update(final ShowcaseEntity entity) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			__updateAdapterOfShowcaseEntity.handle(entity);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void update(final GroupEntity entity) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			__updateAdapterOfGroupEntity.handle(entity);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void deleteAll() {
		__db.assertNotSuspendingTransaction();
		// Acquired before the transaction and released in the finally block so the shared
		// statement can be reused by later calls.
		final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
		__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfDeleteAll.release(_stmt);
		}
	}

	@Override
	public ShowcaseWithGroups getShowcaseWithGroups() {
		// LIMIT 1 means at most one showcase is returned, even if the table holds several.
		final String _sql = "SELECT * FROM landscape_showcase ORDER BY 'id' LIMIT 1";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		__db.assertNotSuspendingTransaction();
		// One transaction covers the showcase read and the group fetch below.
		__db.beginTransaction();
		try {
			final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
			try {
				final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
				final int _cursorIndexOfVersionTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
				final int _cursorIndexOfGroupCount = CursorUtil.getColumnIndexOrThrow(_cursor, "group_count");
				final int _cursorIndexOfIsFirstLoad = CursorUtil.getColumnIndexOrThrow(_cursor, "is_first_load");
				final int _cursorIndexOfVersionCheckTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "version_check_timestamp");
				// Maps each showcase id to the list its groups will be added to.
				final LongSparseArray<ArrayList<GroupEntity>> _collectionLandscapeGroup = new LongSparseArray<ArrayList<GroupEntity>>();
				// The first pass over the rows only registers ids. Rows with a NULL id get no
				// list.
				while (_cursor.moveToNext()) {
					if (!_cursor.isNull(_cursorIndexOfId)) {
						final long _tmpKey;
						_tmpKey = _cursor.getLong(_cursorIndexOfId);
						ArrayList<GroupEntity> _tmpLandscapeGroupCollection = _collectionLandscapeGroup.get(_tmpKey);
						if (_tmpLandscapeGroupCollection == null) {
							_tmpLandscapeGroupCollection = new ArrayList<GroupEntity>();
							_collectionLandscapeGroup.put(_tmpKey, _tmpLandscapeGroupCollection);
						}
					}
				}
				// Rewinds to before the first row so the same cursor can be read again for the
				// showcase fields.
				_cursor.moveToPosition(-1);
				// Fills the lists in the map in place with matching group rows.
				__fetchRelationshiplandscapeGroupAsyoLibModelLandscapeCacheGroupEntity(_collectionLandscapeGroup);
				final ShowcaseWithGroups _result;
				if (_cursor.moveToFirst()) {
					final ShowcaseEntity _tmpShowcase;
					// The showcase is null only when every one of its columns is NULL.
					if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfVersionTimestamp) && _cursor.isNull(_cursorIndexOfGroupCount) && _cursor.isNull(_cursorIndexOfIsFirstLoad) && _cursor.isNull(_cursorIndexOfVersionCheckTimestamp))) {
						_tmpShowcase = new ShowcaseEntity();
						_tmpShowcase.id = _cursor.getLong(_cursorIndexOfId);
						_tmpShowcase.versionTimestamp = _cursor.getString(_cursorIndexOfVersionTimestamp);
						_tmpShowcase.groupCount = _cursor.getInt(_cursorIndexOfGroupCount);
						final int _tmp;
						_tmp = _cursor.getInt(_cursorIndexOfIsFirstLoad);
						_tmpShowcase.isFirstLoad = _tmp != 0;
						_tmpShowcase.versionCheckTimestamp = _cursor.getLong(_cursorIndexOfVersionCheckTimestamp);
					}  else  {
						_tmpShowcase = null;
					}
					ArrayList<GroupEntity> _tmpLandscapeGroupCollection_1 = null;
					if (!_cursor.isNull(_cursorIndexOfId)) {
						final long _tmpKey_1;
						_tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
						_tmpLandscapeGroupCollection_1 = _collectionLandscapeGroup.get(_tmpKey_1);
					}
					// groups is never null; a showcase with no groups gets an empty list.
					if (_tmpLandscapeGroupCollection_1 == null) {
						_tmpLandscapeGroupCollection_1 = new ArrayList<GroupEntity>();
					}
					_result = new ShowcaseWithGroups();
					_result.showcase = _tmpShowcase;
					_result.groups = _tmpLandscapeGroupCollection_1;
				}  else  {
					// An empty table gives a null result rather than an object with a null
					// showcase.
					_result = null;
				}
				// Marked successful before returning; the outer finally commits after the cursor
				// and query are released.
				__db.setTransactionSuccessful();
				return _result;
			} finally {
				_cursor.close();
				_statement.release();
			}
		} finally {
			__db.endTransaction();
		}
	}

	private void __fetchRelationshiplandscapeGroupAsyoLibModelLandscapeCacheGroupEntity(
		final LongSparseArray<ArrayList<GroupEntity>> _map) {
		// With no keys there is nothing to look up, so no query runs.
		if (_map.isEmpty()) {
			return;
		}
		// check if the size is too big, split it into multiple smaller sizes
		if(_map.size() > 999) {
			LongSparseArray<ArrayList<GroupEntity>> _tmpInnerMap = new LongSparseArray<ArrayList<GroupEntity>>(999);
			int _tmpIndex = 0;
			int _mapIndex = 0;
			final int _limit = _map.size();
			while (_mapIndex < _limit) {
				// The batch map holds the same list objects as the caller's map, so groups added
				// during a batch appear in the caller's map.
				_tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
				_mapIndex++;
				_tmpIndex++;
				if(_tmpIndex == 999) {
					__fetchRelationshiplandscapeGroupAsyoLibModelLandscapeCacheGroupEntity(_tmpInnerMap);
					_tmpInnerMap = new LongSparseArray<ArrayList<GroupEntity>>(999);
					_tmpIndex = 0;
				}
			}
			if(_tmpIndex > 0) {
				__fetchRelationshiplandscapeGroupAsyoLibModelLandscapeCacheGroupEntity(_tmpInnerMap);
			}
			return;
		}
		StringBuilder _stringBuilder = StringUtil.newStringBuilder();
		_stringBuilder.append("SELECT `id`,`group_id`,`showcase_id`,`server_json`,`local_json` FROM `landscape_group` WHERE `showcase_id` IN (");
		final int _inputSize = _map.size();
		// Adds one ? placeholder per key, each bound to a showcase id in the loop below.
		StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
		_stringBuilder.append(")");
		final String _sql = _stringBuilder.toString();
		final int _argCount = 0 + _inputSize;
		final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
		int _argIndex = 1;
		for (int _index=0; _index<_map.size(); _index++) {
			long _item = _map.keyAt(_index);
			_stmt.bindLong(_argIndex, _item);
			_argIndex ++;
		}
		final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
		try {
			final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "showcase_id");
			// If the result has no showcase_id column, the lists stay as they were.
			if (_itemKeyIndex == -1) {
				return;
			}
			final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
			final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
			final int _cursorIndexOfShowcaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "showcase_id");
			final int _cursorIndexOfServerInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "server_json");
			final int _cursorIndexOfLocalInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "local_json");
			while(_cursor.moveToNext()) {
				final long _tmpKey;
				// A group with a NULL showcase_id cannot belong to any showcase and is skipped.
				if (_cursor.isNull(_itemKeyIndex)) {
					continue;
				}
				_tmpKey = _cursor.getLong(_itemKeyIndex);
				final ArrayList<GroupEntity> _tmpLandscapeGroupCollection = _map.get(_tmpKey);
				// Rows whose showcase_id has no list in this map are ignored.
				if (_tmpLandscapeGroupCollection != null) {
					final GroupEntity _item_1;
					_item_1 = new GroupEntity();
					_item_1.id = _cursor.getInt(_cursorIndexOfId);
					_item_1.groupId = _cursor.getLong(_cursorIndexOfGroupId);
					_item_1.showcaseId = _cursor.getLong(_cursorIndexOfShowcaseId);
					final String _tmp;
					_tmp = _cursor.getString(_cursorIndexOfServerInfo);
					_item_1.serverInfo = GroupEntityTypeConverter.serverGroupInfoFromString(_tmp);
					final String _tmp_1;
					_tmp_1 = _cursor.getString(_cursorIndexOfLocalInfo);
					_item_1.localInfo = GroupEntityTypeConverter.localGroupInfoFromString(_tmp_1);
					_tmpLandscapeGroupCollection.add(_item_1);
				}
			}
		} finally {
			_cursor.close();
		}
	}
}
