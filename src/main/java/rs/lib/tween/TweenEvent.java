/*
 * Pairs an event type string with the tween that dispatched it, so one listener can serve several
 * tweens.
 */
package rs.lib.tween;

import rs.lib.core.event.Event;

/**
 * Event of a {@link Tween}: START, UPDATE (each step), END (reached its end value) or CANCEL.
 */
public class TweenEvent extends Event {
	public static final String START = "start";
	public static final String UPDATE = "update";
	public static final String END = "end";
	public static final String CANCEL = "cancel";

	public final Tween tween;

	public TweenEvent(String type, Tween tween) {
		super(type);
		this.tween = tween;
	}
}
