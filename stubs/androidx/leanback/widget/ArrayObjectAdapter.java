// Stand-in for androidx.leanback (an AAR, not served as a jar): an ObjectAdapter over an array list.
package androidx.leanback.widget;

import java.util.ArrayList;

public class ArrayObjectAdapter extends ObjectAdapter {
    private final ArrayList<Object> items = new ArrayList<>();

    public ArrayObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Object get(int position) {
        return items.get(position);
    }

    public void add(Object item) {
        items.add(item);
        // Observers hear only onChanged here, not the ranged inserts and removals leanback
        // reports.
        notifyChanged();
    }

    public boolean remove(Object item) {
        boolean removed = items.remove(item);
        if (removed) notifyChanged();
        return removed;
    }

    public void clear() {
        if (items.isEmpty()) return;
        items.clear();
        notifyChanged();
    }
}
