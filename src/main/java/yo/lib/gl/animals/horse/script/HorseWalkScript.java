/*
 * Walks a horse in a direction, either for a number of steps or toward a target x position. Before
 * walking, it queues a turn and a start if the horse faces away from the wanted direction or
 * target, or just a start if the horse is standing. A reused HorseStepScript drives the leg
 * animation while a timer moves the horse a fixed amount per tick. After each step the target is
 * checked, and the walk finishes once the horse has passed it.
 */
package yo.lib.gl.animals.horse.script;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.gl.display.MovieClipPlayer;
import rs.lib.script.Script;
import rs.lib.script.ScriptQueue;

import yo.lib.gl.animals.horse.Horse;

public class HorseWalkScript extends HorseScript {
	public int direction = 0; // 0 - keep the current direction
	public float speedFactor = 1;
	private HorseStepScript myTrackScript;
	private RsTimer myTimer;
	private float myDx = 1;
	private float myTargetX = Float.NaN;

	public HorseWalkScript (Horse actor) {
		super(actor);
		myTrackScript = new HorseStepScript(getHorse());
	}
	
	protected void doStart () {
		Horse horse = getHorse();
		if (horse.isDisposed()) {
			AppLog.logSevere("disposed, horse.script=" + horse.getScript() + ", myTimer=" + myTimer);
			return;
		}
		// With speedFactor 1 and the default 30 fps, the delay is 1000/30, or 33 ms.
		myTimer = new RsTimer((long)(1000/(speedFactor*myTrackScript.getFps())));
		myTimer.getTickSignal().add(tick);
		
		ScriptQueue scriptQueue = new ScriptQueue();
		boolean needTurn = false;
		if (direction != 0) {
			if (horse.getDirection() != direction) needTurn = true;
		} 
		if (!Float.isNaN(myTargetX)) {
			// Direction 2 moves toward larger x, so a target to the left of a horse facing 2 needs
			// a turn; the reverse holds for direction 1.
			if (horse.getDirection() == 2 && myTargetX < horse.getWorldX()) needTurn = true;
			else if (horse.getDirection() == 1 && myTargetX > horse.getWorldX()) needTurn = true;
		}
		if (needTurn) {
			scriptQueue.add(new HorseTurnScript(getHorse()));
			scriptQueue.add(new HorseStartScript(getHorse()));
		} else if (getHorse().firstLeg == 0) {
			scriptQueue.add(new HorseStartScript(horse));
		}
		if (scriptQueue.size() != 0) {
			runSubScript(scriptQueue, onSubScriptFinish);
		} else {
			startTrack();
		}
	}
	
	private void startTrack () {
		Horse horse = getHorse();
		
		// distance covered per step, negative for direction 1
		float dx = 22;
		if (horse.getRole() == 1) dx = 15;
		if (horse.headDown) dx = 4;
		if (horse.getDirection() == 1) dx *= -1;
		dx *= horse.vectorScale;
		
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.onStep = handleStep;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		
		// Example: with vectorScale 1, 22 over a 33 ms delay is about 0.67 per tick before the
		// logScale division.
		myDx = dx/myTimer.getDelay()/AppLog.logScale;
		validateTimer();
	}
	
	private Script.FinishListener onSubScriptFinish = (s) -> {
		startTrack();
	};
	
	private Script.FinishListener handleStep = (s) -> {
		checkTargetX();
	};
	
	private void checkTargetX () {
		if (!Float.isNaN(myTargetX)) {
			Horse horse = getHorse();
			if (horse.getDirection() == 1) {
				// The target is tested only when a step ends, so the horse may stop a little past
				// it.
				if (horse.getWorldX() < myTargetX) finish();
			} else {
				if (horse.getWorldX() > myTargetX) finish();
			}
		}
	}
	
	protected void doPlay (boolean isPlay) {
		// While the turn or start sub-scripts run, the step script has not started yet, so the
		// timer stays off until startTrack.
		if (myTrackScript.isRunning()) {
			myTrackScript.setPlay(isPlay);
			validateTimer();
		}
	}
	
	private void validateTimer () {
		myTimer.setRunning(myIsPlay);
	}

	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.getTickSignal().remove(tick);
			myTimer.stop();
			myTimer = null;
		}
		if (myTrackScript.isRunning()) {
			myTrackScript.cancel();
		}
	}
	
	private Listener<Event> tick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			Horse horse = getHorse();
			if (horse.isDisposed()) {
				AppLog.logSevere("disposed, horse.script=" + horse.getScript() + ", myTimer=" + myTimer);
				return;
			}
			MovieClipPlayer track = myTrackScript.getTrack();
			track.setFps((int)(30*speedFactor));
			// an adult horse with head down moves only on frames 15..39 and 63..89
			int frame = track.getMovieClip().getFrameIndex();
			
			// Example: at frame 50 a role 1 head-down horse does not move; at frame 70 it does.
			if (horse.getRole() != 1 || !horse.headDown || 
					(frame >= 15 && (frame < 40 || frame > 62) && frame < 90)) {
				horse.setWorldX(horse.getWorldX() + myDx);
			}
		}
	};
	
	private Script.FinishListener onTrackScriptFinish = (s) -> {
		if (myIsRunning) finish();
	};
	
	public void setStepCount (int count) {
		myTrackScript.setStepCount(count);
	}
	
	public void setTargetX (float value) {
		myTargetX = value;
	}
	
	public void setTargetScreenX (float value) {
		setTargetX(value/myActor.getZScale());
	}
}
