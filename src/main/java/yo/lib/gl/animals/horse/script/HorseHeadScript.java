/*
 * Raises or lowers the head with the HEAD_DOWN track, after stopping any stride in progress, and
 * finishes at once if the head is already in the requested pose. Only a finish that is not a
 * cancellation writes the new pose into horse.headDown and raises the horse's controlPoint.
 */
package yo.lib.gl.animals.horse.script;

import rs.lib.gl.display.MovieClipPlayer;
import rs.lib.gl.display.TrackScript;
import rs.lib.script.Script;
import rs.lib.script.ScriptGroup;

import yo.lib.gl.animals.horse.Horse;

public class HorseHeadScript extends HorseScript {
	private TrackScript myTrackScript;
	private Script.FinishListener onSubScriptFinish = new Script.FinishListener() {
		
		@Override
		public void onFinish(Script script) {
			startTrack();
		}
	};
	// 4 lowers the head, 3 raises it
	public int direction = 3;
	public HorseHeadScript(Horse horse) {
		super(horse);
	}
	
	@Override
	protected void doStart() {
		Horse horse = getHorse();
		// For example, headDown true with direction 4 has nothing to do, so the script finishes at
		// once.
		if (horse.headDown == (direction == 4)) {
			finish();
		}
		else {
			ScriptGroup script = new ScriptGroup();
			if (horse.firstLeg != 0) {
				script.add(new HorseStopScript(horse));
			}
			if (script.size() != 0) {
				runSubScript(script, onSubScriptFinish);
			}
			else {
				startTrack();
			}
		}
	}
	
	private Script.FinishListener onTrackScriptFinish = new Script.FinishListener() {
		@Override
		public void onFinish(Script script) {
			// Track completions that arrive after this script has stopped running are ignored.
			if (myIsRunning) {
				finish();
			}
		}
	};
	
	private void startTrack() {
		
		Horse horse = getHorse();
		if (horse.isDisposed()) {
			throw new RuntimeException("disposed, horse.script=" + horse.getScript());
		}
		
		MovieClipPlayer mc = getHorse().getTrackStack().selectTrackByName(Horse.HEAD_DOWN);
		// The player is set playing for lowering and not playing for raising before the
		// TrackScript wraps it.
		if (direction == 4) {
			mc.setPlaying(true);
		}
		else {
			mc.setPlaying(false);
		}
		myTrackScript = new TrackScript(mc);
		myTrackScript.setPlay(isPlay());
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.start();
	}
	
	@Override
	protected void doPlay(boolean isPlay) {
		if (myTrackScript != null) {
			myTrackScript.setPlay(isPlay);
		}
	}
	
	@Override
	protected void doFinish() {
		if (myTrackScript != null) {
			myTrackScript.cancel();
		}
		// A cancelled head move leaves headDown unchanged.
		if (!isCancelled()) {
			Horse horse = getHorse();
			horse.headDown = direction == 4; 
			horse.controlPoint();
		}
	}
}
