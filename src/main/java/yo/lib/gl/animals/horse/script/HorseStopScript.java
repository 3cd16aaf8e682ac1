/*
 * Brings a walking horse to a standing pose by playing its stop clip while a 30 fps timer slides
 * it sideways, then marks it as standing. A horse whose firstLeg is already 0 counts as standing,
 * and the script ends at once.
 */
package yo.lib.gl.animals.horse.script;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.gl.display.TrackScript;
import rs.lib.script.Script;

import yo.lib.gl.animals.horse.Horse;

public class HorseStopScript extends HorseScript {
	private TrackScript myTrackScript;
	private RsTimer myTimer;
	private float myDx = 1;
	
	public HorseStopScript (Horse actor) {
		super(actor);
	}
	
	protected void doStart () {
		Horse horse = getHorse();
		if (horse.firstLeg == 0) {
			finish();
			return;
		}

		// distance covered while stopping, negative for direction 1
		float dx = 25;
		if (getHorse().getRole() == 1) dx = 10;
		if (getHorse().headDown) {
			if (getHorse().getRole() == 1) {
				dx = 8;
			} else {
				dx = 8;
			}
		}
		
		if (getHorse().getDirection() == 1) dx *= -1;
		
		myTrackScript = getHorse().createStopTrackScript();
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		
		float fps = 30;
		myTimer = new RsTimer(1000/(int)fps);
		// The distance is spread over timer ticks: 25 over a 33 ms delay gives about 0.76 per
		// tick, which is then divided by AppLog.logScale.
		myDx = dx/myTimer.getDelay()/AppLog.logScale;
		myTimer.getTickSignal().add(tick);
		validateTimer();
	}
	
	protected void doPlay (boolean isPlay) {
		if (myTrackScript != null) {
			myTrackScript.setPlay(isPlay);
			validateTimer();
		}
	}
	
	private void validateTimer () {
		myTimer.setRunning(myIsPlay);
	}

	protected void doFinish () {
		if (myTimer != null) {
			myTimer.stop();
			myTimer.getTickSignal().remove(tick);
			myTimer = null;
		}
		if (myTrackScript != null) {
			myTrackScript.cancel();
			myTrackScript = null;
		}
		// Only a normal end resets firstLeg to 0, the standing marker that HorseTurnScript and
		// HorseWalkScript test; a cancelled stop leaves it as it was.
		if (!isCancelled()) {
			getHorse().firstLeg = 0;
			getHorse().controlPoint();
		}
	}
	
	private Listener<Event> tick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			Horse horse = getHorse();
			horse.setWorldX(horse.getWorldX() + myDx);
		}
	};
	
	private Script.FinishListener onTrackScriptFinish = (s) -> {
		if (myIsRunning) finish();
	};
	
}
