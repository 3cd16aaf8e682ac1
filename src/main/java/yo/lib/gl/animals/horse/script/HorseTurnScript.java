/*
 * Turns a horse around. A horse with its head down first lifts it, a walking horse first stops,
 * and only then does the turn clip play. When the clip ends, the direction flips between 1 and 2
 * and the head-down clip is reset to its start frame.
 */
package yo.lib.gl.animals.horse.script;

import rs.lib.gl.display.MovieClipPlayer;
import rs.lib.gl.display.TrackScript;
import rs.lib.script.Script;
import rs.lib.script.ScriptQueue;

import yo.lib.gl.animals.horse.Horse;

public class HorseTurnScript extends HorseScript {
	private TrackScript myTrackScript;
	
	public HorseTurnScript (Horse actor) {
		super(actor);
	}
	
	protected void doStart () {
		// stop or lift head before script
		ScriptQueue scriptQueue = new ScriptQueue();
		Horse horse = getHorse();
		if (horse.headDown) {
			HorseHeadScript headScript = new HorseHeadScript(getHorse());
			headScript.direction = 3; // up
			scriptQueue.add(headScript);
		} else if (horse.firstLeg != 0) {
			scriptQueue.add(new HorseStopScript(horse));
		}
		// An empty queue means the horse already stands with its head up, so the turn can start
		// right away.
		if (scriptQueue.size() != 0) {
			runSubScript(scriptQueue, onSubScriptFinish);
		} else {
			startTrack();
		}
		
	}

	protected void doFinish () {
		if (myTrackScript != null) {
			myTrackScript.cancel();
			myTrackScript = null;
		}
		// controlPoint runs on both a normal end and a cancel, unlike in HorseStopScript, and is
		// skipped only for a disposed horse.
		if (!getHorse().isDisposed()) getHorse().controlPoint();
	}
	
	private void startTrack () {
		Horse horse = getHorse();
		if (horse.isDisposed()) {
			throw new RuntimeException("disposed, horse.script=" + horse.getScript());
		}

		MovieClipPlayer track = horse.getTrackStack().getTrackByName("turn");
		horse.getTrackStack().selectTrack(track);
		myTrackScript = new TrackScript(track);
		myTrackScript.setPlay(isPlay());
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.start();
	}


	protected void doPlay (boolean isPlay) {
		if (myTrackScript != null) myTrackScript.setPlay(isPlay);
	}

	private Script.FinishListener onSubScriptFinish = (s) -> {
		startTrack();
	};

	private Script.FinishListener onTrackScriptFinish = (s) -> {
		if (myIsRunning) {
			Horse horse = getHorse();
			horse.getTrackStack().selectTrackByName("head_down").gotoStartFrame();
			horse.setDirection(horse.getDirection() == 1 ? 2 : 1);
			finish();
		}
	};
	
}
