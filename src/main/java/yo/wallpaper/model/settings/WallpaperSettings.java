/*
 * Static accessors for the "wallpaper" object in the options JSON and its nested "parallax",
 * "shift" and "sound" objects. Getters pass create false and fall back to a default for an absent
 * key. Setters pass create true, so the path is built and the write options are invalidated.
 */
package yo.wallpaper.model.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.Host;
import yo.lib.android.DeviceDpi;
import yo.lib.model.repository.Options;

public class WallpaperSettings {

    public static void setSelectedLandscapeId(String id) {
        JSONObject wo = wallpaperSettings(true);
        JsonUtil.putString(wo, "selectedLandscapeId", id);
        Options.getWrite().invalidate();
    }

    public static String getSelectedLandscapeId() {
        JSONObject wo = wallpaperSettings(false);
        return JsonUtil.getStringOrDefault(wo, "selectedLandscapeId", (String)null);
    }

    public static void setDynamic(boolean value) {
        JSONObject wo = wallpaperSettings(true);
        JsonUtil.putBoolean(wo, "dynamic", value);
        Options.getWrite().invalidate();
    }

    public static boolean isDynamic() {
        JSONObject wo = wallpaperSettings(false);
        return JsonUtil.getBoolean(wo, "dynamic", true);
    }

    public static boolean isParallaxEnabled() {
        JSONObject wo = wallpaperSettings(false);
        JSONObject po = JsonUtil.getObject(wo, "parallax");
        return JsonUtil.getBoolean(po, "enabled", false);
    }

    public static void setParallaxEnabled(boolean value) {
        JSONObject wo = wallpaperSettings(true);
        JSONObject po = JsonUtil.getObject(wo, "parallax", true);
        JsonUtil.putBoolean(po, "enabled", value);
        Options.getWrite().invalidate();
    }

    /**
     * A missing sound object, a missing "enabled" key or a present "volume" key means the stored
     * volume is used, defaulting to 0. Only an object with "enabled" and no "volume" maps the
     * switch to a volume: enabled true gives 0.1, false gives 0.
     */
    public static float getSoundVolume() {
        float volume = 0;
        JSONObject so = soundSettings(false);
        if (so == null || !so.has("enabled")  || so.has("volume")) {
            volume = JsonUtil.getFloat(so, "volume", 0);
        }
        else {
            // makes a step from enable switch to volume parameter
            if (JsonUtil.getBoolean(so, "enabled", false)) {
                volume = 0.1f;
            }
        }
        return volume;
    }

    public static void setShiftEnabled(boolean value) {
        JSONObject shiftO = shiftSettings(true);
        JsonUtil.putBoolean(shiftO, "enabled", value);
        Options.getWrite().invalidate();
    }

    public static boolean isShiftEnabled() {
        boolean shiftDefault = Host.getInstance().getPreferences().getBoolean("wallpaper_full_screen_default");
        // The default is on for a known device or when the preference is false; for example,
        // preference true on an unknown device gives a default of off.
        shiftDefault = DeviceDpi.getInstance().isKnownDevice() || !shiftDefault;
        JSONObject shiftO = shiftSettings(false);
        return JsonUtil.getBoolean(shiftO, "enabled", shiftDefault);
    }

    public static int getShiftPx() {
        JSONObject shiftO = shiftSettings(false);
        // Returns -1 when no shift offset is stored.
        return JsonUtil.getInt(shiftO, "px", -1);
    }

    public static void setSoundVolume(float volume) {
        JSONObject so = soundSettings(true);
        JsonUtil.putDouble(so, "volume", volume);
        Options.getWrite().invalidate();
    }

    public static boolean isCentered() {
        JSONObject wo = wallpaperSettings(false);
        return JsonUtil.getBoolean(wo, "centered", false);
    }

    public static void setCentered(boolean value) {
        JSONObject wo = wallpaperSettings(true);
        JsonUtil.putBoolean(wo, "centered", value);
        Options.getWrite().invalidate();
    }

    public static boolean isDarkGlass() {
        JSONObject wo = wallpaperSettings(false);
        return JsonUtil.getBoolean(wo, "darkGlass", false);
    }

    public static void setDarkGlass(boolean value) {
        JSONObject wo = wallpaperSettings(true);
        JsonUtil.putBoolean(wo, "darkGlass", value);
        Options.getWrite().invalidate();
    }

    private static JSONObject shiftSettings(boolean create) {
        JSONObject wo = wallpaperSettings(create);
        return JsonUtil.getObject(wo, "shift", create);
    }

    private static JSONObject soundSettings(boolean create) {
        JSONObject wo = wallpaperSettings(create);
        return JsonUtil.getObject(wo, "sound", create);
    }

    /**
     * With create true the write options are invalidated even when only a read follows, as in the
     * setters before they put their value.
     */
    private static JSONObject wallpaperSettings(boolean create) {
        JSONObject oo = Options.geti(create).getJson();
        JSONObject wo = JsonUtil.getObject(oo, "wallpaper", create);
        if (create) {
            Options.getWrite().invalidate();
        }
        return wo;
    }

}
