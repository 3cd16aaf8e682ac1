/*
 * An Event with one public, mutable Object payload, set by the second constructor or assigned
 * later by the sender.
 */
package rs.lib.event;

import rs.lib.core.event.Event;

/**
 * An event that carries one value, e.g. the delta of a model change.
 */
public class DataEvent extends Event {
    public Object data;

    public DataEvent(String type) {
        super(type);
    }

    public DataEvent(String type, Object data) {
        super(type);
        this.data = data;
    }
}
