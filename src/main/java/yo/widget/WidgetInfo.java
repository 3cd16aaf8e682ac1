/*
 * Holds the saved record for one widget: its id, provider type, location id and display flags. It
 * is read from and written to the widget array of WidgetSettings, and clone builds a separate
 * copy.
 */
package yo.widget;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class WidgetInfo
implements Cloneable {
    /**
     * Both ids default to -1. WidgetHost treats providerId -1 as a widget with no type and skips
     * it.
     */
    public int id = -1;
    public int providerId = -1;
    public float scale;
    public String locationId;
    @Deprecated
    public boolean boldFont;
    @Deprecated
    public boolean showLocation = true;
    private boolean showControls = true;

    public WidgetInfo(int id, int providerId, String locationId) {
        this.id = id;
        this.providerId = providerId;
        this.locationId = locationId;
    }

    /**
     * When the key is absent, showControls defaults per provider. Provider 3 gives false, and any
     * other provider, such as 1, gives true. The flags are copied only for a non-null json;
     * otherwise the constructor defaults remain.
     */
    public static WidgetInfo fromJson(JSONObject json) {
        int id = JsonUtil.getInt(json, "id");
        int providerId = JsonUtil.getInt(json, "providerId");
        String locationId = JsonUtil.getString(json, "locationId");
        boolean showControls = JsonUtil.getBoolean(json, "showControls", 3 != providerId);
        boolean showLocation = JsonUtil.getBoolean(json, "showLocation", true);
        boolean boldFont = JsonUtil.getBoolean(json, "boldFont", false);
        WidgetInfo info = new WidgetInfo(id, providerId, locationId);
        if (json != null) {
            info.setShowControls(showControls);
            info.showLocation = showLocation;
            info.boldFont = boldFont;
        }
        return info;
    }

    /**
     * Writes the same keys that fromJson reads, so saved flags survive a round trip.
     */
    public void toJson(JSONObject json) {
        JsonUtil.putString(json, "id", "" + this.id);
        JsonUtil.putInt(json, "providerId", this.providerId);
        JsonUtil.putString(json, "locationId", this.locationId);
        JsonUtil.putBoolean(json, "showControls", this.getShowControls());
        JsonUtil.putBoolean(json, "showLocation", this.showLocation);
        JsonUtil.putBoolean(json, "boldFont", this.boldFont);
    }

    public String toString() {
        return "id=" + this.id + ", providerId=" + this.providerId + ", locationId=" + this.locationId;
    }

    /**
     * Builds a new object field by field, so changing the copy's flags does not affect this
     * instance.
     */
    public Object clone() {
        WidgetInfo v = new WidgetInfo(this.id, this.providerId, this.locationId);
        v.scale = this.scale;
        v.setShowControls(this.getShowControls());
        v.showLocation = this.showLocation;
        v.boldFont = this.boldFont;
        return v;
    }

    public boolean getShowControls() {
        return this.showControls;
    }

    public void setShowControls(boolean showControls) {
        this.showControls = showControls;
    }
}
