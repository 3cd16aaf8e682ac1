/*
 * Jump or flight: it first stops a stride and sets the head pose if asked, then a 33 ms timer
 * integrates a vertical speed under scaled gravity and moves worldY until it passes groundY, which
 * finishes the script. The speed starts at -2 and the ground lies at larger y. wingsFlap resets
 * the speed upward and asks for a run. Gait changes are recorded as request flags and carried out
 * at the horse's next control point, so animations switch only at those points.
 */
package yo.lib.gl.animals.horse.script;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.gl.display.TrackScript;
import rs.lib.script.Script;
import rs.lib.script.ScriptGroup;

import yo.lib.gl.animals.horse.Horse;

public class HorseFlyScript extends HorseScript {
	private static final float GRAVITY_A = 9.8f;
	public int headDirection = 0;
	private Script.FinishListener onSubScriptFinish = new Script.FinishListener() {
		
		@Override
		public void onFinish(Script script) {
			fly();
		}
	};
	private long myLastTimer;
	private float myYSpeed = -2;
	private Listener<Event> onControlPoint = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			controlPoint();
		}
	};
	private Listener<Event> tick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// Wall-clock delta; myLastTimer is reset when flight starts and on resume, so paused
			// time adds no motion.
			long time = System.currentTimeMillis();
			float dt = (time - myLastTimer) / 1000f;
			myLastTimer = time;
			float g = GRAVITY_A;
			// Gravity is scaled to 0.98 per second²: with dt 0.033 and speed -2, speed becomes
			// about -1.968 and dy about -1.30 px.
			myYSpeed += dt * g * 0.1f;
			float dy = myYSpeed * dt * Horse.PIXELS_PER_METER;
			Horse horse = getHorse();
			horse.setWorldY(horse.getWorldY() + dy);
			// Once the horse starts falling while running, a stop is requested for the next
			// control point.
			if (dy > 0 && myRun) {
				myStopRequest = true;
			}
			// Passing the ground clamps the horse to it and ends the flight.
			if (getHorse().getWorldY() > myGroundY) {
				getHorse().setWorldY(myGroundY);
				finish();
			}
			
		}
	};

	private float myGroundY = 0;
	
	private boolean myStopRequest = false;
	private boolean myRunRequest = false;
	
	private boolean myFly = false;
	private boolean myRun = false;
	
	private RsTimer myTimer = new RsTimer(33); //30fps
	
	public HorseFlyScript(Horse horse) {
		super(horse);
	}
	
	@Override
	protected void doStart() {
		ScriptGroup group = new ScriptGroup();
		// A horse that is mid-stride (firstLeg not 0) is stopped before it flies.
		if (getHorse().firstLeg != 0) {
			group.add(new HorseStopScript(getHorse()));
		}
		if (headDirection != 0 && getHorse().headDown != (headDirection == 4)) {
			HorseHeadScript script = new HorseHeadScript(getHorse());
			script.direction = headDirection;
			group.add(script);
		}
		if (group.size() != 0) {
			runSubScript(group, onSubScriptFinish);
		}
		else {
			fly();
		}
	}
	
	private void fly() {
		myTimer.getTickSignal().add(tick);
		validateTimer();
		// The clock is reset after the timer starts, so the first tick does not count time from
		// before the flight.
		myLastTimer = System.currentTimeMillis();
		getHorse().onControlPoint.add(onControlPoint);
		myFly = true;
		run();
	}

	@Override
	protected void doFinish() {
		getHorse().onControlPoint.remove(onControlPoint);
		myTimer.getTickSignal().remove(tick);
		myTimer.stop();
		myTimer = null;
	}

	@Override
	protected void doPlay(boolean isPlay) {
		if (isPlay) {
			myLastTimer = System.currentTimeMillis();
		}
		validateTimer();
	}
	
	/**
	 * Stop is handled before run, so if both are pending the horse stops and then starts running
	 * again, because stop clears myRun.
	 */
	private void controlPoint() {
		if (myStopRequest) {
			myStopRequest = false;
			stop();
		}
		if (myRunRequest) {
			myRunRequest = false;
			run();
		}
	}
	
	private void validateTimer() {
		myTimer.setRunning(myIsPlay);
	}
	
	public void setGroundY(float groundY) {
		myGroundY = groundY;
	}

	public void wingsFlap() {
		if (myFly) {
			// Each flap sets the vertical speed back to -5, upward.
			myYSpeed = -5;
			
			if (!myRun) {
				myRunRequest = true;
				// An idle actor has the request applied at once instead of waiting for a control
				// point.
				if (myActor.isIdle()) {
					controlPoint();
				}
			}
		}
	}
	
	private void run() {
		if (!myRun) {
			ScriptGroup script = new ScriptGroup();
			script.add(new HorseStartScript(getHorse()));
			HorseStepScript s = new HorseStepScript(getHorse());
			// Running is a start stride followed by steps at 100 fps with a step count of -1;
			// myRun is set before the group runs, so repeated calls start only one group.
			s.setFps(100);
			s.setStepCount(-1);
			script.add(s);
			myRun = true;
			runSubScript(script);
		}
	}
	
	private void stop() {
		if (myRun) {
			ScriptGroup script = new ScriptGroup();
			TrackScript ts = getHorse().createStopTrackScript();
			// The stop track comes first and a stand-idle script follows it; the callback clears
			// firstLeg only when the track itself finished.
			ts.onFinishCallback = onStopTrackFinish;
			script.add(ts);
			script.add(new HorseStandIdleScript(getHorse()));
			myRun = false;
			runSubScript(script);
		}
	}
	
	private Script.FinishListener onStopTrackFinish = new Script.FinishListener() {
		@Override
		public void onFinish(Script script) {
			// A stop track that was cancelled leaves firstLeg as it was.
			if (script.isFinished()) {
				getHorse().firstLeg = 0;
			}
		}
	};
	
	
}
