/*
 * Tracks which state in a list of named states the current Moment falls in, where each state
 * begins at a given hour of the local day. When that state changes, it dispatches a
 * LocalTimeMonitorEvent through onStateChange. A change is checked when the Moment reports a
 * change or when the internal timer fires. While the Moment is live, the timer is set to fire when
 * the next state begins. setStates sorts the list by hour, and findStateIndex moves a cursor from
 * its last position, so repeated lookups take only a few steps.
 */
package rs.lib.time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.event.EventDispatcher;

/**
 * Monitors local time and generates transition events at the right tick.
 */
public class LocalTimeMonitor {

    /**
     * Index of the last dispatched state; it starts at 0, so a first lookup that lands on index 0
     * dispatches nothing.
     */
    private int currentIndex;

    /** raised when entered in to a new state **/
    public EventDispatcher onStateChange;

    private RsTimer timer;

    /** Instance of the moment. @See Moment **/
    private Moment moment;

    private String name;

    /**
     * Position where findStateIndex starts searching; it is reset to 0 whenever the states list is
     * replaced.
     */
    private int cursor = 0;

    /** Available transition states. **/
    private List<LocalTimeMonitorEvent> states;

    public LocalTimeMonitor() {
        this(null);
    }

    public LocalTimeMonitor(Moment dayMoment) {
        if(dayMoment != null) {
            this.moment = dayMoment;
            this.moment.onChange.add(momentListener);
        }
        // Initial delay only; scheduleTick sets the real delay before starting the timer.
        this.timer = new RsTimer(1000);
        this.timer.getTickSignal().add(tickListener);

        this.states = new ArrayList<LocalTimeMonitorEvent>();

        // With the list still empty, this only stops the timer.
        this.scheduleTick();

        this.onStateChange = new EventDispatcher<>();
    }

    public void dispose() {
        this.timer.stop();
        this.timer.getTickSignal().remove(this.tickListener);

        if(this.moment != null) {
            this.moment.onChange.remove(this.momentListener);
        }
    }

    private void updateState() {
        // Without a Moment or states there is nothing to match, and the timer is not rescheduled.
        if(this.moment == null || this.states.size() == 0) {
            return;
        }

        int stateIndex = this.findStateIndex();
        if(this.currentIndex != stateIndex) {
            this.currentIndex = stateIndex;

            // A new event is dispatched rather than the stored definition, so listeners that
            // change its fields leave the list entry untouched.
            LocalTimeMonitorEvent stateDef = this.states.get(stateIndex);
            LocalTimeMonitorEvent newState = new LocalTimeMonitorEvent(stateDef.realHour, stateDef.state);
            this.onStateChange.dispatch(newState);
        }

        // When the Moment is not live, time only moves through Moment changes, so no timer is
        // needed.
        if(this.moment.isLive()) {
            this.scheduleTick();
        }
    }

    /**
     * Returns the index of the last state whose realHour is at or below the current hour; an hour
     * before the first state maps to the last state, carried over from the previous day. For
     * example, with states at 6 and 20, hour 3 gives index 1 and hour 7 gives index 0.
     */
    private int findStateIndex() {
        float hour = this.moment.getLocalRealHour();

        int max = this.states.size();
        // Step limit shared by both loops; when it runs out, the error is logged and 0 is
        // returned.
        int safe = 1000;

        // Moves back while the state under the cursor begins after the current hour.
        while(!(hour >= this.states.get(this.cursor).realHour)) {
            if(this.cursor == 0) {
                return max - 1;
            }

            this.cursor--;

            if(--safe == 0) {
                AppLog.logSevere("Infinite loop in LocalTimeMonitor");
                return 0;
            }
        }

        // Moves forward until the next state begins after the current hour or the end of the list
        // is reached.
        while(true) {
            if(this.cursor == (max - 1)) {
                return this.cursor;
            }

            this.cursor++;

            if(hour < this.states.get(this.cursor).realHour) {
                this.cursor--;
                return this.cursor;
            }
            if(--safe == 0) {
                AppLog.logSevere("Infinite loop in LocalTimeMonitor");
                return 0;
            }
        }
    }

