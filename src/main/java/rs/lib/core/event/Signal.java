/*
 * Keeps an ordered list of listeners and calls each one with the value passed to dispatch, and one
 * dispatch may run nested inside another. Removals asked for during a dispatch go into
 * pendingRemovals: those listeners are skipped and are taken out of the list only when the
 * outermost dispatch ends. Listeners added with addOnce are also kept in onceListeners and are
 * queued for removal right after their first call. Every public method except contains first calls
 * checkThread.
 */
package rs.lib.core.event;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import rs.lib.core.Logger;
import rs.lib.core.SystemUtils;

public final class Signal<T> {
    private final Number threadId = SystemUtils.getThreadId();
    private final String threadName = SystemUtils.getThreadName();
    private ArrayList<Listener<T>> listeners = new ArrayList<>();
    /**
     * Listeners that are dropped after the first time they are called.
     */
    private Set<Listener<T>> onceListeners;
    /**
     * True while a dispatch loop runs; it is saved and restored around nested dispatches.
     */
    private boolean dispatching;
    // Listeners removed while dispatching; they are skipped and dropped once the dispatch ends.
    private Set<Listener<T>> pendingRemovals;

    public final void dispatch(T t) {
        checkThread();
        if (this.listeners == null) {
            return;
        }
        // Remembered so that a nested dispatch restores the outer state and leaves removals to the
        // outer call.
        boolean wasDispatching = this.dispatching;
        this.dispatching = true;
        ArrayList<Listener<T>> arrayList = this.listeners;
        if (arrayList != null) {
            // The size is read once, so listeners appended during this dispatch are not called
            // until the next one.
            int size = arrayList.size();
            int i = 0;
            while (true) {
                if (i >= size) {
                    break;
                }
                ArrayList<Listener<T>> arrayList2 = this.listeners;
                if (arrayList2 != null) {
                    Listener<T> listener = arrayList2.get(i);
                    Intrinsics.checkExpressionValueIsNotNull(listener, "myListeners!![i]");
                    Listener<T> listener2 = listener;
                    if (this.pendingRemovals != null) {
                        Set<Listener<T>> set = this.pendingRemovals;
                        if (set == null) {
                            Intrinsics.throwNpe();
                        }
                        // Skips listeners queued for removal, including ones removed earlier in
                        // this same loop or by a nested dispatch.
                        if (set.contains(listener2)) {
                            i++;
                            continue;
                        }
                    }
                    listener2.onEvent(t);
                    if (this.onceListeners != null) {
                        Set<Listener<T>> set2 = this.onceListeners;
                        if (set2 == null) {
                            Intrinsics.throwNpe();
                        }
                        // A once listener is queued rather than removed right away, so the indices
                        // the loop relies on do not shift.
                        if (set2.remove(listener2)) {
                            if (this.pendingRemovals == null) {
                                this.pendingRemovals = new HashSet();
                            }
                            Set<Listener<T>> set3 = this.pendingRemovals;
                            if (set3 == null) {
                                Intrinsics.throwNpe();
                            }
                            set3.add(listener2);
                        }
                    }
                    i++;
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            }
            // Runs after every dispatch, nested or not, and before any removals are applied.
            if (t instanceof Event) {
                ((Event) t).dispatchComplete();
            }
            // Queued removals are applied only when the outermost dispatch ends, so list indices
            // stay stable during the loop; the set is then cleared for reuse.
            this.dispatching = wasDispatching;
            if (wasDispatching) {
                return;
            }
            if (this.pendingRemovals == null) {
                return;
            }
            Set<Listener<T>> set4 = this.pendingRemovals;
            if (set4 == null) {
                Intrinsics.throwNpe();
            }
            if (set4.size() == 0) {
                return;
            }
            Set<Listener<T>> set5 = this.pendingRemovals;
            if (set5 == null) {
                Intrinsics.throwNpe();
            }
            // Each queued listener is removed by equality, and one that is no longer in the list
            // is ignored.
            for (Listener<T> listener3 : set5) {
                ArrayList<Listener<T>> arrayList3 = this.listeners;
                if (arrayList3 == null) {
                    Intrinsics.throwNpe();
                }
                arrayList3.remove(listener3);
            }
            Set<Listener<T>> set6 = this.pendingRemovals;
            if (set6 == null) {
                Intrinsics.throwNpe();
            }
            set6.clear();
            return;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    /**
     * A null listener throws here, while addOnce ignores null without a word.
     */
    public final void add(Listener<T> listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        checkThread();
        addListener(listener, false);
    }

    public final void addOnce(Listener<T> listener) {
        checkThread();
        if (listener == null) {
            return;
        }
        addListener(listener, true);
    }

    /**
     * When once is true the listener enters onceListeners before the duplicate check, so calling
     * addOnce on a listener that is already added makes it one-shot without adding it twice.
     */
    private final void addListener(Listener<T> listener, boolean once) {
        if (once) {
            if (this.onceListeners == null) {
                this.onceListeners = new HashSet();
            }
            Set<Listener<T>> set = this.onceListeners;
            if (set == null) {
                Intrinsics.throwNpe();
            }
            set.add(listener);
        }
        if (this.listeners != null) {
            ArrayList<Listener<T>> arrayList = this.listeners;
            if (arrayList == null) {
                Intrinsics.throwNpe();
            }
            // Adding a listener that is queued for removal only cancels the removal and keeps its
            // old position, so the current loop still calls it if the loop has not reached it yet.
            if (arrayList.contains(listener)) {
                if (this.pendingRemovals != null) {
                    Set<Listener<T>> set2 = this.pendingRemovals;
                    if (set2 == null) {
                        Intrinsics.throwNpe();
                    }
                    if (set2.contains(listener)) {
                        Set<Listener<T>> set3 = this.pendingRemovals;
                        if (set3 == null) {
                            Intrinsics.throwNpe();
                        }
                        set3.remove(listener);
                        return;
                    }
                }
                // Any other duplicate is refused with an error log, so each listener appears in
                // the list at most once.
                Logger.error("Signal.add(), listener is already added");
                return;
            }
        }
        if (this.listeners == null) {
            this.listeners = new ArrayList<>();
        }
        ArrayList<Listener<T>> arrayList2 = this.listeners;
        if (arrayList2 == null) {
            Intrinsics.throwNpe();
        }
        arrayList2.add(listener);
    }

    /**
     * During a dispatch the removal is deferred; otherwise it takes effect at once, and a listener
     * that is not present is ignored.
     */
    public final void remove(Listener<T> listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        checkThread();
        if (this.dispatching) {
            if (this.pendingRemovals == null) {
                this.pendingRemovals = new HashSet();
            }
            Set<Listener<T>> set = this.pendingRemovals;
            if (set == null) {
                Intrinsics.throwNpe();
            }
            set.add(listener);
            return;
        }
        ArrayList<Listener<T>> arrayList = this.listeners;
        if (arrayList == null) {
            Intrinsics.throwNpe();
        }
        arrayList.remove(listener);
    }

    /**
     * During a dispatch every listener is queued for removal, so the rest of that loop calls none
     * of them; the once set is emptied in both cases.
     */
    public final void clear() {
        checkThread();
        if (this.listeners != null) {
            ArrayList<Listener<T>> arrayList = this.listeners;
            if (arrayList == null) {
                Intrinsics.throwNpe();
            }
            if (this.dispatching) {
                if (this.pendingRemovals == null) {
                    this.pendingRemovals = new HashSet();
                }
                this.pendingRemovals.addAll(arrayList);
            } else {
                arrayList.clear();
            }
        }
        if (this.onceListeners != null) {
            Set<Listener<T>> set = this.onceListeners;
            if (set == null) {
                Intrinsics.throwNpe();
            }
            set.clear();
        }
    }

    /**
     * Counts a listener still queued for removal as present, and makes no checkThread call, unlike
     * the other public methods.
     */
    public final boolean contains(Listener<T> listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        ArrayList<Listener<T>> arrayList = this.listeners;
        if (arrayList == null) {
            Intrinsics.throwNpe();
        }
        return arrayList.contains(listener);
    }

    /**
     * Also counts listeners queued for removal, so it can return true while a dispatch is about to
     * drop them all.
     */
    public final boolean hasListeners() {
        checkThread();
        ArrayList<Listener<T>> arrayList = this.listeners;
        if (arrayList == null) {
            Intrinsics.throwNpe();
        }
        return arrayList.size() != 0;
    }

    /**
     * Flushes the registry's current controller before each operation, and throws when no
     * controller is current.
     */
    private final void checkThread() {
        SystemUtils.getActiveStage().flush();
    }
}
