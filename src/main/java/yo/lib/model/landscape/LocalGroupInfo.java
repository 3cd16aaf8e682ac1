/*
 * Stored as JSON in the group table's local_json column through GroupEntityTypeConverter; a new
 * instance starts with timestamp 0 and both flags false.
 */
package yo.lib.model.landscape;

/**
 * What the app keeps about a showcase group on this device: when it appeared, whether it is new
 * and whether the user was told about it.
 */
public class LocalGroupInfo {
	public long timestamp;
	public boolean isNew;
	public boolean isNotified;

	public LocalGroupInfo() {
	}

	@Override
	public String toString() {
		return "LocalGroupInfo{timestamp=" + timestamp + ", isNew=" + isNew + ", isNotified=" + isNotified + "}";
	}
}
