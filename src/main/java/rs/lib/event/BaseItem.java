/*
 * Keeps listeners in a map from type name to list, guarded by locking the map. A type's entry is
 * removed when its last listener goes, so hasEventListener is just a key check. Dispatch copies
 * the list under the lock and calls the listeners outside it, so a listener can change
 * registrations without a deadlock or a concurrent-modification error. The two-argument
 * dispatchEvent hands delivery to a controller's next frame.
 */
package rs.lib.event;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.defer.Controller;

/**
 * Base of objects that send events by type: listeners register for a type name with
 * addEventListener, and dispatchEvent delivers an event to the listeners of its type. A listener
 * added or removed during a dispatch takes effect from the next dispatch on.
 */
public class BaseItem {
    private final HashMap<String, ArrayList<Listener>> listenersByType = new HashMap<>();

    public void addEventListener(String type, Listener listener) {
        synchronized (listenersByType) {
            ArrayList<Listener> list = listenersByType.get(type);
            if (list == null) {
                list = new ArrayList<>();
                listenersByType.put(type, list);
            }
            // A listener already registered for the type is not added again, so a single remove
            // takes it off.
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void removeEventListener(String type, Listener listener) {
        synchronized (listenersByType) {
            ArrayList<Listener> list = listenersByType.get(type);
            if (list != null) {
                list.remove(listener);
                // Dropping an empty list keeps hasEventListener true only while at least one
                // listener is registered.
                if (list.isEmpty()) {
                    listenersByType.remove(type);
                }
            }
        }
    }

    public boolean hasEventListener(String type) {
        synchronized (listenersByType) {
            return listenersByType.containsKey(type);
        }
    }

    public void removeAllEventListeners() {
        synchronized (listenersByType) {
            listenersByType.clear();
        }
    }

    /**
     * Delivers the event on the calling thread, to the listeners of event.getType().
     */
    @SuppressWarnings("unchecked")
    public void dispatchEvent(Event event) {
        // A target set before the call is kept; otherwise this sender becomes the target.
        if (event.getTarget() == null) {
            event.setTarget(this);
        }
        Listener[] list;
        synchronized (listenersByType) {
            ArrayList<Listener> l = listenersByType.get(event.getType());
            if (l == null) {
                list = null;
            } else {
                list = l.toArray(new Listener[0]);
            }
        }
        if (list != null) {
            for (Listener listener : list) {
                listener.onEvent(event);
            }
        }
        // dispatchComplete runs even when no listener is registered for the type.
        event.dispatchComplete();
    }

    /**
     * Delivers the event on the thread of the given controller (soon, when called from another
     * thread); with no controller, on the calling thread.
     */
    public void dispatchEvent(final Event event, Controller target) {
        if (target == null) {
            dispatchEvent(event);
            return;
        }
        // The lambda returns Unit.INSTANCE because callNextFrame takes a Kotlin function returning
        // Unit.
        target.callNextFrame(() -> {
            dispatchEvent(event);
            return Unit.INSTANCE;
        });
    }
}
