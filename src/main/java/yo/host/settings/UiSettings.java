/*
 * Reads and writes UI flags kept in the JSON options tree, under "ui/hud" and under "ui/<id>" for
 * single elements. Getters pass force=false so they don't create missing objects, and they fall
 * back to defaults: visible true, keyboard true, last geo location id null. Setters pass
 * force=true so the path exists, write the value, and then call invalidate() on the writable
 * options.
 */
package yo.host.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.model.repository.Options;

public class UiSettings {
    public static boolean isHudVisible() {
        JSONObject json = getHudJson(false);
        // true is the result when the HUD object or its "visible" key is absent.
        return JsonUtil.getBoolean(json, "visible", true);
    }

    public static void setHudVisible(boolean visible) {
        JSONObject json = getHudJson(true);
        JsonUtil.putBoolean(json, "visible", visible);
        Options.getWrite().invalidate();
    }

    public static boolean isUiElementVisible(String id) {
        JSONObject root = Options.getRead().getJson();
        // Reads only from the read options and never creates the "ui/<id>" path, so an unknown id
        // reports visible.
        JSONObject elementJson = JsonUtil.getObject(root, "ui/" + id, false);
        return JsonUtil.getBoolean(elementJson, "visible", true);
    }

    public static void setKeyboardVisible(boolean visible) {
        JSONObject json = getLocationSearchController(true);
        JsonUtil.putBoolean(json, "keyboardVisible", visible);
        Options.getWrite().invalidate();
    }

    public static boolean isKeyboardVisible() {
        JSONObject json = getLocationSearchController(false);
        return JsonUtil.getBoolean(json, "keyboardVisible", true);
    }

    /**
     * Nested inside the HUD object, so with force=true both "ui/hud" and its child are created.
     */
    private static JSONObject getLocationSearchController(boolean force) {
        return JsonUtil.getObject(getHudJson(force), "locationSearchController", force);
    }

    public static void setLastGeoLocationId(String value) {
        JSONObject json = getLandscapeOrganizer(true);
        JsonUtil.putString(json, "lastGeoLocationId", value);
        Options.getWrite().invalidate();
    }

    public static String getLastGeoLocationId() {
        JSONObject json = getLandscapeOrganizer(false);
        // Null is returned when no id has been stored yet.
        return JsonUtil.getStringOrDefault(json, "lastGeoLocationId", (String)null);
    }

    private static JSONObject getLandscapeOrganizer(boolean force) {
        return JsonUtil.getObject(getHudJson(force), "landscapeOrganizer", force);
    }

    /**
     * force picks the options instance through Options.geti and also decides whether "ui/hud" gets
     * created.
     */
    private static JSONObject getHudJson(boolean force) {
        JSONObject root = Options.geti(force).getJson();
        return JsonUtil.getObject(root, "ui/hud", force);
    }
}
