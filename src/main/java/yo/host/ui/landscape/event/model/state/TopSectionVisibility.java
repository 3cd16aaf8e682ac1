/*
 * Mutable holder: both flags start false and summary stays null until set.
 */
package yo.host.ui.landscape.event.model.state;

/**
 * The organizer's top section: shown or not, and whether its landscape binding row shows, with
 * the binding's summary.
 */
public class TopSectionVisibility {
    public boolean visible;
    public boolean bindingVisible;
    public String summary;
}
