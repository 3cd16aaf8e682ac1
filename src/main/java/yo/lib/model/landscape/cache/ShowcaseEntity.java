/*
 * Room row for the cached showcase. id is not generated, so the caller sets it. versionTimestamp
 * starts non-null to meet its NonNull column, and versionCheckTimestamp is a number kept apart
 * from the server's text version.
 */
package yo.lib.model.landscape.cache;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The showcase as last read from the server: its version timestamp (text, UTC), how many groups
 * it has, whether it was the first load, and when its version was last checked.
 */
@Entity(tableName = "landscape_showcase")
public class ShowcaseEntity {
	@PrimaryKey
	public long id;

	@NonNull
	@ColumnInfo(name = "timestamp")
	public String versionTimestamp = "";

	@ColumnInfo(name = "group_count")
	public int groupCount;

	@ColumnInfo(name = "is_first_load")
	public boolean isFirstLoad;

	@ColumnInfo(name = "version_check_timestamp")
	public long versionCheckTimestamp;

	@Override
	public String toString() {
		return "ShowcaseEntity{id=" + id + ", versionTimestamp=" + versionTimestamp + ", groupCount=" + groupCount
				+ ", isFirstLoad=" + isFirstLoad + ", versionCheckTimestamp=" + versionCheckTimestamp + "}";
	}
}
