/*
 * Eases one numeric property from the value read at start() to a stored end value, using
 * PropertyAccess for reads and writes. start() captures the start value and subscribes onTick to
 * either a FrameClock or a private RsTimer. Each tick adds elapsed milliseconds, writes the eased
 * value and dispatches UPDATE. The tick that reaches the duration unsubscribes and dispatches END.
 * myIsRunning and myIsPlay together decide whether ticks count, and setPlay, setTicker and cancel
 * keep the subscription in step with them.
 */
package rs.lib.tween;

import android.animation.TypeEvaluator;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.time.FrameClock;
import rs.lib.timer.RsTimer;

/**
 * Animates a numeric property of an object (found by name through its getter and setter) from its
 * value at start() to a target value over a duration, easing in and out.
 * <p>
 * The tween steps on each frame of its ticker (a {@link FrameClock}, see setTicker), or else on
 * its own 16 ms timer of the thread that starts it; tick(ms) may also drive it by hand.
 * With an evaluator (as for colours) the values are objects that the evaluator blends.
 */
public class Tween {
	private static final long FRAME_MS = 16;

	public static Tween create(Object target, String property, float... values) {
		Tween t = new Tween(new PropertyAccess(target, property));
		if (values != null && values.length != 0) t.setValues(values);
		return t;
	}

	public static Tween create(Object target, String property, TypeEvaluator<?> evaluator) {
		Tween t = new Tween(new PropertyAccess(target, property));
		t.myEvaluator = evaluator;
		return t;
	}

	private PropertyAccess myAccess;
	private TypeEvaluator myEvaluator;
	/**
	 * Default duration in milliseconds.
	 */
	private long myDuration = 300;
	private double myFrom;
	/**
	 * NaN means no numeric end value has been set; start() throws unless this or myToObject is
	 * set.
	 */
	private double myTo = Double.NaN;
	private Object myFromObject;
	private Object myToObject;
	private float myElapsed;
	private boolean myIsRunning;
	private boolean myIsPlay = true;
	private boolean myIsCancelled;
	private final ArrayList<TweenListener> myListeners = new ArrayList<>();
	private FrameClock myTicker;
	private RsTimer myTimer;
	private long myLastTime;

