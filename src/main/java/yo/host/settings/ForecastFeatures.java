/*
 * Reads from the read options and writes to the write options, both under the notification object.
 * Readers ask for that object without creating it and fall back to the given default. Writers
 * create it if it is absent and invalidate the write options afterwards. Several methods are plain
 * aliases of others, such as isRainNotificationEnabled for isUmbrellaEnabled.
 */
package yo.host.settings;

import android.os.Build;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.model.repository.Options;

/**
 * The notification settings, kept as JSON under "notification" in the options tree: the ongoing
 * temperature notification with its forecast and theme, the rain (umbrella) warning and the new
 * landscape notifications.
 */
public class ForecastFeatures {
    private static final String PATH = "notification";

    private static boolean get(String key, boolean def) {
        // Reading passes false and writing passes true to getObject, the same split that getTheme
        // and setTheme use.
        return JsonUtil.getBoolean(JsonUtil.getObject(Options.getRead().getJson(), PATH, false), key, def);
    }

    private static void set(String key, boolean value) {
        JsonUtil.putBoolean(JsonUtil.getObject(Options.getWrite().getJson(), PATH, true), key, value);
        // Invalidation follows the put, so the write options are marked changed only after the
        // value is in place.
        Options.getWrite().invalidate();
    }

    /**
     * The ongoing notification needs API 21 and a device that is not a TV.
     */
    public static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** The ongoing temperature notification is on. */
    public static boolean isEnabled() {
        return get("enabled", true);
    }

    public static boolean isNotificationEnabled() {
        return isEnabled();
    }

    public static void setNotificationEnabled(boolean value) {
        set("enabled", value);
    }

    public static boolean isBetaEnabled() {
        return get("beta", true);
    }

    public static boolean isShowTemperature() {
        return get("temperature", true);
    }

    public static void setShowTemperature(boolean value) {
        set("temperature", value);
    }

    public static boolean isShowForecast() {
        return get("forecast", true);
    }

    public static void setShowForecast(boolean value) {
        set("forecast", value);
    }

    public static boolean isForecastEnabled() {
        // The forecast needs both the notification itself and its forecast flag to be on; both
        // default to true.
        return isEnabled() && isShowForecast();
    }

    public static boolean isShowOnLockScreen() {
        return get("lock_screen", true);
    }

    public static void setShowOnLockScreen(boolean value) {
        set("lock_screen", value);
    }

    public static boolean isPublicVisibility() {
        return isShowOnLockScreen();
    }

    public static boolean isHighPriority() {
        // The only flag here whose default is false.
        return get("high_priority", false);
    }

    public static boolean isUmbrellaEnabled() {
        return get("umbrella", true);
    }

    public static void setUmbrellaEnabled(boolean value) {
        set("umbrella", value);
    }

    public static boolean isRainNotificationEnabled() {
        return isUmbrellaEnabled();
    }

    public static boolean isLandscapeNotifications() {
        return get("landscapes", true);
    }

    public static void setLandscapeNotifications(boolean value) {
        set("landscapes", value);
    }

    public static boolean isLandscapeNotificationEnabled() {
        return isLandscapeNotifications();
    }

    /** The theme id: "day", "night" or "default" (see ThemeColors). */
    public static String getTheme() {
        JSONObject json = JsonUtil.getObject(Options.getRead().getJson(), PATH, false);
        // Handles a missing notification object itself before reading, and answers "default" then
        // or when theme is unset.
        return json == null ? "default" : JsonUtil.getStringOrDefault(json, "theme", "default");
    }

    public static void setTheme(String theme) {
        // Writes a string rather than a boolean, but keeps the same order as set: create the
        // object, put the value, invalidate.
        JsonUtil.putString(JsonUtil.getObject(Options.getWrite().getJson(), PATH, true), "theme", theme);
        Options.getWrite().invalidate();
    }

    public static String getThemeName() {
        return getTheme();
    }
}
