/*
 * Records crash-report context through Crashlytics and echoes each custom key to the debug log.
 * Companion holds the typed setters, and the static methods forward to it, except log(Throwable),
 * which writes to the error log and to Crashlytics directly.
 */
package rs.lib.core;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.crashlytics.android.Crashlytics;

public final class CrashLogger {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * A null key throws before anything is logged, while a null value still reaches both
         * outputs, printed as key=null.
         */
        public final void setCustomKey(String key, String value) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            Logger.debug(key + "=" + value);
            Crashlytics.setString(key, value);
        }

        public final void logException(Exception e) {
            Intrinsics.checkParameterIsNotNull(e, "e");
            Crashlytics.logException(e);
        }

        /**
         * The boolean and long overloads keep their native Crashlytics type instead of turning the
         * value into a string.
         */
        public final void setCustomKey(String key, boolean value) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            Logger.debug(key + "=" + value);
            Crashlytics.setBool(key, value);
        }

        public final void setCustomKey(String key, long value) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            Logger.debug(key + "=" + value);
            Crashlytics.setLong(key, value);
        }
    }

    /**
     * Static forms for Kotlin callers: a key and its value, or a caught throwable.
     */
    public static void log(String key, String value) {
        Companion.setCustomKey(key, value);
    }

    public static void log(String key, boolean value) {
        Companion.setCustomKey(key, value);
    }

    /**
     * Takes any Throwable, not only Exception, and also writes its string form to the error log.
     */
    public static void log(Throwable t) {
        Logger.error(String.valueOf(t));
        Crashlytics.logException(t);
    }

    public static void logException(Exception e) {
        Companion.logException(e);
    }
}
