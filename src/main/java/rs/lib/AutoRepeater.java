/*
 * Reruns a callback after growing delays taken from a table of seconds. Each scheduleNextRetry
 * restarts the shared timer with the delay for retryCount and then advances the count, and a timer
 * tick runs the callback. reset goes back to the first delay; stop detaches the listener and drops
 * the callback.
 */
package rs.lib;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;

public class AutoRepeater {
	private static int[] retryDelaysSec = new int[] {1, 5, 10, 60, 300, 900, 1800};
	public String name;
	private Listener<Event> tickListener = new Listener<Event>() {
		@Override
		public void onEvent (Event event) {
			AppLog.log("AutoRepeater.onRetryTick(), name=" + AutoRepeater.this.name);
			runCallback();
		}
	};
	private RsTimer timer;
	private Runnable callback;

	private int retryCount = 0;

	private boolean enabled = false;
	private int[] delaysSec;

	public AutoRepeater (Runnable callback) {
		this.callback = callback;
		timer = new RsTimer(1000, 1);
		timer.getTickSignal().add(tickListener);
		delaysSec = retryDelaysSec;
	}

	public void stop () {
		timer.stop();
		timer.getTickSignal().remove(tickListener);
		callback = null;
	}

	/**
	 * The delay is read before the count advances, so the first call waits 1000 ms, the second
	 * 5000 ms and the third 10000 ms.
	 */
	public void scheduleNextRetry () {

		long intervalMs = getDelayMs(retryCount);

		retryCount++;
		timer.dispose();
		timer.setDelay(intervalMs);
		AppLog.log("AutoRepeater.scheduleNextRetry(), myTimer.start(), ms=" + intervalMs + ", name=" + name);
		timer.start();
	}

	// Once the retries run past the table, the last delay is repeated
	private long getDelayMs(int k) {
		// E.g. from the seventh retry on, 1800 * 1000 = 1,800,000 ms.
		long result = delaysSec[delaysSec.length - 1] * 1000;
		if (k < delaysSec.length) {
			result = delaysSec[retryCount] * 1000;
		}
		return result;
	}

	private void runCallback() {
		callback.run();
	}

	public void reset () {
		retryCount = 0;
		timer.dispose();
	}

	public boolean hasRetried () {
		return retryCount != 0;
	}

	public boolean isRunning () {
		return timer.isRunning();
	}

	/**
	 * Only while a retry is pending, cancels it and undoes the count increase, so the next
	 * schedule reuses the same delay.
	 */
	public void stepBackRetry () {
		if (timer.isRunning()) {
			retryCount--;
			timer.dispose();
		}
	}

	public void setEnabled (boolean enabled) {
		if (this.enabled == enabled) return;
		this.enabled = enabled;
		// There is nothing to pause or resume until a retry has been scheduled.
		if (retryCount == 0) return;

		if (!enabled) {
			timer.stop();
		}
		else {
			// Resumes with the delay of the next table entry, waiting it afresh; e.g. after two
			// schedules (count 2) it waits 10 s.
			long intervalMs = getDelayMs(retryCount);

			AppLog.log("AutoRepeater.start(), intervalMs=" + intervalMs + ", name=" + name);
			timer.dispose();
			timer.setDelay(intervalMs);
			timer.start();
		}
	}
}
