/*
 * Plain row model whose public fields are filled by whoever builds the list; it holds data only
 * and has no behaviour beyond toString.
 */
package yo.host.ui.location.organizer;

/**
 * One row of the location organizer: Home, a recent or favorite location, or a search
 * suggestion, with what the row shows.
 */
public class LocationItem {
    /** Place in the source list; -1 for Home. */
    public int index;
    public String title;
    public String locationId;
    public boolean selectable;
    /** The Home row. */
    public boolean home;
    public String hint;
    /** Home is still being found. */
    public boolean loading;
    public int iconResId;
    public boolean showInfo;
    public boolean favorite;
    /** A recent location that can be removed; its star toggles it as a favorite. */
    public boolean removable;
    public boolean showCurrentLocation;
    public String currentLocationTitle;
    public int currentLocationIcon;
    /** The current-location button has no icon and changes Home instead. */
    public boolean currentLocationClickable;
    public Weather weather;
    public boolean weatherLoading;
    public String timeText;

    /**
     * Prints only the index, id, title and home mark. For example, a Home row with id null and
     * title Home prints LocationItem{-1, null, Home, home}; other rows leave out the last part.
     */
    @Override
    public String toString() {
        return "LocationItem{" + index + ", " + locationId + ", " + title + (home ? ", home" : "") + "}";
    }
}
