/*
 * Mutable holder of three flags; the no-argument constructor leaves all of them false, and the
 * other sets only active.
 */
package yo.host.ui.landscape.event.model.events;

/**
 * The hint over the floating button: active, pending (its tip is still to show), expanded (shown
 * with the menu open).
 */
public class ViewModeState {
    public boolean active;
    public boolean pending;
    public boolean expanded;

    public ViewModeState() {
    }

    public ViewModeState(boolean active) {
        this.active = active;
    }
}
