/*
 * Gives every row a fixed attach and detach order. The host is set before doAttach so subclasses
 * can use it while building the view; the view is then added and filled by update. On detach,
 * doDetach runs before the view leaves its parent, and the host is cleared last, which is the
 * state isAttached reports.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * One row of the phone inspector (temperature, wind, pressure...). attach sets the host, builds the
 * view, adds it and fills it; detach reverses that and clears the host.
 */
public abstract class PhoneInspectorPart {
	protected PhoneInspector myHost;

	public PhoneInspectorPart() {
	}

	public void attach(PhoneInspector host, DisplayObjectContainer container) {
		myHost = host;
		doAttach();
		DisplayObject view = getView();
		// A part without a view is still attached and updated.
		if (view != null) container.addChild(view);
		update();
	}

	public void detach() {
		doDetach();
		DisplayObject view = getView();
		if (view != null && view.parent != null) view.parent.removeChild(view);
		myHost = null;
	}

	public boolean isAttached() {
		return myHost != null;
	}

	public abstract void doAttach();

	public abstract void doDetach();

	public abstract void update();

	public void onSchemeChange() {
	}

	public abstract DisplayObject getView();
}
