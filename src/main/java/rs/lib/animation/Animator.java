/*
 * Base class of animators: subclasses implement start, cancel, isRunning and setDuration, and call
 * the notify methods as the animation starts, ends or is cancelled. Listeners are kept in
 * insertion order without duplicates.
 */
package rs.lib.animation;

import java.util.ArrayList;

/**
 * The engine's animator (the Android animator API, run by the engine's timers on the thread that
 * starts it, so it works on the GL thread, which has no Looper). Listeners hear of start, end
 * and cancel; a cancelled animator also ends.
 */
public abstract class Animator {

	public interface AnimatorListener {
		void onAnimationStart(Animator animation);

		void onAnimationEnd(Animator animation);

		void onAnimationCancel(Animator animation);

		void onAnimationRepeat(Animator animation);
	}

	private final ArrayList<AnimatorListener> myListeners = new ArrayList<>();

	public void addListener(AnimatorListener listener) {
		// Adding a listener twice keeps one entry, so it hears each event once.
		if (!myListeners.contains(listener)) myListeners.add(listener);
	}

	public void removeListener(AnimatorListener listener) {
		myListeners.remove(listener);
	}

	public abstract void start();

	public abstract void cancel();

	public abstract boolean isRunning();

	public abstract Animator setDuration(long duration);

	protected void notifyStart() {
		// Iterates over a copy, so a listener may add or remove listeners, itself included, while
		// an event is being dispatched.
		for (AnimatorListener l : new ArrayList<>(myListeners)) l.onAnimationStart(this);
	}

	protected void notifyEnd() {
		for (AnimatorListener l : new ArrayList<>(myListeners)) l.onAnimationEnd(this);
	}

	protected void notifyCancel() {
		for (AnimatorListener l : new ArrayList<>(myListeners)) l.onAnimationCancel(this);
	}
}
