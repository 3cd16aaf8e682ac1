/*
 * Whether selection mode is on is fixed at construction; the three flags for which actions show
 * start false and can be changed later.
 */
package yo.host.ui.landscape.event.model;

/**
 * The selection (action) mode of the organizer: on or off, and which actions it offers for the
 * selected landscapes.
 */
public class ActionModeState {
    public final boolean active;
    public boolean editVisible;
    public boolean propsVisible;
    public boolean shareVisible;

    public ActionModeState(boolean active) {
        this.active = active;
    }
}
