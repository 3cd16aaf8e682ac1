package yo.host.ui.landscape;

/**
 * Near entries are marked isNear, disabled by default and have priority 2 instead of the base 1.
 */
public class NearLandscapeEntry extends LandscapeEntry {
    public boolean showFirst;
    public String title;
    public boolean showHint;

    public NearLandscapeEntry(String id) {
        super("near", id);
        priority = 2;
        enabledByDefault = false;
        isNear = true;
    }
}
