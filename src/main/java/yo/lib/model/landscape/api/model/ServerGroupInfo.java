/*
 * Gson fills each field from the JSON key named in its SerializedName. landscapes starts as an
 * empty list, which a response without that key keeps, but an explicit null replaces it, so
 * toString checks for null.
 */
package yo.lib.model.landscape.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of landscapes in the showcase, as the landscape server lists it.
 */
public class ServerGroupInfo {
	@SerializedName("id")
	public long id;

	@SerializedName("name")
	public String name;

	@SerializedName("is_premium")
	public boolean isPremium;

	@SerializedName("landscapes")
	public List<ServerLandscapeInfo> landscapes = new ArrayList<>();

	@Override
	public String toString() {
		return "ServerGroupInfo{id=" + id + ", name=" + name + ", landscapes=" + (landscapes == null ? 0 : landscapes.size()) + "}";
	}
}
