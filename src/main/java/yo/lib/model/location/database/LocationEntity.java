/*
 * Room entity for one stored location. EntityTypeConverter turns the LocationInfo to and from the
 * json column. savePending is in-memory bookkeeping only and is never stored.
 */
package yo.lib.model.location.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import yo.lib.model.location.LocationInfo;

/**
 * One row of the location table: a normalized location id and its info stored as JSON.
 */
@Entity(tableName = "location", indices = {@Index(value = {"locationId"}, unique = true)})
@TypeConverters(EntityTypeConverter.class)
public class LocationEntity {
    // The key also has a unique index, so there is at most one row per id. Combined with the DAO's
    // REPLACE insert, inserting the same id again overwrites the row.
    @PrimaryKey
    @NonNull
    public String locationId;

    @ColumnInfo(name = "json")
    @NonNull
    public LocationInfo locationInfo;

    /**
     * Set while a change to the info waits to be written; not stored.
     */
    @Ignore
    public boolean savePending = false;

    @Override
    public String toString() {
        // Prints only the id, not the info.
        return "LocationEntity{locationId=" + locationId + "}";
    }
}
