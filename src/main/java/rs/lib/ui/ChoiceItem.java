package rs.lib.ui;

/**
 * One choice of a single-choice list: an id, the title shown, an optional summary (HTML) and
 * whether it is the chosen one.
 */
public class ChoiceItem {
    public final String id;
    public String title;
    public String summary;
    public boolean selected;

    public ChoiceItem(String id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
