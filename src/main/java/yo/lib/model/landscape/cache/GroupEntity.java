/*
 * Room row for each showcase group. Its own id is generated locally, while group_id holds the
 * server's id under a unique index, so a REPLACE insert with an existing group_id replaces the old
 * row. showcase_id is a foreign key to the showcase row. serverInfo and localInfo are written as
 * JSON text through GroupEntityTypeConverter.
 */
package yo.lib.model.landscape.cache;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;

/**
 * One landscape group of the showcase: the server's description of it and its local state.
 * Deleting the showcase deletes its groups.
 */
@Entity(tableName = "landscape_group",
		foreignKeys = @ForeignKey(entity = ShowcaseEntity.class, parentColumns = "id", childColumns = "showcase_id", onDelete = ForeignKey.CASCADE),
		indices = {@Index(name = "idx_showcase_id", value = "showcase_id"), @Index(name = "idx_group_id", value = "group_id", unique = true)})
@TypeConverters(GroupEntityTypeConverter.class)
public class GroupEntity {
	@PrimaryKey(autoGenerate = true)
	public int id;

	@ColumnInfo(name = "group_id")
	public long groupId;

	@ColumnInfo(name = "showcase_id")
	public long showcaseId;

	@NonNull
	@ColumnInfo(name = "server_json")
	public ServerGroupInfo serverInfo;

	@NonNull
	@ColumnInfo(name = "local_json")
	public LocalGroupInfo localInfo;

	@Override
	public String toString() {
		return "GroupEntity{id=" + id + ", groupId=" + groupId + ", showcaseId=" + showcaseId + "}";
	}
}
