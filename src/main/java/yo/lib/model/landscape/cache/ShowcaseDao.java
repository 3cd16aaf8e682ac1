/*
 * Room access to the cached showcase and its groups. Both inserts replace on conflict, and
 * deleteAll removes showcases and, through the groups' cascading foreign key, their groups. The
 * read runs in a transaction so the showcase row and its groups load together, and it returns at
 * most one showcase.
 */
package yo.lib.model.landscape.cache;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

@Dao
public interface ShowcaseDao {
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(ShowcaseEntity... showcaseEntities);

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(GroupEntity... groupEntities);

	@Update
	void update(ShowcaseEntity entity);

	@Update
	void update(GroupEntity entity);

	@Query("DELETE FROM landscape_showcase")
	void deleteAll();

	@Transaction
	@Query("SELECT * FROM landscape_showcase ORDER BY 'id' LIMIT 1")
	ShowcaseWithGroups getShowcaseWithGroups();
}
