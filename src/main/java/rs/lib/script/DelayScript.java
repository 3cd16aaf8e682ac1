/*
 * Adds up tick time until the delay is reached, then finishes.
 */
package rs.lib.script;

/**
 * Finishes after its delay (ms) of ticked, playing time.
 */
public class DelayScript extends Script {
	protected long myDelay;
	protected float myElapsed;

	public DelayScript(long delay) {
		myDelay = delay;
	}

	public void setDelay(long delay) {
		myDelay = delay;
	}

	public long getDelay() {
		return myDelay;
	}

	@Override
	protected void doStart() {
		myElapsed = 0;
		// A delay of zero or less finishes during start, before any tick.
		if (myDelay <= 0) finish();
	}

	@Override
	protected void doTick(float deltaTime) {
		// Script.tick only gets here while the script is running and playing, so paused time is
		// not counted.
		myElapsed += deltaTime;
		if (myElapsed >= myDelay) finish();
	}
}
