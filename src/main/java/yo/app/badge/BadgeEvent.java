/*
 * Event of type "badge" carrying the badge whose activity just changed.
 */
package yo.app.badge;

import rs.lib.core.event.Event;

public class BadgeEvent extends Event {
	public BadgeEvent(Badge badge) {
		super("badge");
		this.badge = badge;
	}

	public Badge badge;

}