    /**
     * Also calls scheduleTick, which stops the timer once the Moment is no longer live;
     * updateState alone leaves the timer running in that case.
     */
    private Listener momentListener = event -> {
        LocalTimeMonitor.this.updateState();
        LocalTimeMonitor.this.scheduleTick();
    };

    private Listener tickListener = event -> LocalTimeMonitor.this.updateState();

    public void setStates(List<LocalTimeMonitorEvent> states) {
        // Sorts the caller's list in place and keeps that same list; the cursor is reset because
        // old positions do not refer to the new list.
        this.sortStates(states);
        this.states = states;
        this.cursor = 0;
        if(this.moment != null) {
            this.updateState();
        }
    }

    /**
     * Sorts states ascending their real hour.
     */
    public static void sortStates(List<LocalTimeMonitorEvent> states) {
        // Sort states ascending their real hour.
        Collections.sort(states, (stateA, stateB) -> Float.compare(stateA.realHour, stateB.realHour));
    }

    public void setMoment(Moment moment) {
        if(moment == null) {
            AppLog.logSevere("LocalTimeMonitor.setMoment(), moment is undefined");
            return;
        }

        // Same instance: its listener is already registered.
        if(moment == this.moment) {
            return;
        }

        if(this.moment != null) {
            this.moment.onChange.remove(this.momentListener);
        }

        this.moment = moment;
        this.moment.onChange.add(this.momentListener);

        this.updateState(); // Updates states only if states are defined
        this.scheduleTick();
    }

    private void scheduleTick() {
        // The timer runs only for a live Moment with at least one state; otherwise it is stopped.
        boolean shouldProceed = this.moment != null && this.moment.isLive() && this.states.size() != 0;
        if(!shouldProceed) {
            this.timer.stop();
            return;
        }

        long delay = this.computeDelay();
        this.timer.setDelay(delay);
        this.timer.start();
    }

    /**
     * Summary:
     *
     * @return Delay value regarding Moment.getLocalRealHour value and following state realHour.
     *
     * Note:
     *
     * Since we measure time just within a single day, we need to take care about current time after 00:00.
     */
    private long computeDelay() {
        // For example, with the next state at 6.0 and the current hour at 22.5, delta is -16.5,
        // plus 24 gives 7.5 hours, which is 27000000 ms.
        float currentLocalHour = moment.getLocalRealHour() ;
        // The state after the current one, wrapping from the last back to the first.
        int nextStateIndex = ( this.currentIndex + 1 ) % this.states.size();
        LocalTimeMonitorEvent nextState = this.states.get(nextStateIndex);

        // Computing raw delta
        float delta = nextState.realHour - currentLocalHour;

        // If negative, make it one day ahead
        if(delta < 0) {
            delta = delta + 24f;
        }

        // create delay in milliseconds
        long delay = (long )( delta  * 60 * 60 * 1000 );

        if(delay < 0) {
            AppLog.logSevere("LocalTimeMonitor.scheduleLiveTick, delay < 0, set to 1 second, name=" + this.name);
            delay = 0;
        }

        return delay;
    }

    /* --------- Public API ------------ */

    /**
     * @return Instance of the current state's data object.
     */
    public LocalTimeMonitorEvent getCurrentState() {
        // An index of -1 or one past the end counts as no state; with an empty list this returns
        // null.
        if(this.currentIndex == -1 || this.currentIndex > this.states.size() - 1) {
            return null;
        }

        return this.states.get(this.currentIndex);
    }

    public String getCurrentStateName() {
        LocalTimeMonitorEvent currentState = this.getCurrentState();
        if(currentState == null) {
            return null;
        }
        return currentState.state;
    }
}
