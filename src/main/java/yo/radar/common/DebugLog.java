package yo.radar.common;

import android.util.Log;

import java.util.Locale;

import rs.lib.AppLog;

public class DebugLog {

    public static boolean enabled = false;

    public static void verbose(String tag, String format, Object ... args) {
        // Formatting happens only when enabled, so disabled logging costs no string building.
        if (enabled) Log.v(tag, String.format(Locale.US /*this is log message only*/, format, args));
    }

    public static void debug(String tag, String format, Object ... args) {
        if (enabled) AppLog.logTagged(tag, String.format(Locale.US /*this is log message only*/, format, args));
    }

    public static void error(String tag, String format, Object ... args) {
        if (enabled) Log.e(tag, String.format(Locale.US /*this is log message only*/, format, args));
    }
}
