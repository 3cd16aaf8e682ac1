/*
 * Mutable holder of two strings; both stay null until set, and thumbnailUrl also stays null when
 * it is unknown.
 */
package yo.host.ui.landscape.event.model.edit;

/**
 * A landscape that was edited or downloaded and should be selected; thumbnailUrl holds its thumbnail
 * url when known.
 */
public class LandscapeEditRequest {
    public String landscapeId;
    public String thumbnailUrl;
}
