/*
 * Flags choosing which optional sections the configuration screen shows.
 */
package yo.widget;

public class WidgetDisplayOptions {
    @Deprecated
    public boolean showLocation;
    public boolean showFontSection;
    public boolean showControls;
}
