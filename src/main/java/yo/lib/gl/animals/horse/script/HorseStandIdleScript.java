/*
 * Brings the horse to a standstill, stopping any stride and setting the head pose if asked, and
 * then marks the actor idle. With a delay set, a one-shot timer clears idle and finishes the
 * script; with no delay, idle is never cleared by this script.
 */
package yo.lib.gl.animals.horse.script;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.script.Script;
import rs.lib.script.ScriptGroup;

import yo.lib.gl.animals.horse.Horse;

public class HorseStandIdleScript extends HorseScript {
	
	private Script.FinishListener onSubScriptFinish = new Script.FinishListener() {
		@Override
		public void onFinish(Script script) {
			startIdle();
		}
	};
	private RsTimer myTimer;
	/**
	 * delay is passed to RsTimer as given, and -1 means no timer; a headDirection of 0 keeps the
	 * current head pose.
	 */
	public long delay = -1;
	public int headDirection = 0;

	public HorseStandIdleScript(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart() {
		ScriptGroup group = new ScriptGroup();
		Horse horse = getHorse();
		
		if (horse.firstLeg != 0) {
			group.add(new HorseStopScript(horse));
		}
		if (headDirection != 0 && horse.headDown != (headDirection == 4)) {
			HorseHeadScript script = new HorseHeadScript(horse);
			script.direction = headDirection;
			group.add(script);
		}
		if (group.size() != 0) {
			runSubScript(group, onSubScriptFinish);
		}
		else {
			startIdle();
		}
	}

	private void startIdle() {
		getHorse().setIdle(true);
		if (delay != -1) {
			// A single tick, so idle lasts one delay period of timer run time.
			myTimer = new RsTimer(delay, 1);
			myTimer.getTickSignal().add(tickIdle);
			validateTimer();
		}
	}
	
	private Listener<Event> tickIdle = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			Horse horse = getHorse();
			horse.setIdle(false);
			finish();
		}
	};
	
	@Override
	protected void doPlay(boolean isPlay) {
		validateTimer();
	}
	
	private void validateTimer() {
		if (myTimer != null) {
			// The timer runs only while the script is playing, so a pause lengthens the idle
			// period.
			myTimer.setRunning(myIsPlay);
		}
	}

	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.stop();
			myTimer.getTickSignal().remove(tickIdle);
			myTimer = null;
		}
	}
}
