/*
 * Plays a looping graze track. It first lowers the head and starts a stride if needed, because the
 * LEFT or RIGHT graze variant is chosen by firstLeg. With a life delay set, a one-shot timer only
 * marks the life as over, and the script finishes at the next clip end, so grazing always stops on
 * a loop boundary. Every other clip end raises the horse's controlPoint, which lets parent scripts
 * such as HorseBrowseScriptAlpha react between loops.
 */
package yo.lib.gl.animals.horse.script;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.gl.display.MovieClipPlayer;
import rs.lib.gl.display.TrackScript;
import rs.lib.gl.display.TrackStack;
import rs.lib.script.Script;
import rs.lib.script.ScriptGroup;

import yo.lib.gl.animals.horse.Horse;

public class HorseGrazeScript extends HorseScript {
	private Script.FinishListener onSubScriptFinish = new Script.FinishListener() {
		@Override
		public void onFinish(Script script) {
			startTrack();
		}
	};
	private RsTimer myTimer;
	private long myLifeDelaySec = -1;
	private boolean myIsLifeOver = false;
	
	public HorseGrazeScript(Horse horse) {
		super(horse);
	}
	
	@Override
	protected void doStart() {
		ScriptGroup group = new ScriptGroup();
		
		// Head up means lower the head and then start a stride; head down but standing needs only
		// the stride.
		if (!getHorse().headDown) {
			HorseHeadScript headScript = new HorseHeadScript(getHorse());
			headScript.direction = 4;
			group.add(headScript);
			group.add(new HorseStartScript(getHorse()));
		}
		else if (getHorse().firstLeg == 0) {
			group.add(new HorseStartScript(getHorse()));
		}
		if (group.size() != 0) {
			runSubScript(group, onSubScriptFinish);
		}
		else {
			startTrack();
		}
	}

	private TrackScript myTrackScript;
	
	private void startTrack() {
		// firstLeg 1 grazes left, and any other value grazes right.
		String trackName = getHorse().firstLeg == 1 ? Horse.GRAZE_LEFT : Horse.GRAZE_RIGHT;
		TrackStack trackStack = getHorse().getTrackStack();
		if (trackStack.isDisposed()) throw new IllegalStateException("trackStack is already disposed");
		MovieClipPlayer movieClip = trackStack.selectTrackByName(trackName);
		myTrackScript = new TrackScript(movieClip);
		// A repeat count of -1 is passed here; the script's own end comes from handleClipEnd after
		// the life timer fires.
		myTrackScript.setRepeatCount(-1);
		myTrackScript.listener = handleClipEnd;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		if (myLifeDelaySec != -1) {
			// For example, a life of 3 s becomes a single tick after 3000 ms.
			myTimer = new RsTimer(myLifeDelaySec * 1000, 1);
			myTimer.getTickSignal().add(tick);
			validateTimer();
		}

	}
	
	private MovieClipPlayer.TickListener handleClipEnd =  new MovieClipPlayer.TickListener() {
		
		@Override
		public void onEvent(MovieClipPlayer mc) {
			// The life flag is checked only here, at a clip end, so the finish waits for the
			// current loop to complete.
			if (myIsLifeOver) {
				finish();
			}
			else {
				getHorse().controlPoint();
			}
		}
	};
	
	private Listener<Event> tick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			myIsLifeOver = true;
		}
	};

	@Override
	protected void doPlay(boolean isPlay) {
		
		// Before startTrack runs there is neither a track nor a timer, so pausing has nothing to
		// act on.
		if (myTrackScript != null) {
			myTrackScript.setPlay(isPlay);
			validateTimer();
		}
	}

	private void validateTimer() {
		// The timer only exists when a life delay was set
		if (myTimer != null) {
			myTimer.setRunning(myIsPlay);
		}
	}

	public void setLifeDelaySec(long lifeDelaySec) {
		myLifeDelaySec = lifeDelaySec;
	}

	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.stop();
			myTimer.getTickSignal().remove(tick);
			myTimer = null;
		}
		if (myTrackScript != null) {
			// Detaching the listener first means a later clip end cannot call finish or
			// controlPoint from this finished script.
			myTrackScript.listener = null;
			myTrackScript.cancel();
			myTrackScript = null;
		}
	}
	
}
