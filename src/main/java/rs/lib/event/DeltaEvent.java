/*
 * Stores the delta twice, as data and as delta, both set by the constructor; assigning one of them
 * later does not change the other.
 */
package rs.lib.event;

/**
 * A change event that carries the delta of the changed model: which of its parts changed. It is
 * also a DataEvent whose data is the delta, as listeners read it either way.
 */
public class DeltaEvent extends DataEvent {
    public Object delta;

    public DeltaEvent(String type, Object delta) {
        super(type, delta);
        this.delta = delta;
    }
}