	/**
	 * With a ticker, the clock's deltaTime is used. Otherwise the step is the wall-clock time
	 * since the previous callback, or since subscribe() last reset myLastTime.
	 */
	private final Listener<Event> onTick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (myTicker != null) {
				tick(myTicker.deltaTime);
				return;
			}
			long now = System.currentTimeMillis();
			float dt = now - myLastTime;
			myLastTime = now;
			tick(dt);
		}
	};

	public Tween(PropertyAccess access) {
		myAccess = access;
	}

	public Object getTarget() {
		return myAccess.getTarget();
	}

	/**
	 * Animates the same property of another object.
	 */
	public void setTarget(Object target) {
		if (target == myAccess.getTarget()) return;
		if (myIsRunning) cancel();
		// A new PropertyAccess is needed because the getter and setter are looked up on the
		// target's class.
		myAccess = new PropertyAccess(target, myAccess.getProperty());
	}

	public void setDuration(long ms) {
		myDuration = ms;
	}

	public long getDuration() {
		return myDuration;
	}

	/**
	 * The end value; the last of the given values.
	 */
	public void setValues(float... values) {
		if (values.length != 0) setTo(values[values.length - 1]);
	}

	public void setTo(double value) {
		myTo = value;
		myToObject = null;
	}

	/**
	 * The end value as an object, for tweens with an evaluator.
	 */
	public void setTo(Object value) {
		myToObject = value;
		if (value instanceof Number) myTo = ((Number) value).doubleValue();
	}

	public void setTicker(FrameClock ticker) {
		// Only a running, playing tween is subscribed, so only then is the subscription moved from
		// the old source to the new one.
		boolean subscribed = myIsRunning && myIsPlay;
		if (subscribed) unsubscribe();
		myTicker = ticker;
		if (subscribed) subscribe();
	}

	public void addListener(TweenListener listener) {
		if (!myListeners.contains(listener)) myListeners.add(listener);
	}

	public void removeListener(TweenListener listener) {
		myListeners.remove(listener);
	}

	/**
	 * The only listener: replaces those added before.
	 */
	public void setListener(TweenListener listener) {
		myListeners.clear();
		if (listener != null) myListeners.add(listener);
	}

	public void start() {
		// Restarting a running tween goes through stop(), so listeners see CANCEL before the new
		// START.
		if (myIsRunning) stop();
		if (Double.isNaN(myTo) && myToObject == null) throw new IllegalStateException("Tween end value missing, property=" + myAccess.getProperty());
		myFrom = myAccess.get();
		// The evaluator gets the start value boxed as an Integer; a NaN start rounds to 0.
		if (myEvaluator != null) myFromObject = (int) Math.round(myFrom);
		myElapsed = 0;
		myIsCancelled = false;
		myIsRunning = true;
		dispatch(TweenEvent.START);
		if (myIsPlay) subscribe();
		// A zero or negative duration finishes at once. tick(0) computes f = 1, writes the end
		// value and dispatches END, all inside start().
		if (myDuration <= 0) tick(0);
	}

	/**
	 * Stops where the tween is; counts as cancelled.
	 */
	public void stop() {
		cancel();
	}

	public void cancel() {
		// Does nothing when the tween is not running, so a tween that has already ended never
		// reports CANCEL. The property stays where the last tick left it.
		if (!myIsRunning) return;
		myIsRunning = false;
		myIsCancelled = true;
		unsubscribe();
		dispatch(TweenEvent.CANCEL);
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	public boolean isCancelled() {
		return myIsCancelled;
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		// Pausing keeps the elapsed time. On resume with the own timer, subscribe() resets
		// myLastTime, so the paused time is not counted.
		if (!myIsRunning) return;
		if (value) subscribe();
		else unsubscribe();
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	/**
	 * Advances the tween by ms of time.
	 */
	public void tick(float ms) {
		if (!myIsRunning || !myIsPlay) return;
		myElapsed += ms;
		// f is the linear fraction, capped at 1: 150 ms into a 300 ms tween gives 0.5.
		float f = myDuration <= 0 ? 1 : Math.min(1, myElapsed / myDuration);
		// ease in and out
		float e = (float) (0.5 - 0.5 * Math.cos(Math.PI * f));
		// The evaluator path needs an object end value; an evaluator tween given only a numeric
		// end uses the numeric blend below.
		if (myEvaluator != null && myToObject != null) {
			myAccess.setObject(myEvaluator.evaluate(e, myFromObject, myToObject));
		} else {
			// A NaN start (no getter) is replaced by the end value, so the property jumps to the
			// end on the first tick.
			double from = Double.isNaN(myFrom) ? myTo : myFrom;
			myAccess.set(from + (myTo - from) * e);
		}
		dispatch(TweenEvent.UPDATE);
		// myIsRunning is checked again because an UPDATE listener may have cancelled the tween
		// during the dispatch above.
		if (f >= 1 && myIsRunning) {
			myIsRunning = false;
			unsubscribe();
			dispatch(TweenEvent.END);
		}
	}

	private void subscribe() {
		if (myTicker != null) {
			myTicker.tickEvent.add(onTick);
			return;
		}
		// The RsTimer is created on first use without a ticker and reused afterwards. myLastTime
		// is reset so that the first timer tick measures from now.
		if (myTimer == null) {
			myTimer = new RsTimer(FRAME_MS);
			myTimer.getTickSignal().add(onTick);
		}
		myLastTime = System.currentTimeMillis();
		myTimer.start();
	}

	private void unsubscribe() {
		if (myTicker != null) myTicker.tickEvent.remove(onTick);
		if (myTimer != null) myTimer.stop();
	}

	private void dispatch(String type) {
		if (myListeners.isEmpty()) return;
		TweenEvent event = new TweenEvent(type, this);
		// Iterates over a copy, so listeners may add or remove listeners during dispatch. Each
		// listener gets onTweenEvent first, then the typed callback.
		for (TweenListener l : new ArrayList<>(myListeners)) {
			l.onTweenEvent(event);
			switch (type) {
				case TweenEvent.START: l.onStart(event); break;
				case TweenEvent.UPDATE: l.onUpdate(event); break;
				case TweenEvent.END: l.onEnd(event); break;
				case TweenEvent.CANCEL: l.onCancel(event); break;
			}
		}
	}
}
