/*
 * Gson fills these fields from their SerializedName keys. groups starts as an empty list, so an
 * answer without that key leaves it empty but not null. An explicit null still replaces it, which
 * toString allows for.
 */
package yo.lib.model.landscape.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The landscape showcase as the server sends it: its version timestamp (UTC,
 * "yyyy-MM-dd'T'HH:mm:ss'Z'"), the total number of groups and the groups themselves. A version-only
 * answer has no groups.
 */
public class ServerShowcaseInfo {
	@SerializedName("version_timestamp")
	public String versionTimestamp;

	@SerializedName("total_group_count")
	public int totalGroupCount;

	@SerializedName("groups")
	public List<ServerGroupInfo> groups = new ArrayList<>();

	@Override
	public String toString() {
		return "ServerShowcaseInfo{versionTimestamp=" + versionTimestamp + ", totalGroupCount=" + totalGroupCount
				+ ", groups=" + (groups == null ? 0 : groups.size()) + "}";
	}
}
