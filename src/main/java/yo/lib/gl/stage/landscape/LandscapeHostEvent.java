/*
 * Event whose type is a string name; OPEN_ALARM_CLOCK is the one predefined type.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.core.event.Event;

public class LandscapeHostEvent extends Event {

    public static final String OPEN_ALARM_CLOCK = "openAlarmClock";
    
    public LandscapeHostEvent(String type) {
        super(type);
    }

}
