/*
 * Touch callbacks feed a VelocityTracker, and a new touch or a cancel stops any running glide.
 * finishPan reads the release speed and, if it is high enough, starts a 16 ms timer that is made
 * once and reused. Each tick moves by speed times the real elapsed time and lowers the speed by
 * FRICTION per 16 ms. dispose detaches the tick listener and drops the timer.
 */
package rs.lib.gesture;

import android.view.MotionEvent;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.core.event.Signal;
import rs.lib.timer.RsTimer;
import rs.lib.touch.VelocityTracker;

/**
 * Follows a horizontal pan and carries it on after the finger leaves: finishPan() starts an
 * inertial glide at the release speed that slows down by friction, dispatching a {@link PanEvent}
 * with the x shift of each step until it stops (or cancel()). Touch events feed it the speed.
 */
public class PanTracker {
	private static final long STEP_MS = 16;
	/** Speed kept after each 16 ms step. */
	private static final float FRICTION = 0.95f;
	/** Below this speed (pixels per ms) the glide stops. */
	private static final float MIN_SPEED = 0.02f;

	public static class PanEvent extends Event {
		public final float delta;

		public PanEvent(float delta) {
			super("pan");
			this.delta = delta;
		}
	}

	public final Signal<Event> onPan = new Signal<>();

	private final VelocityTracker myVelocityTracker = new VelocityTracker();
	private RsTimer myTimer;
	private float mySpeed;
	private long myLastTime;

	private final Listener<Event> onTick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			step();
		}
	};

	public void onTouchDown(MotionEvent e) {
		cancel();
		myVelocityTracker.onDown(e);
	}

	public void onTouchMove(MotionEvent e) {
		myVelocityTracker.onMove(e);
	}

	public void onTouchUp(MotionEvent e) {
		myVelocityTracker.onUp(e);
	}

	public void onTouchCancel(MotionEvent e) {
		cancel();
	}

	public boolean isGliding() {
		return myTimer != null && myTimer.isRunning();
	}

	/**
	 * Starts the glide at the speed of the finger when it left.
	 */
	public void finishPan() {
		mySpeed = myVelocityTracker.getVelocity();
		// A release slower than MIN_SPEED starts no glide and dispatches no event.
		if (Math.abs(mySpeed) < MIN_SPEED) return;
		if (myTimer == null) {
			myTimer = new RsTimer(STEP_MS);
			myTimer.getTickSignal().add(onTick);
		}
		// Taken just before the timer starts, so the first step measures its time from the
		// release.
		myLastTime = System.currentTimeMillis();
		myTimer.start();
	}

	private void step() {
		long now = System.currentTimeMillis();
		// dt is at least 1 ms, so two ticks in the same millisecond still move a little.
		long dt = Math.max(1, now - myLastTime);
		myLastTime = now;
		float delta = mySpeed * dt;
		// Decay follows real time: a 32 ms gap multiplies the speed by 0.95^2 = 0.9025, the same
		// as two 16 ms steps. A speed of 1.0 over 16 ms moves 16 px and leaves 0.95.
		mySpeed *= (float) Math.pow(FRICTION, dt / (double) STEP_MS);
		// The timer is stopped before the event is sent, so the last, smallest shift still reaches
		// listeners.
		if (Math.abs(mySpeed) < MIN_SPEED) cancel();
		onPan.dispatch(new PanEvent(delta));
	}

	public void cancel() {
		mySpeed = 0;
		if (myTimer != null) myTimer.stop();
	}

	public void dispose() {
		cancel();
		if (myTimer != null) {
			// Removing the listener leaves the dropped timer with no reference back to this
			// tracker; a later finishPan makes a new timer.
			myTimer.getTickSignal().remove(onTick);
			myTimer = null;
		}
	}
}
