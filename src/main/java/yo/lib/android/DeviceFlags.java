/*
 * One eagerly created instance holds device-dependent flags; fillScreen is false until set.
 */
package yo.lib.android;

/**
 * Switches that depend on the device model; fillScreen asks views to cover the whole screen width.
 */
public class DeviceFlags {
	private static final DeviceFlags ourInstance = new DeviceFlags();

	public boolean fillScreen = false;

	public static DeviceFlags get() {
		return ourInstance;
	}
}
