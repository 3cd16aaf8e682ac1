/*
 * Delayed callback; TimerQueue fills ms and calls run, passing true when cancelled.
 */
package rs.lib.time;

public abstract class TimerEvent {
	public long delay;
	public long ms;

	abstract public void run(boolean isCancelled);

	public TimerEvent(long delay)
	{
		this.delay = delay;
	}
}
