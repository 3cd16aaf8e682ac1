package yo.host.ui.landscape;

/**
 * Near entries are marked isNear, show no title and have group 2 instead of the base 1.
 */
public class NearLandscapeEntry extends LandscapeEntry {
    public boolean showFirst;
    public String title;
    public boolean showHint;

    public NearLandscapeEntry(String id) {
        super("near", id);
        group = 2;
        showTitle = false;
        isNear = true;
    }
}
