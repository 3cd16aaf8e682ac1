/*
 * Gson fills these fields from the named JSON keys. isPremium is a boxed Boolean so that an absent
 * value stays null instead of becoming false, and views stays null when its key is missing.
 */
package yo.lib.model.landscape.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * A landscape of a showcase group, as the landscape server lists it. isPremium is null when the
 * landscape takes the flag of its group.
 */
public class ServerLandscapeInfo {
	@SerializedName("id")
	public int id;

	@SerializedName("name")
	public String name;

	@SerializedName("is_premium")
	public Boolean isPremium;

	@SerializedName("downloads")
	public long downloads;

	/** The views the landscape has (e.g. "night"), sorted. */
	@SerializedName("views")
	public String[] views;

	@Override
	public String toString() {
		return "ServerLandscapeInfo{id=" + id + ", name=" + name + ", isPremium=" + isPremium + "}";
	}
}
