/*
 * Mutable holder that addresses one row by category id and position, with two flags that start
 * false.
 */
package yo.host.ui.landscape.event.model.state;

/**
 * One landscape of a category changed (its view is redrawn) or was removed.
 */
public class ItemStateChange {
    public String categoryId;
    public int position;
    public boolean updated;
    public boolean removed;
}
