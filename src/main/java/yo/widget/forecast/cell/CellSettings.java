package yo.widget.forecast.cell;

import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

public class CellSettings {

    public float ratio;
    public boolean highlighted;
    public String label;
    public int size;
    public int padding;
    public int margin;
    public int iconId;
    public int type;
    public boolean isNight;
    public boolean enabled;
    public boolean complete;
    public boolean important;

    /**
     * Several fields take widget values of other meanings; for example size and margin both hold
     * the text color, and padding holds the background color.
     */
    public static CellSettings create(WidgetSettings ws, WidgetInfo widgetInfo) {
        CellSettings result = new CellSettings();
        result.type = ws.theme;
        result.ratio = ws.getBackgroundAlpha();
        result.size = ws.textColor;
        result.padding = ws.backgroundColor;
        result.margin = ws.textColor;
        result.label = ws.getIconSet();
        result.highlighted = ws.roundedCorners;
        result.iconId = widgetInfo.id;
        result.isNight = widgetInfo.getShowControls();
        result.enabled = ws.boldFont;
        result.complete = true;
        // Themes 1 and 3 are flagged as important.
        result.important = result.type == 1 || result.type == 3;
        return result;
    }

}
