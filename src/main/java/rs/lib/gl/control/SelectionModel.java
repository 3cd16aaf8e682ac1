/*
 * Holds one selected index, starting at -1, and dispatches changeSignal only when setSelectedIndex
 * stores a different value.
 */
package rs.lib.gl.control;

import rs.lib.event.EventDispatcher;

public class SelectionModel {
    public EventDispatcher changeSignal = new EventDispatcher<>();

    private int selectedIndex = -1;

    public void setSelectedIndex(int value) {
        if (selectedIndex == value) return;

        selectedIndex = value;
        changeSignal.dispatch(null);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
