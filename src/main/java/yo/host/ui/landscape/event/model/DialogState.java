/*
 * Plain holder of dialog fields; the no-argument constructor leaves everything false, zero or
 * null, and the other constructor sets only visible.
 */
package yo.host.ui.landscape.event.model;

/**
 * A dialog of the organizer: whether it shows, its message or its choice items with the selected
 * one, and whether it binds the choice with an OK button (it then stays open while the choice
 * moves).
 */
public class DialogState {
    public boolean visible;
    public boolean bindingEnabled;
    public int selectedIndex;
    public CharSequence[] items;
    public String message;

    public DialogState() {
    }

    public DialogState(boolean visible) {
        this.visible = visible;
    }
}
