/*
 * Drives one float property with a timer: start fixes the from and to values and the start time,
 * each tick recomputes the fraction from the wall clock and sets the property, and the run ends
 * once the fraction reaches 1. The timer is created once and reused across starts.
 */
package rs.lib.animation;

import android.animation.TimeInterpolator;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.tween.PropertyAccess;

/**
 * Animates a float property of an object (through its getter and setter) to the last of its
 * values, from the first one or, with a single value, from the property's value at start. Steps
 * every 16 ms on the engine timer of the thread that starts it; the time fraction goes through
 * the interpolator (accelerate-decelerate when none is set).
 */
public class ObjectAnimator extends Animator {
	/**
	 * About 60 steps per second.
	 */
	private static final long FRAME_MS = 16;

	public static ObjectAnimator ofFloat(Object target, String property, float... values) {
		ObjectAnimator a = new ObjectAnimator(new PropertyAccess(target, property));
		a.setFloatValues(values);
		return a;
	}

	private final PropertyAccess myAccess;
	private float[] myValues = new float[0];
	private long myDuration = 300;
	private TimeInterpolator myInterpolator;
	private RsTimer myTimer;
	private boolean myIsRunning;
	private long myStartTime;
	private float myFrom;
	private float myTo;

	private final Listener<Event> onTick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			step();
		}
	};

	private ObjectAnimator(PropertyAccess access) {
		myAccess = access;
	}

	public void setFloatValues(float... values) {
		// The values are cloned, so later changes to the caller's array do not change the
		// animation.
		myValues = values == null ? new float[0] : values.clone();
	}

	@Override
	public ObjectAnimator setDuration(long duration) {
		myDuration = duration;
		return this;
	}

	public long getDuration() {
		return myDuration;
	}

	public void setInterpolator(TimeInterpolator interpolator) {
		myInterpolator = interpolator;
	}

	@Override
	public void start() {
		if (myValues.length == 0) throw new IllegalStateException("ObjectAnimator values missing, property=" + myAccess.getProperty());
		// Restarting while running cancels first, so listeners hear cancel and end before the new
		// start.
		if (myIsRunning) cancel();
		myTo = myValues[myValues.length - 1];
		myFrom = myValues.length > 1 ? myValues[0] : (float) myAccess.get();
		// A NaN start value is replaced by the target, so the property holds the target for the
		// whole duration.
		if (Float.isNaN(myFrom)) myFrom = myTo;
		myIsRunning = true;
		myStartTime = System.currentTimeMillis();
		notifyStart();
		// A zero or negative duration sets the target at once and ends without starting the timer.
		if (myDuration <= 0) {
			step();
			return;
		}
		// The tick listener is added only when the timer is created, so repeated starts never add
		// it twice.
		if (myTimer == null) {
			myTimer = new RsTimer(FRAME_MS);
			myTimer.getTickSignal().add(onTick);
		}
		myTimer.start();
	}

	private void step() {
		// Ignores a tick that arrives after cancel or after the end.
		if (!myIsRunning) return;
		long t = System.currentTimeMillis() - myStartTime;
		// The fraction comes from elapsed time rather than a count of ticks, so late ticks do not
		// stretch the animation.
		float f = myDuration <= 0 ? 1 : Math.min(1, t / (float) myDuration);
		// Example without an interpolator: f 0.25 gives 0.5 - 0.5 * cos(pi / 4), about 0.146, and
		// f 0.5 gives 0.5.
		float e = myInterpolator != null ? myInterpolator.getInterpolation(f) : (float) (0.5 - 0.5 * Math.cos(Math.PI * f));
		myAccess.set(myFrom + (myTo - myFrom) * e);
		if (f >= 1) {
			myIsRunning = false;
			if (myTimer != null) myTimer.stop();
			notifyEnd();
		}
	}

	/**
	 * Stops where the animation is; listeners hear of the cancel, then of the end.
	 */
	@Override
	public void cancel() {
		// Cancelling an animator that is not running does nothing, so no extra end is heard.
		if (!myIsRunning) return;
		myIsRunning = false;
		if (myTimer != null) myTimer.stop();
		notifyCancel();
		notifyEnd();
	}

	@Override
	public boolean isRunning() {
		return myIsRunning;
	}
}
