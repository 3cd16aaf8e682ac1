/*
 * An Event of type "openActivity" that carries an action code and a Bundle of extras, both stored
 * as given; listeners tell requests apart by the action number.
 */
package yo.host.ui.location.organizer.event;

import android.os.Bundle;

import rs.lib.core.event.Event;

/**
 * Asks the host screen to open another screen for the organizer: action 9 opens the properties
 * of the location named in the extras.
 */
public class LocationPropertiesEvent extends Event {
    public final int action;
    public final Bundle extras;

    public LocationPropertiesEvent(int action, Bundle extras) {
        super("openActivity");
        this.action = action;
        this.extras = extras;
    }
}
