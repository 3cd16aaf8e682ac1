/*
 * Room data-access interface for the location table. Room generates the implementation, and every
 * call blocks until the database answers.
 */
package yo.lib.model.location.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LocationDao {
    /**
     * With REPLACE, inserting an entity whose locationId already exists overwrites that row
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(LocationEntity... locationEntities);

    @Delete
    void delete(LocationEntity... locationEntities);

    @Query("DELETE FROM location")
    int deleteAll();

    @Query("SELECT COUNT(locationId) FROM location")
    int getCount();

    @Query("SELECT * FROM location")
    List<LocationEntity> getAll();

    /**
     * Matches with LIKE, not "=", so '%' or '_' in the id act as wildcards. LIMIT 1 returns the
     * first match, or null when nothing matches.
     */
    @Query("SELECT * FROM location WHERE locationId LIKE :id LIMIT 1")
    LocationEntity getEntity(String id);
}
