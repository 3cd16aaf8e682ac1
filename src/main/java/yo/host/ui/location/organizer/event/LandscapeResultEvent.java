/*
 * An Event of type "activityResult" that carries the returned result code and intent, both stored
 * exactly as given for the host screen to read.
 */
package yo.host.ui.location.organizer.event;

import android.content.Intent;

import rs.lib.core.event.Event;

/**
 * A result that a screen opened from the organizer returned (e.g. a landscape chosen in the
 * location properties), passed on to the host screen.
 */
public class LandscapeResultEvent extends Event {
    public final int resultCode;
    public final Intent data;

    public LandscapeResultEvent(int resultCode, Intent data) {
        super("activityResult");
        this.resultCode = resultCode;
        this.data = data;
    }
}
