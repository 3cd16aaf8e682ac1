/*
 * Signals a change by dispatching null through the shared changed dispatcher.
 */
package yo.host.ui.location.organizer;

import rs.lib.event.EventDispatcher;

public class LocationChangeNotifier {
	public EventDispatcher<Integer> changed;
	public void fireChanged() {
		changed.dispatch(null);
	}

}
