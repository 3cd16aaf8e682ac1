/*
 * Populates a street with units of one kind. start() calls doStart(), creates a DelayScript on the
 * stage ticker and subscribes to stage model changes. If doCanSpawn() allows it, start() then
 * places an initial batch and arms the timer. Each timer finish spawns one entering unit and
 * re-arms the timer with a new random delay. Moment changes re-check doCanSpawn() and start or
 * cancel the timer. Subclasses supply the count, the unit creation and the spawn condition through
 * the do* hooks.
 */
package yo.lib.gl.town.street;

import rs.lib.FloatRange;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.script.DelayScript;
import rs.lib.time.FrameClock;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Base for street spawners: start() fills the street once via saturate(), then a DelayScript on
 * the stage ticker spawns one entering unit per random delay from myDelayRange. Subclasses must
 * set myDelayRange before start().
 */
public class AbstractStreetSpawnController {
	/**
	 * Only a delta with a moment change re-checks whether spawning is allowed, but every delta is
	 * still passed on to doStageModelChange.
	 */
	private Listener<Event> onStageModelChange = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((DataEvent)e).data;
			if (delta.momentModelDelta != null && delta.momentModelDelta.moment) {
				validateScheduleSpawn();
			}
			doStageModelChange(delta);
		}
	};
	protected DelayScript myDelayScript;
	/**
	 * The cancelled check stops a finish that arrives after cancel() from spawning. Rescheduling
	 * after each spawn is what keeps the chain of spawns going.
	 */
	private final Listener<Event> onDelay = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (myDelayScript.isCancelled()) {
				return;
			}
			spawn(true);
			scheduleSpawn();
		}
	
	};
	protected FloatRange myDelayRange = null;
	protected StreetLife myHost;

	public AbstractStreetSpawnController(StreetLife host) {
		myHost = host;
	}
	
	/**
	 * The DelayScript starts with a 1000 delay that scheduleSpawn replaces before any real spawn.
	 * When doCanSpawn() is false here, nothing is saturated and the timer is not armed. The first
	 * moment change then arms it through validateScheduleSpawn.
	 */
	public void start() {
		doStart();
		FrameClock ticker = myHost.getStageModel().ticker;
		myDelayScript = new DelayScript(1000);
		myDelayScript.setTicker(ticker);
		myDelayScript.onFinishSignal.add(onDelay);
		myDelayScript.setPlay(true);
		myHost.getStageModel().onChange.add(onStageModelChange);

		boolean needSaturate = doCanSpawn();
		if (needSaturate) {
			saturate();
			scheduleSpawn();
		}
	}

	/**
	 * The listener removals sit inside the null check, so calling this before start() only runs
	 * doDispose().
	 */
	public void dispose() {
		doDispose();
		if (myDelayScript != null) {
			myDelayScript.onFinishSignal.remove(onDelay);
			if (myDelayScript.isRunning()) {
				myDelayScript.cancel();
				myDelayScript = null;
			}
			myHost.getStageModel().onChange.remove(onStageModelChange);
		}
	}
	
	protected void doStart() {
		// override please
	}
	
	protected void doDispose() {
		// override please
	}
	
	protected boolean doCanSpawn() {
		return true;
	}
	
	protected int doProvideSaturateCount() {
		return 0;
	}
	
	protected void doSpawn(boolean isEntrance) {
		// override please
	}
	
	protected void doStageModelChange(YoStageModelDelta delta) {
		// override please
	}

	/**
	 * Units placed here use spawn(false), so they appear somewhere along the street rather than at
	 * its entrance.
	 */
	protected void saturate() {
		int count = doProvideSaturateCount();
		for (int i = 0; i < count; i++) {
			spawn(false);
		}
	}

	public final void spawn(boolean isEntrance) {
		doSpawn(isEntrance);
	}
	
	/**
	 * Acts only when the permission and the timer state disagree, so a timer that is already
	 * running is not restarted on every moment change.
	 */
	protected void validateScheduleSpawn() {
		boolean needSpawn = doCanSpawn();
		boolean isRunning = myDelayScript.isRunning();
		if (needSpawn != isRunning) {
			if (needSpawn) {
				scheduleSpawn(); 
			}
			else {
				myDelayScript.cancel();
			}
		}
	}

	/**
	 * Cancelling first keeps a single pending spawn. The delay is a random value taken from
	 * myDelayRange, truncated to a long.
	 */
	protected void scheduleSpawn() {
		if (myDelayScript.isRunning()) {
			myDelayScript.cancel();
		}
		long delay = (long) RandomUtil.random(myDelayRange);
		myDelayScript.setDelay(delay);
		myDelayScript.start();
	}

}
