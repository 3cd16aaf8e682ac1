/*
 * An event carrying a widget id and the moment that widget now shows, dispatched under a fixed
 * type string.
 */
package yo.host;

import rs.lib.core.event.Event;
import rs.lib.time.Moment;

public class MomentChangeEvent extends Event {
    public String widgetId;
    public Moment moment;

    public MomentChangeEvent(String widgetId, Moment moment) {
        super("wigetMomentChange");
        this.widgetId = widgetId;
        this.moment = moment;
    }
}
