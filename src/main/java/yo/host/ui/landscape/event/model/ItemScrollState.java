/*
 * The target category row and item position are fixed at construction; the two scroll flags start
 * false and are set afterwards.
 */
package yo.host.ui.landscape.event.model;

/**
 * Scrolls the organizer to a landscape: its category row and its place in the row; optionally the
 * category list scrolls too, with the row centered.
 */
public class ItemScrollState {
    public final int categoryIndex;
    public final int itemIndex;
    public boolean scrollCategory;
    public boolean centerCategory;

    public ItemScrollState(int categoryIndex, int itemIndex) {
        this.categoryIndex = categoryIndex;
        this.itemIndex = itemIndex;
    }

    /**
     * For logs. centerCategory prints as "center", for example ItemScrollState{category=2, item=5,
     * scrollCategory=true, center=false}.
     */
    @Override
    public String toString() {
        return "ItemScrollState{category=" + categoryIndex + ", item=" + itemIndex + ", scrollCategory=" + scrollCategory + ", center=" + centerCategory + "}";
    }
}
