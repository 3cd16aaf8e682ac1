/*
 * Wraps a KeyEvent and the time it arrived as an event of type "key"; consumed starts false and is
 * set by listeners.
 */
package rs.lib.texture;

import android.view.KeyEvent;

import rs.lib.core.event.Event;

/**
 * A key on the stage: the Android KeyEvent with the time it arrived. A listener that acts on the
 * key sets consumed, so the focus manager leaves it alone.
 */
public class KeyInput extends Event {
    private final KeyEvent keyEvent;
    private final long timestamp;
    /**
     * Public and mutable so that any listener can mark it; nothing here reads it.
     */
    public boolean consumed;

    public KeyInput(KeyEvent keyEvent, long timestamp) {
        super("key");
        this.keyEvent = keyEvent;
        this.timestamp = timestamp;
    }

    public KeyEvent getKeyEvent() {
        return keyEvent;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
