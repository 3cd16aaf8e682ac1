/*
 * A script whose doStart stamps startTime with the wall clock and whose doTick ignores the frame
 * delta. Subclasses measure time themselves from startTime.
 */
package rs.lib.tween;

import rs.lib.core.event.Event;
import rs.lib.script.Script;

/**
 * A script that moves something on each tick by its own clock: startTime is the wall-clock time
 * of the previous step (set by subclasses on start and resume), onTick is called on each tick.
 */
public class TweenScript extends Script {
	protected long startTime;

	@Override
	protected void doStart() {
		startTime = System.currentTimeMillis();
	}

	@Override
	protected void doTick(float deltaTime) {
		// Passes null, so an onTick override must not read its event.
		onTick(null);
	}

	protected void onTick(Event e) {
	}
}
