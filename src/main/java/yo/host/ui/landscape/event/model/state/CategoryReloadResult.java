/*
 * The category id is fixed at construction; the three flags start false, and the producer sets the
 * ones that match what changed.
 */
package yo.host.ui.landscape.event.model.state;

/**
 * What changed in one category of the organizer: the category view itself (updated), the category
 * as a whole (removed), or else its landscapes.
 */
public class CategoryReloadResult {
    public final String categoryId;
    public boolean updated;
    public boolean removed;
    public boolean needsReload;

    public CategoryReloadResult(String categoryId) {
        this.categoryId = categoryId;
    }
}
