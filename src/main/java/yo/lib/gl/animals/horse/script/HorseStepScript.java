/*
 * Plays a horse's walk cycle one leg at a time, for a set number of legs or without end. doStart
 * picks the plain or head-down walk clip and sets its frame window for the current leg. Each time
 * the clip ends, handleClipEnd flips the horse's shared firstLeg between 1 and 2, moves the window
 * to the other leg, notifies onStep and replays the clip until the count runs out.
 */
package yo.lib.gl.animals.horse.script;

import rs.lib.AppLog;
import rs.lib.gl.display.MovieClipPlayer;
import rs.lib.gl.display.TrackStack;
import rs.lib.script.Script;

import yo.lib.gl.animals.horse.Horse;

public class HorseStepScript extends HorseScript {
	private MovieClipPlayer myTrack;
	/**
	 * -1 means walk without end. A positive count drops by one per finished leg and the script
	 * finishes at 0. A count of 0 at start is logged and finishes at once.
	 */
	private int myStepCount = -1;
	private int myFps = 30;
	public Script.FinishListener onStep;
	
	public HorseStepScript (Horse actor) {
		super(actor);
	}
	
	protected void doStart () {
		Horse horse = getHorse();
		if (horse.isDisposed()) {
			throw new RuntimeException("disposed, horse.script=" + horse.getScript());
		}
		TrackStack trackStack = horse.getTrackStack();
		if (myStepCount == 0) {
			AppLog.logSevere("HorseStepScript.doStart(), unexpected step count=" + myStepCount);
			finish();
			return;
		}
		MovieClipPlayer track;
		track = trackStack.selectTrackByName(horse.headDown ? "walk_head_down" : "walk");
		updateTrackForFirstLeg(track);
		track.setFps((int)(myFps/AppLog.logScale));
		track.listener = handleClipEnd;
		// The player's setRunning is called with the play flag as-is throughout this class; keep
		// the same sense when adding calls.
		track.setRunning(isPlay());
		
		myTrack = track;
	}
	
	private void updateTrackForFirstLeg (MovieClipPlayer track) {
		// update first and last frames
		Horse horse = getHorse();
		// For role 0 the clip is split in half: with 33 frames, floor(16.5) = 16, so leg 1 plays
		// frames 2..16 and leg 2 starts at 17. Role 1 uses fixed frame numbers instead.
		int totalFrames = horse.headDown ? 81 : 33;
		if (horse.firstLeg == 1) {
			if (horse.getRole() == 0) {
				track.setStartFrame(2);
				track.setEndFrame((int)Math.floor(totalFrames/2f));
			} else if (horse.getRole() == 1) {
				if (horse.headDown) {
					track.setStartFrame(1);
					track.setEndFrame(52);
				} else {
					track.setStartFrame(2);
					track.setEndFrame(23);
				}
			}
		} else {
			if (horse.getRole() == 0) {
				track.setStartFrame((int)(Math.floor(totalFrames/2f) + 1));
				track.setEndFrame(-1);
			} else if (horse.getRole() == 1) {
				if (horse.headDown) {
					track.setStartFrame(52);
					track.setEndFrame(-1);
				} else {
					track.setStartFrame(24);
					track.setEndFrame(-1);
				}
			} 
		}
	}
	
	protected void doPlay (boolean isPlay) {
		if (myIsRunning) myTrack.setRunning(isPlay);
	}
	
	protected void doCancel () {
		myTrack.setRunning(false);
	}
	
	private MovieClipPlayer.TickListener handleClipEnd = new MovieClipPlayer.TickListener() {
		@Override
		public void onEvent(MovieClipPlayer track) {
			Horse horse = getHorse();
			horse.firstLeg = horse.firstLeg == 1 ? 2 : 1;
			updateTrackForFirstLeg(track);
			horse.controlPoint();
			if (myIsRunning) {
				if (onStep != null) onStep.onFinish(HorseStepScript.this);
				// onStep may end this script, for instance when HorseWalkScript passes its target
				// and cancels it, so running is checked again before replaying.
				if (myIsRunning) {
					boolean infinite = myStepCount == -1;
					if (infinite) {
						track.setRunning(true);
					} else {
						// Example: a count of 2 becomes 1 after the first leg and the clip
						// replays; after the second leg it reaches 0 and the script finishes.
						myStepCount--;
						if (myStepCount != 0) track.setRunning(true); else finish();
					}
				}
			}
		}
	};
	
	public void setStepCount (int count) {
		myStepCount = count;
	}

	public MovieClipPlayer getTrack() {
		return myTrack;
	}
	
	public void setFps (int fps) {
		myFps = fps;
	}
	
	public int getFps () {
		return myFps;
	}
	

}
