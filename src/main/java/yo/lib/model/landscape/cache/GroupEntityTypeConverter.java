/*
 * Room calls these static methods to turn the group's two JSON columns into objects and back. A
 * null server text gives null, while the local side falls back to a default LocalGroupInfo when
 * the text is null or Gson reads it as null.
 */
package yo.lib.model.landscape.cache;

import androidx.room.TypeConverter;

import com.google.gson.Gson;

import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;

/**
 * Stores the server and local parts of a group as JSON text.
 */
public class GroupEntityTypeConverter {
	/**
	 * One Gson instance is shared by every conversion.
	 */
	private static final Gson ourGson = new Gson();

	@TypeConverter
	public static ServerGroupInfo serverGroupInfoFromString(String s) {
		if (s == null) return null;
		return ourGson.fromJson(s, ServerGroupInfo.class);
	}

	@TypeConverter
	public static String stringFromServerGroupInfo(ServerGroupInfo info) {
		return info == null ? null : ourGson.toJson(info);
	}

	/**
	 * Text that cannot be read gives a fresh local info, never null.
	 */
	@TypeConverter
	public static LocalGroupInfo localGroupInfoFromString(String s) {
		LocalGroupInfo info = s == null ? null : ourGson.fromJson(s, LocalGroupInfo.class);
		return info == null ? new LocalGroupInfo() : info;
	}

	@TypeConverter
	public static String stringFromLocalGroupInfo(LocalGroupInfo info) {
		return info == null ? null : ourGson.toJson(info);
	}
}
