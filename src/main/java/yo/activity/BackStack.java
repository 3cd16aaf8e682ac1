/*
 * Keeps a last-in-first-out list of screen entries on the main thread and announces each pop, with
 * the new top item, through the changes dispatcher. push ignores an item equal to the current top,
 * so the same item is never stored twice in a row. pop, peek and isEmpty work on the end of the
 * list, while removeBottom drops the oldest entry.
 */
package yo.activity;

import java.util.LinkedList;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.util.ObjectUtils;

public class BackStack {
    private List<BackStackItem> items = new LinkedList();
    public EventDispatcher changes = new EventDispatcher();

    public BackStack() {
    }

    public static class BackStackItem {
        public String key;

        public BackStackItem(String key) {
            this.key = key;
        }

        public String toString() {
            return this.key;
        }

        /**
         * Items with the same key are equal here, whatever their subclass; LocationItem narrows
         * this.
         */
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            } else if (this == o) {
                return true;
            } else {
                BackStackItem item = (BackStackItem) o;
                return this.key.equals(item.key);
            }
        }
    }

    public static class LocationItem extends BackStackItem {
        public String locationId = null;

        public LocationItem(String locationId) {
            super("location");
            ObjectUtils.assertNotNull(locationId, "locationId can't be null");
            this.locationId = locationId;
        }

        /**
         * Two LocationItems are equal only when their locationIds also match, so locations "a" and
         * "b" are different entries.
         */
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            if (!(o instanceof LocationItem)) return false;
            LocationItem location = (LocationItem) o;
            return this.locationId.equals(location.locationId);
        }

        public String toString() {
            return super.toString() + String.format(", location=%s", locationId);
        }
    }

    public static class PopEvent extends Event {
        public BackStackItem item;

        public PopEvent(BackStackItem item) {
            // item is the entry left on top after the pop, or null when the stack became empty.
            super(Event.Companion.getChange());
            this.item = item;
        }
    }

    public void push(BackStackItem item) {
        ObjectUtils.assertMainThread();
        int before = items.size();
        AppLog.logFormatted("YoBackStack", "putItem: %s", item);
        // Example: pushing locations a, a, b gives [a, b]; pushing a again after that gives [a, b,
        // a].
        if (items.isEmpty() || !items.get(items.size() - 1).equals(item)) {
            items.add(item);
            AppLog.logFormatted("YoBackStack", "putItem: items before %d, after %d", before, items.size());
        }
    }

    /**
     * @return true if an item was removed
     */
    public boolean pop() {
        boolean removed = false;
        ObjectUtils.assertMainThread();
        AppLog.logFormatted("YoBackStack", "popItem: count=%d", items.size());
        if (!items.isEmpty()) {
            // The top is removed before the event is built, so the event reports the new top, not
            // the removed item.
            items.remove(items.size() - 1);
            BackStackItem item = items.isEmpty() ? null : items.get(items.size() - 1);
            PopEvent e = new PopEvent(item);
            changes.dispatch(e);
            removed = true;
        }
        return removed;
    }

    /**
     * Remove the bottom item. It happens when root location is changed.
     */
    public void removeBottom() {
        AppLog.logTagged("YoBackStack", "removeBottomItem");
        // Throws IndexOutOfBoundsException on an empty list; BackStackController.setRootLocation
        // checks isEmpty before calling it.
        items.remove(0);
    }

    public void clear() {
        ObjectUtils.assertMainThread();
        AppLog.logTagged("YoBackStack", "clear");
        // Clearing dispatches no event, unlike pop.
        items.clear();
    }

    public BackStackItem peek() {
        return this.items.isEmpty() ? null : this.items.get(this.items.size() - 1);
    }

    public boolean isEmpty() {
        return this.items.isEmpty();
    }
}
