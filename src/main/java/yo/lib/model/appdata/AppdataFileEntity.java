/*
 * Room row for one app-data path, which is both the primary key and a unique index, so a path
 * occurs at most once. Both columns are NonNull, so a row needs a path and an expiration text
 * before it is inserted.
 */
package yo.lib.model.appdata;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A downloaded app-data file (or folder, by path prefix) and the GMT time, as text, after which it
 * may be purged.
 */
@Entity(tableName = "appdata_files", indices = {@Index(value = {"file_path"}, unique = true)})
public class AppdataFileEntity {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "file_path")
    public String filePath;

    @NonNull
    @ColumnInfo(name = "expiration_gmt")
    public String expirationGmt;

    @Override
    public String toString() {
        return "AppdataFileEntity{filePath=" + filePath + ", expirationGmt=" + expirationGmt + "}";
    }
}
