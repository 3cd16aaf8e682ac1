/*
 * Drives a frame tick from an RsTimer: while active, each timer tick records the milliseconds
 * since the previous tick in deltaTime and then dispatches tickEvent to its subscribers. setActive
 * starts or stops the timer, attaches or detaches the listener, and passes the same state to the
 * TimerQueue, which getQueue creates only when first asked for; release stops and drops both.
 */
package rs.lib.time;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.event.EventDispatcher;

public class FrameClock {
	public long deltaTime;
	private TimerQueue queue;
	private Listener tickListener = new Listener() {
		public void handleTick(Event event) {
			// deltaTime stays 0 on the first tick after activation, because setActive resets
			// lastTime to -1.
			FrameClock.this.deltaTime = 0;
			long tick = System.currentTimeMillis();
			if (FrameClock.this.lastTime != -1) {
				FrameClock.this.deltaTime = tick - FrameClock.this.lastTime;
			}
			FrameClock.this.lastTime = tick;
			FrameClock.this.tickEvent.dispatch(null);
		}

		@Override
		public void onEvent(Object e) {
			handleTick((Event)e);	
		}
	};
	public EventDispatcher<Event> tickEvent = new EventDispatcher<Event>();
	private boolean active = false;
	private long lastTime = -1;
	private long accumulatedTime = 0;
	private RsTimer ticker;

	public FrameClock(){
		// The tick period is 1000/30 ms divided by AppLog.logScale; with a scale of 1 this
		// truncates 33.33 to 33 ms.
		ticker = new RsTimer((long) (1000f/30f/AppLog.logScale));
	}
	public void release () {
		if (this.ticker != null) {
			this.ticker.stop();
			this.ticker = null;
		}
		if (this.queue != null) {
			this.queue.release();
			this.queue = null;
		}
	}

	public void setActive(boolean val) {
		if (this.active == val) {
			return;
		}

		this.active = val;
		long tick = System.currentTimeMillis();
		ticker.setRunning(val);
		if (val) {
			if (!Float.isNaN(lastTime)) {
				this.accumulatedTime += tick - this.lastTime;
			}
			ticker.getTickSignal().add(tickListener);
		}
		else {
			ticker.getTickSignal().remove(tickListener);
		}
		this.lastTime = -1;
		if (this.queue != null) {
			this.queue.setRunning(val);
		}
	}

	public TimerQueue getQueue () {
		if (queue == null) {
			queue = new TimerQueue();
			queue.setRunning(this.active);
		}
		return queue;	
	}

	public long getLastTime () {
		return this.lastTime;
	}
}
