// Stand-in for com.crashlytics.android.Crashlytics (crash reporting SDK, not served as a jar):
// keys, logs and caught exceptions are written to the local log instead of a crash server.
package com.crashlytics.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Map<String, String> keys = new LinkedHashMap<>();

    private static final Crashlytics instance = new Crashlytics();

    public static Crashlytics getInstance() {
        return instance;
    }

    public static synchronized Map<String, String> getKeys() {
        return new LinkedHashMap<>(keys);
    }

    /**
     * Keys are unbounded here; the real SDK keeps at most 64 custom keys and cuts values to 1024
     * characters.
     */
    private static synchronized void put(String key, String value) {
        keys.put(key, value);
        Log.d(TAG, "key " + key + "=" + value);
    }

    public static void setString(String key, String value) {
        put(key, value);
    }

    public static void setBool(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    public static void setInt(String key, int value) {
        put(key, String.valueOf(value));
    }

    public static void setLong(String key, long value) {
        put(key, String.valueOf(value));
    }

    public static void setFloat(String key, float value) {
        put(key, String.valueOf(value));
    }

    public static void setDouble(String key, double value) {
        put(key, String.valueOf(value));
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logException(Throwable t) {
        Log.w(TAG, "caught exception, keys=" + getKeys(), t);
    }
}
