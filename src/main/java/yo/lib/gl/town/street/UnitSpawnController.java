package yo.lib.gl.town.street;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.EventDispatcher;
import rs.lib.time.FrameClock;

/**
 * Times the spawning of units (cars) so that their count stays near an expected count when each
 * lives averageUnitLife ms on average: the next spawn comes after life / expected, sooner while
 * units are lacking and later while there are too many. onSpawn fires for each spawn.
 */
public class UnitSpawnController {
	public EventDispatcher<Event> onSpawn = new EventDispatcher<Event>();
	/**
	 * A fixed spawn delay (ms) instead of the computed one; -1: none.
	 */
	public long fixedDelay = -1;

	private final FrameClock myTicker;
	private long myAverageUnitLife = 15000;
	private int myExpectedUnitCount = 0;
	private int myUnitCount = 0;
	private long myRemainingMs = -1;
	private boolean myIsTicking = false;

	/**
	 * Reads the clock's deltaTime on each tick, so the countdown follows frame time.
	 */
	private Listener<Event> onTick = e -> tick(UnitSpawnController.this.myTicker.deltaTime);

	public UnitSpawnController(FrameClock ticker) {
		myTicker = ticker;
	}

	public void dispose() {
		setTicking(false);
	}

	public void setAverageUnitLife(long ms) {
		myAverageUnitLife = ms;
	}

	public void setExpectedUnitCount(int value) {
		myExpectedUnitCount = value;
	}

	public void setUnitCount(int value) {
		myUnitCount = value;
	}

	/**
	 * Delay (ms) before the next spawn; -1 when nothing is to spawn.
	 */
	public static long computeDelay(long averageUnitLife, int expectedCount, int unitCount) {
		// A zero or negative expected count means nothing to spawn, so schedule stops ticking.
		if (expectedCount <= 0) return -1;
		// With life 15000 and 3 expected, the base delay is 5000; 1 unit present halves it to 2500
		// and 5 present doubles it to 10000. The 100 floor lifts life 150, 3 expected, 0 present
		// from 25 to 100.
		long delay = averageUnitLife / expectedCount;
		if (unitCount < expectedCount) delay /= 2;
		else if (unitCount > expectedCount) delay *= 2;
		return Math.max(100, delay);
	}

	/**
	 * Arms the timer for the next spawn.
	 */
	public void schedule() {
		long delay = fixedDelay != -1 ? fixedDelay : computeDelay(myAverageUnitLife, myExpectedUnitCount, myUnitCount);
		myRemainingMs = delay;
		// A delay of -1 unsubscribes, so no spawn stays pending.
		setTicking(delay != -1);
	}

	private void tick(long deltaMs) {
		// Ticks that arrive after the spawn but before the unsubscribe takes effect do nothing.
		if (myRemainingMs < 0) return;
		myRemainingMs -= deltaMs;
		if (myRemainingMs < 0) {
			myRemainingMs = -1;
			// Ticking stops before the dispatch, so a handler may call schedule to re-arm without
			// the old countdown interfering.
			setTicking(false);
			onSpawn.dispatch(null);
		}
	}

	private void setTicking(boolean value) {
		// Prevents the listener from being added twice or removed when absent.
		if (myIsTicking == value) return;
		myIsTicking = value;
		if (value) myTicker.tickEvent.add(onTick);
		else myTicker.tickEvent.remove(onTick);
	}
}
