/*
 * An event that pairs a state name with the hour of the local day at which that state begins, held
 * as a fraction such as 6.5 for 06:30; LocalTimeMonitor sorts these and dispatches them.
 */
package rs.lib.time;

import rs.lib.core.event.Event;

public class LocalTimeMonitorEvent extends Event {
    public float realHour = 0;
    public String state;

    public LocalTimeMonitorEvent(float realHour, String state) {
        super("LocalTimeMonitorEvent");
        this.realHour = realHour;
        this.state = state;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("realHour: ").append(this.realHour).append(", state=").append(state);
        return sb.toString();
    }
}
