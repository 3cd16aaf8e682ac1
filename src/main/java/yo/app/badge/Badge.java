/*
 * Base badge control: subclasses override refresh and isActive and report activity changes through
 * events.
 */
package yo.app.badge;

import rs.lib.event.EventDispatcher;
import rs.lib.gl.control.Control;

public class Badge extends Control {

	public final EventDispatcher events = new EventDispatcher<>();

	public void refresh() {

	}

	public boolean isActive() {
		return false;
	}

}
