package rs.lib.time;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;

/**
 * Queue of delayed timer events; time while the queue is not running is not counted
 */
public class TimerQueue {
	/**
	 * Each tick runs and removes the earliest event, then reschedules the ticker for the next one.
	 */
	private Listener queueListener = new Listener() {
		public void handleTick(Event event) {
			TimerEvent e = TimerQueue.this.events.remove(0);
			e.run(false);
			TimerQueue.this.scheduleNext();
		}

		@Override
		public void onEvent(Object e) {
			handleTick((Event)e);
		}
	};
	/**
	 * runningTime sums paused intervals, so currentTimeMillis minus runningTime is a clock that
	 * stops while paused; event ms values live on that clock.
	 */
	private long lastStart = -1;
	private long runningTime = 0;
	private boolean running = false;
	private RsTimer ticker;
	private ArrayList<TimerEvent> events;

	public TimerQueue() {
		ticker = new RsTimer (1000l);
		events = new ArrayList<TimerEvent>();

		this.lastStart = System.currentTimeMillis();
	}

	public void release() {
		runAndClear();
		setRunning(false);
		ticker = null;
		events = null;
	}

	public void refresh() {
		if (ticker.isRunning () && events.size() != 0 && running) {
			scheduleNext();
		}
		updateTicker();
	}

	/**
	 * Set the running flag of the timer queue
	 *
	 * @param val If TRUE, queue will be running
	 */
	public void setRunning(boolean val) {
		if (running == val) return;

		running = val;
		// Pausing records when the pause began; resuming adds the paused length to runningTime.
		if (!running) {
			lastStart = System.currentTimeMillis();
		}
		else if (lastStart != -1) {
			runningTime += System.currentTimeMillis() - lastStart;
		}

		updateTicker();
	}

	private void updateTicker() {
		// The ticker runs only while the queue is running and holds events.
		boolean val = running && events.size() != 0;
		if (ticker.isRunning () == val) {
			return;
		}
		if (val) {
			ticker.getTickSignal().add(queueListener);
		}
		else {
			ticker.getTickSignal().remove(queueListener);
		}
		ticker.setRunning(val);
		if (val) {
			scheduleNext();
		}
	}

	private void scheduleNext() {
		if (ticker.isRunning()){
			ticker.stop();
			if (running && (events.size() != 0)) {
				TimerEvent e = events.get(0);
				// passed is on the paused-adjusted clock, comparable with e.ms; overdue events get
				// a delay of 0.
				long passed = System.currentTimeMillis() - runningTime;
				long timeLeft = Math.max(0, e.ms - passed);
				ticker.setDelay(timeLeft);
				ticker.start();
			}
		}
	}

	/**
	 * Runs all events in a queue as cancelled and clears it
	 */
	public void runAndClear() {
		int n = events.size();
		for (int i = 0; i < n; i++) {
			TimerEvent e = events.get(i);
			e.run(true);
		}
		// A new list is made after the loop, so events added while running cancelled callbacks are
		// discarded.
		events = new ArrayList<TimerEvent>();
		updateTicker();
	}

	/**
	 * Adds timer event to the queue.
	 *
	 * @param e Event to add
	 */
	public TimerEvent addEvent(TimerEvent e) {
		// For a delay of 500 ms, ms is the current paused-adjusted time plus 500.
		e.ms = System.currentTimeMillis() - runningTime + e.delay;
		int n = events.size();
		int j = 0;
		while (j < n) {
			long m = events.get(j).ms;
			// Strict comparison puts an event after existing ones with the same ms, keeping
			// insertion order.
			if (e.ms < m) {
				break;
			}
			j++;
		}
		events.add(j, e);
		updateTicker();
		// Only a new head changes the next due time, so only then is the ticker rescheduled.
		if (j == 0) {
			scheduleNext();
		}

		return e;
	}

	/**
	 * Remove event from the queue. The removed event is run as cancelled.
	 * 
	 * @param e Event to remove.
	 */
	public void removeEvent(TimerEvent e) {
		int j = events.indexOf(e);
		if (j == -1) {
			AppLog.logSevere("TimerQueue.removeEvent(), event not found");
			return;
		}
		events.remove(j);
		// The event is removed before its cancelled callback runs, so that callback cannot find it
		// in the queue.
		e.run(true);
		updateTicker();
		if (j == 0) {
			scheduleNext();
		}
	}
}
