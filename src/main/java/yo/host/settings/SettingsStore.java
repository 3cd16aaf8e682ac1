/*
 * Gives shared read and write access to named JSON objects in the options tree, for small settings
 * classes that each keep one path. Getters read through the read options and return the given
 * default for a missing value; setters write through the write options.
 */
package yo.host.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.model.repository.Options;

/**
 * Reads and writes one value of a settings store in the options tree: a store is a JSON object at
 * its path. Reads never create objects; each write invalidates the write options so it is saved.
 */
public final class SettingsStore {
    /**
     * Only static helpers; no instances are made.
     */
    private SettingsStore() {
    }

    public static JSONObject read(String path) {
        return JsonUtil.getObject(Options.getRead().getJson(), path, false);
    }

    public static JSONObject write(String path) {
        return JsonUtil.getObject(Options.getWrite().getJson(), path, true);
    }

    public static boolean getBoolean(String path, String key, boolean def) {
        return JsonUtil.getBoolean(read(path), key, def);
    }

    public static void putBoolean(String path, String key, boolean value) {
        JsonUtil.putBoolean(write(path), key, value);
        Options.getWrite().invalidate();
    }

    public static long getLong(String path, String key, long def) {
        return JsonUtil.getLong(read(path), key, def);
    }

    public static void putLong(String path, String key, long value) {
        JsonUtil.putLong(write(path), key, value);
        Options.getWrite().invalidate();
    }

    public static float getFloat(String path, String key, float def) {
        return JsonUtil.getFloat(read(path), key, def);
    }

    public static void putFloat(String path, String key, float value) {
        // Floats are stored with putDouble and narrowed back to float by getFloat.
        JsonUtil.putDouble(write(path), key, value);
        Options.getWrite().invalidate();
    }
}
