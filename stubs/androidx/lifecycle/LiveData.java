// Stand-in for androidx.lifecycle:lifecycle-livedata-core (an AAR): LiveData, a value held on the main
// thread whose observers hear each new value while their owner is started.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private static final Object NOT_SET = new Object();

    private final Map<Observer<? super T>, Binding> observers = new LinkedHashMap<>();
    private volatile Object data = NOT_SET;
    private int version = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private class Binding implements LifecycleEventObserver {
        final LifecycleOwner owner;
        final Observer<? super T> observer;
        int lastVersion = -1;

        Binding(LifecycleOwner owner, Observer<? super T> observer) {
            this.owner = owner;
            this.observer = observer;
        }

        boolean active() {
            return owner == null || owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }

        /**
         * Lifecycle moves here never call onActive or onInactive; androidx calls them when the
         * active observers go between none and some.
         */
        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (source.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                removeObserver(observer);
                return;
            }
            deliver(this);
        }
    }

    public LiveData() {
    }

    public LiveData(T value) {
        data = value;
        version = 0;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Binding b) {
        if (!b.active() || b.lastVersion >= version || data == NOT_SET) return;
        b.lastVersion = version;
        b.observer.onChanged((T) data);
    }

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
        Binding b = new Binding(owner, observer);
        // androidx throws IllegalArgumentException when the observer is already bound to another
        // owner; this stub just returns.
        if (observers.containsKey(observer)) return;
        boolean wasActive = hasActiveObservers();
        observers.put(observer, b);
        owner.getLifecycle().addObserver(b);
        if (!wasActive && hasActiveObservers()) onActive();
        deliver(b);
    }

    public void observeForever(Observer<? super T> observer) {
        if (observers.containsKey(observer)) return;
        Binding b = new Binding(null, observer);
        boolean wasActive = hasActiveObservers();
        observers.put(observer, b);
        if (!wasActive) onActive();
        deliver(b);
    }

    public void removeObserver(Observer<? super T> observer) {
        Binding b = observers.remove(observer);
        if (b == null) return;
        if (b.owner != null) b.owner.getLifecycle().removeObserver(b);
        if (!hasActiveObservers()) onInactive();
    }

    public void removeObservers(LifecycleOwner owner) {
        for (Binding b : new java.util.ArrayList<>(observers.values())) {
            if (b.owner == owner) removeObserver(b.observer);
        }
    }

    protected void setValue(T value) {
        data = value;
        version++;
        for (Binding b : new java.util.ArrayList<>(observers.values())) {
            if (observers.containsValue(b)) deliver(b);
        }
    }

    /**
     * Each call posts its own setValue here; androidx keeps only the latest pending value and
     * posts once.
     */
    protected void postValue(T value) {
        handler.post(() -> setValue(value));
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        Object d = data;
        return d == NOT_SET ? null : (T) d;
    }

    public boolean hasObservers() {
        return !observers.isEmpty();
    }

    public boolean hasActiveObservers() {
        for (Binding b : observers.values()) {
            if (b.active()) return true;
        }
        return false;
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }
}
