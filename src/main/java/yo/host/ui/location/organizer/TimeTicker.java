/*
 * Fires the tick event half a second after each wall-clock minute boundary on the Engine's
 * Handler. start() posts a delayed runnable, each run dispatches tick and posts the next one, and
 * stop() removes the pending runnable. The running flag gates the runnable, so a run still pending
 * after stop() dispatches nothing.
 */
package yo.host.ui.location.organizer;

import android.os.Handler;
import android.text.format.DateUtils;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.event.EventDispatcher;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

public final class TimeTicker {

	private boolean running;
	private final Handler handler;
	private final TickRunnable tickRunnable = new TickRunnable();
	public final EventDispatcher<Object> tick = new EventDispatcher<>();

	public TimeTicker () {
		handler = Engine.getInstance().getHandler();
	}

	public static final boolean isRunningOf(TimeTicker tt) {return tt.running;}
	public static final void onTick(TimeTicker tt) {tt.queueNextTick();}

	public final void start() {
		AppLog.logFormattedIfDebug("TimeTicker", "start", new Object[0]);
		// Calling start() twice fails the assertion, and the second call is otherwise ignored.
		ObjectUtils.assertFalse(running, "Ouch!");
		if (!running) {
			running = true;
			queueNextTick();
		}
	}

	private final void queueNextTick() {
		long time = System.currentTimeMillis();
		// The target is half a second past the next whole minute. For example, at :40.000 the
		// floor is :00.000, the target is :00.500 of the next minute, and the delay is 20,500 ms.
		long nextTickTime = TimeUtils.floorToMinute(time) + DateUtils.MINUTE_IN_MILLIS + 500;
		long delay = nextTickTime - time;
		AppLog.logFormattedIfDebug("TimeTicker", "queueNextTick: next after " + delay + " ms", new Object[0]);
		handler.postDelayed(tickRunnable, delay);
	}

	public final void stop() {
		AppLog.logFormattedIfDebug("TimeTicker", "stop", new Object[0]);
		// Calling stop() while not running fails the check, and nothing else happens.
		ObjectUtils.check(running, "Ouch!");
		if (running) {
			running = false;
			handler.removeCallbacks(tickRunnable);
		}
	}

	public final boolean isRunning() {
		return running;
	}

	private final class TickRunnable implements Runnable {
		@Override
		public void run() {
			AppLog.logFormattedIfDebug("TimeTicker", "onTick", new Object[0]);
			if (isRunningOf(TimeTicker.this)) {
				tick.dispatch(null);
				onTick(TimeTicker.this);
			}
		}
	}

}
