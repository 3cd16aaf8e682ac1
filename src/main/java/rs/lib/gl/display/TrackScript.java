package rs.lib.gl.display;

import rs.lib.AppLog;
import rs.lib.script.Script;

/**
 * Movie clip track controlling script. 
 * Starts track playback and repeats it repeatCount times, then finishes.
 * For looped track, repeatCount must be -1 
 */
public class TrackScript extends Script {

	private MovieClipPlayer track;
	public MovieClipPlayer.TickListener listener;
	private int repeatCount = 1;
	
	public TrackScript(MovieClipPlayer track) {
		this.track = track;
	}

	@Override
	protected void doStart() {
		if (track == null) {
			AppLog.logSevere("TrackScript.doStart(), myTrack missing");
			return;
		}
		// A playing track is rewound to its start frame, otherwise it jumps to its end frame. The
		// script then takes over the track's listener.
		if (track.isPlaying()) {
			track.gotoStartFrame();
		}
		else {
			track.gotoEndFrame();
		}
		track.listener = internalListener;
		if (repeatCount == -1) {
			track.setLoop(true);
		}
		// The play flag is passed to setRunning as is, and this script uses the same meaning in
		// doPlay.
		track.setRunning(isPlay());
	}

	@Override
	protected void doCancel() {
		track.setRunning(false);
		track.listener = null;
	}
	
	@Override
	protected void doFinish() {
		track.setRunning(false);
		track.listener = null;
	}
	
	@Override
	protected void doPlay(boolean value) {
		if(myIsRunning) {
			track.setRunning(value);
		}
	}
	
	/**
	 * How many times the track is played before the script finishes. 0 is not allowed.
	 * If -1, the track is played in infinite loop
	 */
	public void setRepeatCount(int n) {
		if (n == 0) {
			AppLog.logSevere("TrackScript.repeatCount(), unexpected repeatCount, n=" + n);
			return;
		}
		repeatCount = n;
	}
	
	/**
	 * The external listener is called on every tick, before the running check. Each tick counts
	 * down one repeat, and reaching 0 finishes the script.
	 */
	private MovieClipPlayer.TickListener internalListener = new MovieClipPlayer.TickListener() {
		@Override
		public void onEvent(MovieClipPlayer player) {
			if (listener != null) {
				listener.onEvent(player);
			}
			if (!myIsRunning) {
				return;
			}
			if (repeatCount ==  -1) {
				track.setRunning(isPlay());
			}
			else {
				repeatCount--;
				if (repeatCount == 0) {
					finish();
				}
			}
		}
	};
}
