/*
 * Stores debug switches and values as JSON under the "debug" object of the options tree, with
 * parallax values nested under "debug/parallax". Every getter reads through the read options.
 * Every setter writes through the write options, then invalidates them so the change is saved.
 * Most public checks combine a stored flag with debug mode, so switching debug mode off hides
 * panels, counters and overrides while their stored flags stay as they were.
 */
package yo.host.settings;

import org.json.JSONObject;

import rs.lib.display.Point2;
import rs.lib.json.JsonUtil;
import yo.lib.model.repository.Options;

/**
 * The debug screen's settings, kept as JSON under "debug" in the options tree: the server to talk
 * to, debug overlays and panels, and the parallax debugging values.
 */
public class HostDebugOptions {
    private static final String PATH = "debug";

    /**
     * Same calls as SettingsStore.read and SettingsStore.write: reading passes false to
     * JsonUtil.getObject, writing passes true.
     */
    private static JSONObject read(String path) {
        return JsonUtil.getObject(Options.getRead().getJson(), path, false);
    }

    private static JSONObject write(String path) {
        return JsonUtil.getObject(Options.getWrite().getJson(), path, true);
    }

    /**
     * Boolean flags kept directly inside "debug". Each set invalidates the write options so the
     * change is persisted.
     */
    private static boolean get(String key, boolean def) {
        return JsonUtil.getBoolean(read(PATH), key, def);
    }

    private static void set(String key, boolean value) {
        JsonUtil.putBoolean(write(PATH), key, value);
        Options.getWrite().invalidate();
    }

    /**
     * The server that the app talks to instead of its default one; null for the default.
     */
    public static String getServerUrl() {
        Options options = Options.getToLoad();
        // Returns null until the options to load are marked loaded, so a call made before loading
        // ends gets the default server.
        if (options == null || !options.isLoaded()) return null;
        JSONObject json = read(PATH);
        return json == null ? null : JsonUtil.getStringOrDefault(json, "server_url", null);
    }

    public static void setServerUrl(String url) {
        JSONObject json = write(PATH);
        // A null or empty url removes the key, so getServerUrl returns null again and the default
        // server is used.
        if (url == null || url.isEmpty()) json.remove("server_url");
        else JsonUtil.putString(json, "server_url", url);
        Options.getWrite().invalidate();
    }

    public static boolean isEnabled() {
        return isDebugMode();
    }

    public static boolean isDebugMode() {
        return get("debug_mode", false);
    }

    public static void setDebugMode(boolean value) {
        set("debug_mode", value);
    }

    public static boolean isDebugPanel() {
        return get("debug_panel", false);
    }

    public static void setDebugPanel(boolean value) {
        set("debug_panel", value);
    }

    public static boolean isPanelRequested() {
        // True only when debug mode and the stored panel flag are both on. Turning debug mode off
        // hides the panel without clearing its flag.
        return isDebugMode() && isDebugPanel();
    }

    public static boolean isDebugVisibility() {
        return get("debug_visibility", false);
    }

    public static void setDebugVisibility(boolean value) {
        set("debug_visibility", value);
    }

    public static boolean isVisibilityIndicatorVisible() {
        // Gated by debug mode in the same way as isPanelRequested.
        return isDebugMode() && isDebugVisibility();
    }

    public static boolean isFpsCounter() {
        return get("fps_counter", false);
    }

    public static void setFpsCounter(boolean value) {
        set("fps_counter", value);
    }

    public static boolean isFpsVisible() {
        // Gated by debug mode in the same way as isPanelRequested.
        return isDebugMode() && isFpsCounter();
    }

    public static boolean isTomorrowVisible() {
        // Read without the debug-mode gate, unlike the panel, visibility and fps checks; the same
        // holds for isDoNotLockLandscapes.
        return get("tomorrow_visible", false);
    }

    public static void setTomorrowVisible(boolean value) {
        set("tomorrow_visible", value);
    }

    public static boolean isDoNotLockLandscapes() {
        return get("do_not_lock_landscapes", false);
    }

    public static void setDoNotLockLandscapes(boolean value) {
        set("do_not_lock_landscapes", value);
    }

