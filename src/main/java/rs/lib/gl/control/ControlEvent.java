/*
 * Event named "rsControl" carrying the Control whose size or visibility changed.
 */
package rs.lib.gl.control;

import rs.lib.core.event.Event;

public class ControlEvent extends Event {
    public final Control control;

    public ControlEvent(Control control) {
        super("rsControl");
        this.control = control;
    }
}
