/*
 * Drives a man sitting on a bench. doStart poses him in the SitFront armature at the seat, starts
 * random timeout and posture timers, and subscribes to stage model changes. Each tick counts the
 * timers down by dt. Either the timeout or the "enough" timer, which is armed when conditions are
 * bad, makes him stand. After a short standing delay the exit is marked pending, and finish runs
 * once the man has street life. doFinish removes the stage listener added in doStart.
 */
package yo.lib.gl.town.bench;

import rs.lib.FloatRange;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.ManScript;

public class ManBenchScript extends ManScript {
	/**
	 * Durations are drawn at random from these ranges and then counted down by dt.
	 */
	private static final FloatRange ENOUGH_RANGE = new FloatRange(2000, 10 * 1000);
	private static final FloatRange TIMEOUT_RANGE = new FloatRange(10 * 1000, 60 * 1000);
	private static final FloatRange CHANGE_POSTURE_RANGE = new FloatRange(5 * 1000, 20 * 1000);
	/**
	 * This range is fixed, so the standing delay is always 200.
	 */
	private static final FloatRange EXIT_STAND_RANGE = new FloatRange(200, 200);
	
	private BenchPart myBench;
	private BenchSeat mySeat;
	/**
	 * A value of -1 means the timer is inactive, and doTick skips it.
	 */
	private float myTimeoutTimer = -1;
	private float myEnoughTimer = -1;
	private float myChangePostureTimer = -1;
	private boolean myExitPending = false;
	private float myExitStandTimer = -1;
	private Listener onStageModelChange = (event) -> {
		YoStageModelDelta a = (YoStageModelDelta)((DataEvent)event).data;
		if (a.all || a.weather) updateEnough();
	};
	
	public ManBenchScript(BenchPart b, BenchSeat seat) {
		super(seat.man);
		mySeat = seat;
		myBench = b;
	}

	@Override
	protected void doStart() {
		Man man = getMan();
		ManBody body = man.getManBody();
		body.selectArmature("SitFront");
		body.getCurrentArmature().getAnimation().gotoAndStop("" + RandomUtil.randomInt(0, body.sitFrontPostureCount));
		man.setWorldX(mySeat.getX());
		// The sitting height comes from projecting the bench's seat screen y at the bench's depth.
		man.setWorldY(man.getProjector().projectY(myBench.seatScreenY, myBench.z));
		man.setWorldZ(myBench.z);
		man.setDirection(4);

		myTimeoutTimer = RandomUtil.random(TIMEOUT_RANGE);
		myChangePostureTimer = RandomUtil.random(CHANGE_POSTURE_RANGE);
		myMan.getStageModel().onChange.add(onStageModelChange);
		updateEnough();
	}
	
	@Override
	protected void doFinish() {
		myMan.getStageModel().onChange.remove(onStageModelChange);
	}

	@Override
	protected void doTick(float dt) {
		if (myTimeoutTimer != -1) {
			myTimeoutTimer -= dt;
			if (myTimeoutTimer < 0) {
				myTimeoutTimer = -1;
				requestStandExit();
			}
		}

		if (myEnoughTimer != -1) {
			myEnoughTimer -= dt;
			if (myEnoughTimer < 0) {
				myEnoughTimer = -1;
				requestStandExit();
			}
		}
		
		if (myExitStandTimer != -1) {
			myExitStandTimer -= dt;
			if (myExitStandTimer < 0) {
				myExitStandTimer = -1;
				requestExit();
			}
		}

		if (myChangePostureTimer != -1) {
			myChangePostureTimer -= dt;
			if (myChangePostureTimer < 0) {
				myChangePostureTimer = RandomUtil.random(CHANGE_POSTURE_RANGE);
				changePosture();
			}
		}
		
		// Finishing waits until the man has street life, so the exit can stay pending for several
		// ticks.
		if (myExitPending) {
			if (myMan.getStreetLife() != null) {
				myExitPending = false;
				finish();
			}
		}
	}
	
	/**
	 * Posture changes stop so the man no longer switches sitting poses while standing. Each call
	 * restarts the standing delay.
	 */
	private void requestStandExit() {
		if (myChangePostureTimer != -1) {
			myChangePostureTimer = -1;
		}
		myMan.setWorldY(0);
		myMan.getManBody().selectArmature("Front");
		myExitStandTimer = RandomUtil.random(EXIT_STAND_RANGE);
	}
	
	private void requestExit() {
		myExitPending = true;
	}

	private void changePosture() {
		ManBody body = myMan.getManBody();
		body.getCurrentArmature().getAnimation().gotoAndStop("" + RandomUtil.randomInt(0, body.sitFrontPostureCount));
	}

	/**
	 * The countdown is armed only when conditions are bad and the timer is idle, and cleared when
	 * conditions are good. If the state already matches, nothing changes, so repeated bad events
	 * don't restart a running countdown. For example, bad conditions with the timer at -1 make
	 * enough false and the timer check true; they differ, so the timer is set to a value between
	 * 2000 and 10000.
	 */
	private void updateEnough() {
		boolean enough = myBench.isGoodCondition();
		if (enough != (myEnoughTimer == -1)) {
			if (enough) {
				myEnoughTimer = -1;
			} else {
				myEnoughTimer = RandomUtil.random(ENOUGH_RANGE);
			}
		}
	}
}
