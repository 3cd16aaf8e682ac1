/*
 * Plays the start-walk track while a 33 ms timer slides the horse sideways, and finishes when the
 * track completes. It does nothing if a stride is already under way (firstLeg not 0). A finish
 * that is not a cancellation records firstLeg and raises controlPoint, and the graze, stop and
 * stand scripts then read that value.
 */
package yo.lib.gl.animals.horse.script;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.gl.display.MovieClipPlayer;
import rs.lib.gl.display.TrackScript;
import rs.lib.script.Script;

import yo.lib.gl.animals.horse.Horse;

public class HorseStartScript extends HorseScript {
	private float myDx = 1;
	private Listener<Event> tick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			Horse horse = getHorse();
			horse.setWorldX(horse.getWorldX() + myDx);
		}
	};
	private RsTimer myTimer;
	/**
	 * Always 1, so the LEFT start tracks are chosen and firstLeg becomes 1 afterwards.
	 */
	private int myFirstLeg = 1;
	private TrackScript myTrackScript;
	public HorseStartScript(Horse horse) {
		super(horse);
	}
	
	@Override
	protected void doStart() {
		
		if (getHorse().firstLeg != 0) {
			finish();
			return;
		}
	
		// Direction 1 moves 10 units toward lower x and any other direction moves toward higher x,
		// scaled by vectorScale.
		float dx = getHorse().getDirection() == 1 ? -10 : 10;
		dx *= getHorse().vectorScale;
		String trackName = getHorse().headDown ? (myFirstLeg == 1 ? Horse.START_WALK_HEAD_DOWN_LEFT : Horse.START_WALK_HEAD_DOWN_RIGHT) : (myFirstLeg == 1 ? Horse.START_WALK_LEFT : Horse.START_WALK_RIGHT);
		MovieClipPlayer movieClipPlayer = getHorse().getTrackStack().selectTrackByName(trackName);
		myTrackScript = new TrackScript(movieClipPlayer);
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		
		myTimer = new RsTimer(33); //30fps
		// The shift is spread over the ticks: with dx 10, a 33 ms delay and a logScale of 1, each
		// tick moves about 0.30.
		myDx = dx / myTimer.getDelay() / AppLog.logScale;
		myTimer.getTickSignal().add(tick);
		validateTimer();
	}
	
	@Override
	protected void doPlay(boolean isPlay) {
		if (myTrackScript != null) {
			myTrackScript.setPlay(isPlay);
			validateTimer();
		}
	}
	
	private void validateTimer() {
		// myTimer exists only once doStart has passed its early return; doPlay reaches this call
		// only after the track script was created.
		myTimer.setRunning(myIsPlay);
	}
	
	private Script.FinishListener onTrackScriptFinish = new Script.FinishListener() {
		@Override
		public void onFinish(Script script) {
			if (myIsRunning) {
				finish();
			}
		}
	};

	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.stop();
			myTimer.getTickSignal().remove(tick);
			myTimer = null;
		}
		if (myTrackScript != null) {
			myTrackScript.cancel();
		}
		// Only a normal finish commits the new firstLeg and signals the control point.
		if (!isCancelled()) {
			getHorse().firstLeg = myFirstLeg;
			getHorse().controlPoint();
		}
	}
}
