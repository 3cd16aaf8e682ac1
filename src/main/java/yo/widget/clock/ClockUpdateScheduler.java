/*
 * Each event handled by the listener stops the ticker, dispatches a null payload through
 * resultHolder so its subscribers refresh, then restarts the ticker with refreshDelayMs (1000 ms),
 * so a refresh resets the countdown.
 */
package yo.widget.clock;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.event.EventDispatcher;

public class ClockUpdateScheduler {
    private Listener eventListener = new Listener() {
        @Override public void onEvent(Object event) {
            refresh((Event)event);
        }

        public void refresh(Event e) {
            ticker.stop();
            resultHolder.dispatch(null);
            ticker.setDelay(refreshDelayMs);
            ticker.start();
        }
    };
    public EventDispatcher resultHolder = new EventDispatcher();
    private long refreshDelayMs = 1000;
    private RsTimer ticker = new RsTimer(refreshDelayMs);
}
