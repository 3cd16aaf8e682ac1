/*
 * Answers whether notifications can be shown: only on API 21 or later, and not on a device that
 * DisplayConfig marks as special.
 */
package yo.host.config;

import android.os.Build;

import rs.lib.DisplayConfig;

/**
 * What this device allows the host to do.
 */
public class HostConfig {
    /** Set for builds and devices that show no notifications. */
    public static boolean notificationDisabled = false;

    public static boolean isNotificationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !DisplayConfig.isSpecialDevice;
    }
}
