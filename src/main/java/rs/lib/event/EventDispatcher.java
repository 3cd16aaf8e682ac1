/*
 * Listeners are kept in an ordered list, and a depth counter tells whether a dispatch is running.
 * Removals made during a dispatch go into a pending set, which the outermost dispatch applies when
 * it ends. Once-listeners are tracked in a separate set and are marked pending just before they
 * are called. Values can also be queued and then delivered in one batch by dispatchQueued.
 */
package rs.lib.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import rs.lib.core.Logger;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;

/**
 * A list of listeners that one call of dispatch delivers a value to, in the order they were
 * added. Unlike Signal it is not bound to a thread controller, so it may be used on any thread
 * (one at a time).
 * <p>
 * Listeners may be added or removed while a dispatch is running: a listener added during the
 * dispatch is called from the next dispatch on, a listener removed during it is no longer called,
 * not even later in the same dispatch. A listener added with addOnce is removed after its first
 * call.
 */
public class EventDispatcher<T> {
    private final ArrayList<Listener<T>> listeners = new ArrayList<>();
    private Set<Listener<T>> onceListeners;
    // Listeners removed while dispatching; they are skipped and dropped once the outer dispatch ends.
    private Set<Listener<T>> pendingRemovals;
    /**
     * Counts nested dispatch calls, since a listener may dispatch again; pending removals are
     * applied only when it falls back to 0.
     */
    private int dispatchDepth;
    // Values queued with queueEvent, delivered in order by dispatchQueued.
    private ArrayList<T> queued;

    public void add(Listener<T> listener) {
        addImpl(listener, false);
    }

    public void addOnce(Listener<T> listener) {
        addImpl(listener, true);
    }

    private void addImpl(Listener<T> listener, boolean once) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        // The once set is filled before the duplicate check, so addOnce on a listener already
        // added with add turns it into a once listener.
        if (once) {
            if (onceListeners == null) {
                onceListeners = new HashSet<>();
            }
            onceListeners.add(listener);
        }
        if (listeners.contains(listener)) {
            // Adding back a listener removed during this dispatch cancels the removal.
            if (pendingRemovals != null && pendingRemovals.remove(listener)) {
                return;
            }
            Logger.error("EventDispatcher.add(), listener is already added");
            return;
        }
        listeners.add(listener);
    }

    public void remove(Listener<T> listener) {
        if (listener == null) {
            return;
        }
        if (onceListeners != null) {
            onceListeners.remove(listener);
        }
        // While a dispatch runs, the list itself is never changed, so the loop's indexes stay
        // valid; the listener is only marked, and the loop skips it.
        if (dispatchDepth > 0) {
            if (listeners.contains(listener)) {
                if (pendingRemovals == null) {
                    pendingRemovals = new HashSet<>();
                }
                pendingRemovals.add(listener);
            }
            return;
        }
        listeners.remove(listener);
    }

    public void removeAll() {
        if (onceListeners != null) {
            onceListeners.clear();
        }
        if (dispatchDepth > 0) {
            if (pendingRemovals == null) {
                pendingRemovals = new HashSet<>();
            }
            // Only the listeners present now are marked; one added later in this dispatch is not,
            // so it survives.
            pendingRemovals.addAll(listeners);
            return;
        }
        listeners.clear();
    }

    public boolean has(Listener<T> listener) {
        // A listener marked for removal during a dispatch counts as gone, though it is still in
        // the list.
        return listeners.contains(listener) && (pendingRemovals == null || !pendingRemovals.contains(listener));
    }

    public boolean hasListeners() {
        int n = listeners.size();
        if (pendingRemovals != null) {
            n -= pendingRemovals.size();
        }
        return n > 0;
    }

    public int size() {
        // Every pending entry is also in the list, because only listed listeners are ever marked,
        // so the difference is the live count.
        return listeners.size() - (pendingRemovals == null ? 0 : pendingRemovals.size());
    }

    /**
     * Calls the listeners that are registered when the dispatch starts. An Event payload is marked
     * dispatched once every listener has run.
     */
    public void dispatch(T value) {
        dispatchDepth++;
        try {
            // n is taken at the start, so listeners appended during this dispatch are not reached.
            // With 3 listeners and a fourth added by the first, only indexes 0 to 2 run.
            int n = listeners.size();
            for (int i = 0; i < n && i < listeners.size(); i++) {
                Listener<T> listener = listeners.get(i);
                if (pendingRemovals != null && pendingRemovals.contains(listener)) {
                    continue;
                }
                // A once listener is marked before its call, so a nested dispatch started from
                // inside it skips it, and it runs only once.
                if (onceListeners != null && onceListeners.remove(listener)) {
                    if (pendingRemovals == null) {
                        pendingRemovals = new HashSet<>();
                    }
                    pendingRemovals.add(listener);
                }
                listener.onEvent(value);
            }
        } finally {
            dispatchDepth--;
            // Only the outermost dispatch applies the removals, after which the list and the
            // pending set agree again.
            if (dispatchDepth == 0 && pendingRemovals != null && pendingRemovals.size() != 0) {
                listeners.removeAll(pendingRemovals);
                pendingRemovals.clear();
            }
        }
        // Only the outermost dispatch marks an Event. If a listener throws, this step is skipped,
        // although the finally block has already applied the removals.
        if (dispatchDepth == 0 && value instanceof Event) {
            ((Event) value).dispatchComplete();
        }
    }

    /**
     * Keeps the value for the next dispatchQueued call.
     */
    public void queueEvent(T value) {
        if (queued == null) {
            queued = new ArrayList<>();
        }
        queued.add(value);
    }

    /**
     * Dispatches the queued values in the order they were queued, including any queued by a
     * listener meanwhile.
     */
    public void dispatchQueued() {
        while (queued != null && !queued.isEmpty()) {
            // Taking values from the front keeps their queued order and also picks up values a
            // listener queues during the loop.
            T value = queued.remove(0);
            dispatch(value);
        }
    }
}
