/*
 * A "swipe" event whose enabled flag starts true, for handlers to change.
 */
package rs.lib.gl.control;

import rs.lib.core.event.Event;

public class SwipeEvent extends Event {
    public boolean enabled = true;

    public SwipeEvent() {
        super("swipe");
    }
}
