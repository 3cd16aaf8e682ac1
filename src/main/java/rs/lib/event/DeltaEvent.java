package rs.lib.event;

import rs.lib.core.event.Event;

/**
 * A change event that carries the delta of the changed model: which of its parts changed.
 */
public class DeltaEvent extends Event {
    public Object delta;

    public DeltaEvent(String type, Object delta) {
        super(type);
        this.delta = delta;
    }
}
