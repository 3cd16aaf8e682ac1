package rs.lib.time;

import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.event.EventDispatcher;

/**
 * DayWatcher instance helps you to follow changes in local time. Object registers internally and it will dispatch onDayChange event when day in dayMoment has changed.
 */
public class DayWatcher {

    /** Timer that schedules checks in specific time. **/
    private RsTimer timer;

    /** dayMoment of that watcher. Object will listen to it for changes and update itself. **/
    private Moment moment;
    private Listener momentListener = (event) -> {
        DayWatcher.this.checkDay();

    };

    /** local day value that we have got so far. **/
    private long lastDay;

    /** timer listener **/
    private Listener tickListener = event -> DayWatcher.this.checkDay();

    /**
     * Raised when a new day has begun, according to local time zone.
     */
    public EventDispatcher onDayChange = new EventDispatcher<>();

    /**
     * Creates instance of DayWatcher using specified moment and its timezone.
     */
    public DayWatcher(Moment dayMoment) {
        this.moment = dayMoment;
        this.moment.onChange.add(this.momentListener);

        // The one second delay is replaced in checkDay by the time left until the next local day.
        this.timer = new RsTimer(1000);
        this.timer.getTickSignal().add(this.tickListener);

        // Check right away, as a new day could have started since moment
        // was created or assigned.
        this.checkDay();
    }

    /**
     * Stops DayWatcher instance, clears all internal dependencies.
     */
    public void stop() {
        // Remove all services' listeners and references.
        this.moment.onChange.remove(this.momentListener);
        this.timer.getTickSignal().remove(this.tickListener);
        this.timer.stop();
    }

    /**
     * Looks if local dayMoment has changed and dispatches onDayChange if so.
     */
    private void checkDay() {
        // Local time depends on timezone, so we'll calculate it here.
        long localTime = this.moment.getCurrentLocalTime();

        // For live dayMoment, this will adjust tick delay.
        this.scheduleNextTick(localTime);

        // Integer division; days are counted in local time so the change fires at local midnight.
        long day = TimeUtils.toDays(localTime);

        // lastDay starts at zero, so the constructor's first check always dispatches onDayChange.
        if (this.lastDay != day) {
            this.lastDay = day;
            this.onDayChange.dispatch(null);
        }
    }

    /**
     * Schedules next tick with current delay value and starts the internal timer.
     * @param localTime instance local time
     */
    private void scheduleNextTick(long localTime) {
        this.timer.stop();
        // Not live moments change only through onChange, so no timer runs for them.
        if (this.moment.isLive()) {
            long delay = this.millisToNextDay(localTime);
            this.timer.setDelay(delay);
            this.timer.start();
        }
    }

    /**
     * Returns milliseconds remaining to a start of a new day.
     * @param localTime value of a dayMoment
     * @return miliseconds
     */
    private long millisToNextDay(long localTime) {
        // 1 Second extra delta is added to avoid falling down, just before a
        // new day starts.
        return TimeUtils.floorToDay(localTime) + 24*60*60*1000 + 1000 - localTime;
    }
}
