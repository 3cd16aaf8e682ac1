/*
 * Every callback has an empty default, so an implementation overrides only what it needs. Tween
 * calls onTweenEvent and then the matching typed callback, and its dispatch has no repeat case.
 */
package rs.lib.tween;

/**
 * Listener of a {@link Tween}; override the events of interest. onTweenEvent gets every event.
 */
public interface TweenListener {
	default void onStart(TweenEvent event) {
	}

	default void onUpdate(TweenEvent event) {
	}

	default void onEnd(TweenEvent event) {
	}

	default void onCancel(TweenEvent event) {
	}

	default void onRepeat(TweenEvent event) {
	}

	default void onTweenEvent(TweenEvent event) {
	}
}
