// Stand-in for androidx.leanback (an AAR, not served as a jar): a list of items with the presenter that shows them; observers hear of every change.
package androidx.leanback.widget;

import java.util.ArrayList;
import java.util.List;

public abstract class ObjectAdapter {

    public static abstract class DataObserver {
        public void onChanged() {
        }
    }

    private final Presenter presenter;
    private final List<DataObserver> observers = new ArrayList<>();

    public ObjectAdapter(Presenter presenter) {
        this.presenter = presenter;
    }

    public final Presenter getPresenter(Object item) {
        return presenter;
    }

    public abstract int size();

    public abstract Object get(int position);

    public final void registerObserver(DataObserver observer) {
        // A duplicate or null observer is accepted here; leanback throws for both.
        observers.add(observer);
    }

    public final void unregisterObserver(DataObserver observer) {
        observers.remove(observer);
    }

    protected final void notifyChanged() {
        for (DataObserver o : new ArrayList<>(observers)) o.onChanged();
    }
}
