/*
 * Wraps android.util.Log and puts "SkyEraser::" in front of every tag, e.g. tag "PhotoLoader" logs
 * as "SkyEraser::PhotoLoader". Several debug-level aliases all forward to d, so they share its
 * check of SkyEraserConfig.debug. Every method passes its message through format, which never
 * throws.
 */
package yo.skyeraser.util;

import android.util.Log;

import java.util.Locale;

import yo.skyeraser.core.SkyEraserConfig;

/**
 * Log of the photo editor. Every call takes a tag and a printf-style message; the message is
 * formatted only when arguments are given, so a '%' in a plain message stays as it is. Verbose and
 * debug lines are written only while SkyEraserConfig.debug is on; warnings and errors always are.
 */
public class AppLog {
    private static final String PREFIX = "SkyEraser::";

    public static void v(String tag, String format, Object... args) {
        if (SkyEraserConfig.debug) Log.v(PREFIX + tag, format(format, args));
    }

    public static void d(String tag, String format, Object... args) {
        if (SkyEraserConfig.debug) Log.d(PREFIX + tag, format(format, args));
    }

    public static void debug(String tag, String format, Object... args) {
        // Same as d; it is only another name for it.
        d(tag, format, args);
    }

    public static void log(String tag, String format, Object... args) {
        d(tag, format, args);
    }

    public static void logDebug(String tag, String format, Object... args) {
        d(tag, format, args);
    }

    public static void logFormattedIfDebug(String tag, String format, Object... args) {
        d(tag, format, args);
    }

    public static void logTagged(String tag, String message) {
        // The message is passed with no arguments, so it is logged as written even if it contains
        // '%'.
        d(tag, message);
    }

    /**
     * Info lines are written whatever the debug flag says, like warnings and errors.
     */
    public static void info(String tag, String format, Object... args) {
        Log.i(PREFIX + tag, format(format, args));
    }

    public static void logWarning(String tag, String format, Object... args) {
        Log.w(PREFIX + tag, format(format, args));
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(PREFIX + tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        // A null pattern is logged as the text "null" instead of failing.
        if (format == null) return "null";
        if (args == null || args.length == 0) return format;
        // When String.format throws, e.g. for "%d" given "x", the log line becomes "%d [x]".
        try {
            // Locale.US keeps number formatting the same on every device language, e.g. 1.5 rather
            // than 1,5.
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            // A mismatched pattern must not break the caller; the raw pattern is logged instead.
            return format + " " + java.util.Arrays.toString(args);
        }
    }
}
