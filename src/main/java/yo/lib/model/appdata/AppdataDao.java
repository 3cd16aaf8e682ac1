/*
 * Room access to appdata_files: insert replaces any row with the same file path, delete matches on
 * the primary key, and the query returns every row.
 */
package yo.lib.model.appdata;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AppdataDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AppdataFileEntity entity);

    @Delete
    void delete(AppdataFileEntity entity);

    @Query("SELECT * from appdata_files")
    List<AppdataFileEntity> getAllFileEntities();
}
