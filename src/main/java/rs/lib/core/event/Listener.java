/*
 * A callback that receives one value of type T per signal dispatch.
 */
package rs.lib.core.event;

public interface Listener<T> {
    void onEvent(T t);
}
