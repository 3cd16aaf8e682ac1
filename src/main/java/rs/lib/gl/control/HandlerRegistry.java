/*
 * Routes a control to one registered handler, picked first by the exact runtime class name of the
 * control and then by the control's name. addHandler fills a map from class name to a group that
 * holds one class-wide handler and an optional map of handlers by name. dispatch reads the same
 * map, preferring a named match and falling back to the class-wide handler. reset empties and
 * drops the map before calling the onDisposed hook.
 */
package rs.lib.gl.control;

import java.util.HashMap;
import rs.lib.l.c.host.SignalSlots;

/**
 * Handlers for controls, registered by control class name and optionally by control name.
 */
public abstract class HandlerRegistry extends SignalSlots {
    /**
     * Keyed by Class.getName(), so a handler registered for a superclass never matches an instance
     * of a subclass.
     */
    private HashMap<String, HandlerGroup> handlers = new HashMap<>();

    public final void dispatch(Control c) {
        String className;
        HandlerGroup handlerGroup;
        HashMap<String, Handler2> namedHandlers;
        Handler2 handler;

        className = c.getClass().getName();

        handlerGroup = handlers.get(className);
        handler = null;
        // No group for this class means nothing was registered for it, and the control is ignored
        // without error.
        if (handlerGroup == null) {
            return;
        }
        if (c.name != null) {
            namedHandlers = handlerGroup.getNamedHandlers();
            if (namedHandlers != null) {
                handler = namedHandlers.get(c.name);
            }
        }
        // Falls back to the class-wide handler when the control has no name or its name has no
        // entry; for example, a control named "ok" in a group with only a class-wide handler gets
        // that handler.
        if (handler == null) {
            handler = handlerGroup.getHandler();
            if (handler == null) {
                return;
            }
        }
        handler.handle(c);
    }

    @Override
    public void reset() {
        handlers.clear();
        handlers = null;
        onDisposed();
    }

    // Default-argument variant: bit 4 of the mask leaves the name unset
    public static void addHandlerDefaults(HandlerRegistry handlerRegistry, Handler2 handler, Class controlClass, String name, int mask, Object unused) {
        if (unused != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: addInitializer");
        }
        if ((mask & 4) != 0) {
            name = null;
        }
        handlerRegistry.addHandler(handler, controlClass, name);
    }

    public final void addHandler(Handler2 handler, Class<?> controlClass, String name) {
        String className;
        HandlerGroup handlerGroup;
        HashMap<String, Handler2> namedHandlers;

        className = controlClass.getName();

        handlerGroup = handlers.get(className);
        if (handlerGroup == null) {
            handlerGroup = new HandlerGroup();
            handlers.put(className, handlerGroup);
        }
        // A null name replaces the class-wide handler, and a repeated name replaces the earlier
        // handler for that name, so each group keeps at most one handler per key.
        if (name != null) {
            namedHandlers = handlerGroup.getNamedHandlers();
            if (namedHandlers == null) {
                namedHandlers = new HashMap<>();
                handlerGroup.setNamedHandlers(namedHandlers);
            }
            namedHandlers.put(name, handler);
        } else {
            handlerGroup.setHandler(handler);
        }
    }

    protected abstract void onDisposed();


    public abstract static class Handler2 {
        public abstract void handle(Control component);
    }

    private final class HandlerGroup {
        private Handler2 handler;
        private HashMap<String, Handler2> namedHandlers;

        public HandlerGroup() {
        }

        public final Handler2 getHandler() {
            return this.handler;
        }

        public final void setHandler(Handler2 handler) {
            this.handler = handler;
        }

        public final void setNamedHandlers(HashMap<String, Handler2> namedHandlers) {
            this.namedHandlers = namedHandlers;
        }

        public final HashMap<String, Handler2> getNamedHandlers() {
            return this.namedHandlers;
        }
    }

}
