/*
 * Reads and writes the "visible" flag under the "wallpaper/inspector" object of the options JSON;
 * reading passes create false and defaults to false, while writing creates the object and
 * invalidates the write options.
 */
package yo.wallpaper.model.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.repository.Options;

public class InspectorSettings {

    public static boolean isVisible() {
        JSONObject io = inspectorSettings(false);
        return JsonUtil.getBoolean(io, "visible", false);
    }

    public static void setVisible(boolean value) {
        JSONObject io = inspectorSettings(true);
        JsonUtil.putBoolean(io, "visible", value);
        Options.getWrite().invalidate();
    }

    private static JSONObject inspectorSettings(boolean create) {
        JSONObject oo = Options.geti(create).getJson();
        JSONObject io = JsonUtil.getObject(oo, "wallpaper/inspector", create);
        if (create) {
            Options.getWrite().invalidate();
        }
        return io;
    }

}
