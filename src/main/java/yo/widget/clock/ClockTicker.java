/*
 * Provides a one-second update signal: the tick and reset listeners both dispatch updateSignal
 * with a null payload, and subscribers redraw when it fires.
 */
package yo.widget.clock;

import android.content.Context;

import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.event.EventDispatcher;

public class ClockTicker {
	public EventDispatcher updateSignal = new EventDispatcher();
	private RsTimer timer;
	private Context context;
	private long intervalMs;
	private Listener resetListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			onReset((Event)e);
		}
		
		public void onReset(Event event) {
			ClockTicker.this.updateSignal.dispatch(null);
		}
	};
	private Listener tickListener = new Listener() {
		@Override
		public void onEvent(Object e) {
			onTick((Event)e);
		}
		
		public void onTick(Event event) {
			// A tick that arrives when no timer is set is ignored, so nothing is dispatched.
			if (ClockTicker.this.timer == null) {
				return;
			}
			// The timer is stopped, the signal dispatched, and the timer re-armed with intervalMs,
			// so the next tick comes 1000 ms after this one is handled.
			ClockTicker.this.timer.stop();
			ClockTicker.this.updateSignal.dispatch(null);
			long delay = ClockTicker.this.intervalMs;
			ClockTicker.this.timer.setDelay(delay);
			ClockTicker.this.timer.start();
		}
	};

	public ClockTicker() {
		this.intervalMs = 1000L;
		this.context = Engine.getInstance().getContext();
	}
}
