/*
 * Holds appearance settings shared by all widgets, plus the saved WidgetInfo list, which is kept
 * both in insertion order and indexed by widget id. readFromJson and writeToJson move everything
 * to and from JSON. Changes are batched: callers mark the settings dirty and then call
 * notifyIfDirty, which dispatches changeNotifier once. The two setters do not mark dirty, so
 * callers using them must do it themselves.
 */
package yo.widget;

import android.util.SparseArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonUtil;
import rs.lib.util.ObjectUtils;

public class WidgetSettings
implements Cloneable {
    public int theme = 1;
    public int textColor;
    public int backgroundColor;
    public boolean roundedCorners = true;
    public boolean boldFont;
    /**
     * Dispatched with null by notifyIfDirty, and at the end of readFromJson when a widget array
     * was read.
     */
    public EventDispatcher changeNotifier = new EventDispatcher();
    public boolean showControls = true;
    /**
     * The list and the index hold the same WidgetInfo objects. addWidget and removeWidget update
     * both; readFromJson appends to both without clearing them first.
     */
    private ArrayList<WidgetInfo> widgets = new ArrayList();
    private SparseArray<WidgetInfo> widgetsById = new SparseArray();
    private float backgroundAlpha = 0.4f;
    /**
     * Null means no set was chosen; getIconSet then reports "shape".
     */
    private String iconSet = null;
    /**
     * Turned true by addWidget and saved, so it stays true across restarts once any widget was
     * added.
     */
    private boolean wasCreated = false;
    private boolean dirty = false;

    public WidgetSettings() {
        this.backgroundColor = -16639698;
        this.textColor = -1;
    }

    /**
     * A null json leaves every field unchanged. Colors are read only when "theme" is present.
     * backgroundAlpha is reset to 0.4 before the optional read, so a missing key resets it.
     */
    public void readFromJson(JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }
        if (json.has("theme")) {
            this.theme = JsonUtil.getInt(json, "theme", 1);
            this.textColor = JsonUtil.getInt(json, "textColor");
            this.backgroundColor = JsonUtil.getInt(json, "backgroundColor");
        }
        this.wasCreated = JsonUtil.getBoolean(json, "wasCreated", false);
        this.backgroundAlpha = 0.4f;
        if (json.has("backgroundAlpha")) {
            this.backgroundAlpha = JsonUtil.getFloat(json, "backgroundAlpha", 0.4f);
        }
        if (json.has("iconSet")) {
            this.iconSet = JsonUtil.getStringOrDefault(json, "iconSet", "shape");
        }
        if (json.has("showControls")) {
            this.showControls = JsonUtil.getBoolean(json, "showControls", true);
        }
        this.boldFont = JsonUtil.getBoolean(json, "boldFont", false);
        JSONArray widgetArray = JsonUtil.getArray(json, "widget");
        // Without a widget array the method stops here: nothing further is read and no change is
        // dispatched.
        if (widgetArray == null) {
            return;
        }
        for (int i = 0; i < widgetArray.length(); ++i) {
            JSONObject widgetJson = widgetArray.getJSONObject(i);
            WidgetInfo info = WidgetInfo.fromJson(widgetJson);
            // For a duplicate id, the index keeps the later entry while the list keeps both.
            this.widgetsById.put(info.id, info);
            this.widgets.add(info);
        }
        if (json.has("roundedCorners")) {
            this.roundedCorners = JsonUtil.getBoolean(json, "roundedCorners", true);
        }
        this.changeNotifier.dispatch(null);
    }

    /**
     * Widgets are written in list order, so a later readFromJson rebuilds the list in the same
     * order.
     */
    public void writeToJson(JSONObject json) throws JSONException {
        JsonUtil.putInt(json, "theme", this.theme);
        JsonUtil.putInt(json, "textColor", this.textColor);
        JsonUtil.putInt(json, "backgroundColor", this.backgroundColor);
        JsonUtil.putBoolean(json, "wasCreated", this.wasCreated);
        JsonUtil.putDouble(json, "backgroundAlpha", this.backgroundAlpha);
        JsonUtil.putString(json, "iconSet", this.iconSet);
        JsonUtil.putBoolean(json, "showControls", this.showControls);
        JsonUtil.putBoolean(json, "roundedCorners", this.roundedCorners);
        JsonUtil.putBoolean(json, "boldFont", this.boldFont);
        JSONArray array = new JSONArray();
        json.put("widget", array);
        int widgetsSize = this.widgets.size();
        for (int i = 0; i < widgetsSize; ++i) {
            WidgetInfo info = this.widgets.get(i);
            JSONObject o = new JSONObject();
            info.toJson(o);
            array.put(o);
        }
    }

    public WidgetInfo getWidgetById(int id) {
        return this.widgetsById.get(id);
    }

    public void addWidget(WidgetInfo info) {
        this.widgets.add(info);
        this.widgetsById.put(info.id, info);
        this.wasCreated = true;
        this.markDirty();
    }

    /**
     * The cast selects remove(Object) rather than remove(int index). With no equals override, that
     * removes by identity the same object held in the index. An unknown id removes nothing from
     * either view but still marks the settings dirty.
     */
    public void removeWidget(int id) {
        WidgetInfo info = this.widgetsById.get(id);
        this.widgets.remove((Object)info);
        this.widgetsById.remove(id);
        this.markDirty();
    }

    /**
     * Returns the live list, so callers must not remove from it while iterating; WidgetHost
     * collects ids first for this reason.
     */
    public ArrayList<WidgetInfo> getWidgets() {
        return this.widgets;
    }

    public void setBackgroundAlpha(float value) {
        if (this.backgroundAlpha == value) {
            return;
        }
        this.backgroundAlpha = value;
    }

    public float getBackgroundAlpha() {
        return this.backgroundAlpha;
    }

    public String getIconSet() {
        return this.iconSet == null ? "shape" : this.iconSet;
    }

    public boolean hasIconSet() {
        return this.iconSet != null;
    }

    public void setIconSet(String value) {
        if (ObjectUtils.equal(this.iconSet, value)) {
            return;
        }
        this.iconSet = value;
    }

    public void markDirty() {
        this.dirty = true;
    }

    /**
     * The flag is cleared before dispatch, so a listener that calls notifyIfDirty again does not
     * dispatch a second time.
     */
    public void notifyIfDirty() {
        if (!this.dirty) {
            return;
        }
        this.dirty = false;
        this.changeNotifier.dispatch(null);
    }

    /**
     * The list and index are cloned shallowly, so both copies share the same WidgetInfo objects.
     * The copy gets the fresh changeNotifier made by the constructor, without this one's
     * listeners.
     */
    public Object clone() {
        WidgetSettings v = new WidgetSettings();
        v.widgets = (ArrayList)this.widgets.clone();
        v.widgetsById = this.widgetsById.clone();
        v.backgroundAlpha = this.backgroundAlpha;
        v.iconSet = this.iconSet;
        v.wasCreated = this.wasCreated;
        v.dirty = this.dirty;
        v.showControls = this.showControls;
        v.textColor = this.textColor;
        v.backgroundColor = this.backgroundColor;
        v.theme = this.theme;
        v.roundedCorners = this.roundedCorners;
        v.boldFont = this.boldFont;
        return v;
    }
}