    /**
     * How many hours the time bar shows at least; 0 means the default.
     */
    public static int getMinimalHours() {
        return JsonUtil.getInt(read(PATH), "minimal_hours", 0);
    }

    /**
     * Any int is stored as given; only values above 0 take effect through
     * getMinimalHoursToFillScreen.
     */
    public static void setMinimalHours(int hours) {
        JsonUtil.putInt(write(PATH), "minimal_hours", hours);
        Options.getWrite().invalidate();
    }

    /** The debug value, else the time bar's own 15 hours. */
    public static float getMinimalHoursToFillScreen() {
        // Stored hours count only in debug mode and only when above 0. Example: debug mode on with
        // 24 stored gives 24f; debug mode off, or 0 or -5 stored, gives 15f.
        int hours = isDebugMode() ? getMinimalHours() : 0;
        return hours > 0 ? hours : 15f;
    }

    public static class ParallaxDebugOptions {
        /**
         * Resolves to "debug/parallax", an object nested inside the debug settings; the get and
         * set below mirror the outer ones on that path.
         */
        private static final String PARALLAX = PATH + "/parallax";

        private static boolean get(String key, boolean def) {
            return JsonUtil.getBoolean(read(PARALLAX), key, def);
        }

        private static void set(String key, boolean value) {
            JsonUtil.putBoolean(write(PARALLAX), key, value);
            Options.getWrite().invalidate();
        }

        private static float getFloat(String key) {
            // NaN marks a value that is not stored: an absent key reads as NaN.
            return JsonUtil.getFloat(read(PARALLAX), key, Float.NaN);
        }

        private static void setFloat(String key, float value) {
            JSONObject json = write(PARALLAX);
            // Writing NaN removes the key, so a value can be cleared and getFloat reads NaN again.
            // Other values are stored as doubles and come back as floats.
            if (Float.isNaN(value)) json.remove(key);
            else JsonUtil.putDouble(json, key, value);
            Options.getWrite().invalidate();
        }

        public static boolean isEnabled() {
            // The override applies only while debug mode is also on.
            return isDebugMode() && isOverrideEnabled();
        }

        public static boolean isOverrideEnabled() {
            return get("override", false);
        }

        public static void setOverrideEnabled(boolean value) {
            set("override", value);
        }

        public static boolean isParallaxPanel() {
            return get("panel", false);
        }

        public static void setParallaxPanel(boolean value) {
            set("panel", value);
        }

        public static boolean isSameRadius() {
            // Defaults to true when never stored, unlike the other parallax flags.
            return get("same_radius", true);
        }

        public static void setSameRadius(boolean value) {
            set("same_radius", value);
        }

        public static boolean isSpeedVisible() {
            return get("speed_visible", false);
        }

        public static void setSpeedVisible(boolean value) {
            set("speed_visible", value);
        }

        /** -1 for the default quality. */
        public static int getQuality() {
            return JsonUtil.getInt(read(PARALLAX), "quality", -1);
        }

        public static void setQuality(int quality) {
            JsonUtil.putInt(write(PARALLAX), "quality", quality);
            Options.getWrite().invalidate();
        }

        public static float getFocus() {
            return getFloat("focus");
        }

        public static void setFocus(float focus) {
            setFloat("focus", focus);
        }

        public static float getSpeedRps() {
            return getFloat("speed_rps");
        }

        public static void setSpeedRps(float speedRps) {
            setFloat("speed_rps", speedRps);
        }

        /** Fills the given point with the stored radius factor (NaN when none is stored). */
        public static void readRadiusFactor(Point2 out) {
            // Either coordinate may be NaN when it is not stored, so callers must check each one.
            out.setX(getFloat("radius_factor_x"));
            out.setY(getFloat("radius_factor_y"));
        }

        public static void setRadiusFactor(Point2 factor) {
            // Writes x and y separately, each with its own invalidate; a NaN coordinate clears
            // just that key.
            setFloat("radius_factor_x", factor.getX());
            setFloat("radius_factor_y", factor.getY());
        }
    }
}
