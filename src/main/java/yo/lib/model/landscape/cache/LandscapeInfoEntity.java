/*
 * Room row keyed by the landscape id as text. The flags and numbers are stored directly, while
 * LandscapeInfoEntityConverter turns the two OrientationInfo columns into column values and back.
 */
package yo.lib.model.landscape.cache;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import yo.lib.gl.stage.landscape.LandscapeViewInfo;

/**
 * Local state of one landscape: new and notified flags, reload flag, the view transform for each
 * orientation and when its files expire.
 */
@Entity(tableName = "landscape")
@TypeConverters(LandscapeInfoEntityConverter.class)
public class LandscapeInfoEntity {
	@PrimaryKey
	@NonNull
	@ColumnInfo(name = "landscape_id")
	public String landscapeId;

	@ColumnInfo(name = "is_new")
	public boolean isNew;

	@ColumnInfo(name = "is_notified")
	public boolean isNotified;

	@ColumnInfo(name = "is_reload_pending")
	public boolean isReloadPending;

	@ColumnInfo(name = "timestamp")
	public long timestamp;

	/**
	 * These columns are not marked NonNull, so either orientation may be null when read.
	 */
	@ColumnInfo(name = "portrait_info")
	public LandscapeViewInfo.OrientationInfo portraitOrientationInfo;

	@ColumnInfo(name = "landscape_info")
	public LandscapeViewInfo.OrientationInfo landscapeOrientationInfo;

	/**
	 * Kept as a number here, unlike the text expiration of app-data files.
	 */
	@ColumnInfo(name = "files_expiration_gmt")
	public long filesExpirationGmt;

	@Override
	public String toString() {
		return "LandscapeInfoEntity{landscapeId=" + landscapeId + ", isNew=" + isNew + ", isNotified=" + isNotified + "}";
	}
}
