/*
 * Base event that carries a type string and a target object, with a flag that turns true once
 * dispatch finishes. Signal.dispatch calls dispatchComplete on any Event it delivers, after all
 * its listeners have run, and subclasses react by overriding doDispatchComplete.
 */
package rs.lib.core.event;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class Event {
    public static final Companion Companion = new Companion(null);
    /**
     * The type strings are plain static fields, and Companion exposes added, change and the
     * default one.
     */
    private static String ADDED = "added";
    private static String CHANGE = "change";
    private static String DEFAULT = "event";
    private static String RENDER = "render";
    private static String RESIZE = "resize";
    private boolean myIsDispatched;
    private Object target;
    private String type;

    public static final class Companion {
        private Companion() {
        }

        public final String getAdded() {
            return Event.ADDED;
        }

        public final String getChange() {
            return Event.CHANGE;
        }

        /**
         * The type of an event whose maker names none.
         */
        public final String defaultType() {
            return Event.DEFAULT;
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public Event(String type) {
        this.type = type;
    }

    protected final boolean getMyIsDispatched() {
        return this.myIsDispatched;
    }

    public final String getType() {
        return this.type;
    }

    protected final void setMyIsDispatched(boolean dispatched) {
        this.myIsDispatched = dispatched;
    }

    protected final void setType(String type) {
        this.type = type;
    }

    /**
     * The flag is set before the hook runs, so an override already sees the event as dispatched,
     * and the hook runs again on every dispatch of the same event.
     */
    public final void dispatchComplete() {
        this.myIsDispatched = true;
        doDispatchComplete();
    }

    protected void doDispatchComplete() {
    }

    public Object getTarget() {
        return this.target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }
}
