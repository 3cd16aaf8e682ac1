/*
 * Holds one widget's display options in a single flat value. The static factory copies them from
 * the widget settings and widget info. It then marks the result complete and derives the
 * light-theme flag from the theme number.
 */
package yo.widget.forecast.cell;

import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

public class CellSettings {

    public float backgroundAlpha;
    public boolean roundedCorners;
    public String iconSet;
    public int textColor;
    public int backgroundColor;
    public int margin;
    public int widgetId;
    public int theme;
    public boolean showControls;
    public boolean boldFont;
    /**
     * Only set to true by create; a bare instance leaves it false.
     */
    public boolean complete;
    public boolean lightTheme;

    /**
     * Fields take the widget's values; margin, too, holds the text color.
     */
    public static CellSettings create(WidgetSettings ws, WidgetInfo widgetInfo) {
        // Colour, alpha, icon set, corner and font options come from the widget settings. The id
        // and the controls flag come from the widget info.
        CellSettings result = new CellSettings();
        result.theme = ws.theme;
        result.backgroundAlpha = ws.getBackgroundAlpha();
        result.textColor = ws.textColor;
        result.backgroundColor = ws.backgroundColor;
        result.margin = ws.textColor;
        result.iconSet = ws.getIconSet();
        result.roundedCorners = ws.roundedCorners;
        result.widgetId = widgetInfo.id;
        result.showControls = widgetInfo.getShowControls();
        result.boldFont = ws.boldFont;
        result.complete = true;
        // Themes 1 and 3 are flagged as light.
        result.lightTheme = result.theme == 1 || result.theme == 3;
        return result;
    }

}
