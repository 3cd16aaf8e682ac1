/*
 * Shows a TimeLabel bound to the host's moment; it is created once on the first attach, and update
 * does nothing here.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.display.DisplayObject;

import yo.lib.gl.ui.TimeLabel;

public class TimePart extends PhoneInspectorPart {
    private TimeLabel myLabel;

    public TimePart() {
    }

    @Override
    public void doAttach() {
        if (myLabel == null) {
            myLabel = new TimeLabel(myHost.getMomentModel().moment);
        }
    }

    @Override
    public void doDetach() {
    }

    @Override
    public void update() {
    }

    @Override
    public DisplayObject getView() {
        return myLabel;
    }
}
