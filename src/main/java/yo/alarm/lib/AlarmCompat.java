/*
 * Chooses the AlarmManager call by API level, always with an RTC_WAKEUP wall clock time that wakes
 * the device.
 */
package yo.alarm.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

/**
 * Picks the most exact AlarmManager call that the platform offers.
 */
public class AlarmCompat {

    /** AlarmManager.setExact exists from API 19. */
    public static boolean canSetExact() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Schedules a wake-up at the given wall clock time: allowed while idle from API 23, exact from
     * 19, plain before.
     */
    public static void setExact(AlarmManager alarmManager, long timeMs, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the alarm also fires while the device idles in Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMs, operation);
        } else if (canSetExact()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMs, operation);
        } else {
            // Before API 19, set is already exact.
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeMs, operation);
        }
    }
}
