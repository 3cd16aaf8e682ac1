/*
 * Decides in update whether the sound should be heard, from play, active, the manager volume and
 * the loop count, then starts or pauses one MediaPlayer opened on first use. Volume and pan become
 * left and right gains scaled by the manager volume. Any player error is logged, releases the
 * player and marks the loop broken, after which it never opens again. The manager's change signal
 * runs update again until dispose.
 */
package rs.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;

/**
 * A sound played in a loop (or loopCount times) from the assets, with volume and pan (-1 left to
 * 1 right). It sounds while it is active and playing (the scene is not paused) and the app's
 * volume is above 0. A sound that can't be opened stays silent.
 */
public class SoundLoop {
	/** Times to play, -1 for ever. */
	public int loopCount = -1;
	public int priority = 0;

	private final DebugFactory myManager;
	private final String myPath;
	private MediaPlayer myPlayer;
	private boolean myIsPlay = false;
	private boolean myIsActive = true;
	private boolean myIsSounding = false;
	private boolean myIsDisposed = false;
	private boolean myIsBroken = false;
	private float myVolume = 1;
	private float myPan = 0;
	private int myPlayedCount;

	private final Listener<Event> onManagerChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			update();
		}
	};

	public SoundLoop(DebugFactory manager, String path) {
		myManager = manager;
		myPath = path;
		manager.onChange.add(onManagerChange);
	}

	public String getPath() {
		return myPath;
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		update();
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public void setActive(boolean value) {
		if (myIsActive == value) return;
		myIsActive = value;
		// Reactivating resets the loop count, so a finite loop plays again from the start.
		if (value) myPlayedCount = 0;
		update();
	}

	public boolean isActive() {
		return myIsActive;
	}

	public void setVolume(float value) {
		myVolume = value;
		updateVolume();
	}

	public float getVolume() {
		return myVolume;
	}

	public void setPan(float value) {
		myPan = Math.max(-1, Math.min(1, value));
		updateVolume();
	}

	public boolean isSounding() {
		return myIsSounding;
	}

	private void update() {
		if (myIsDisposed) return;
		boolean want = myIsPlay && myIsActive && myManager.getVolume() > 0
			&& (loopCount < 0 || myPlayedCount < loopCount);
		if (want == myIsSounding) return;
		myIsSounding = want;
		if (want) {
			MediaPlayer p = requestPlayer();
			if (p == null) return;
			updateVolume();
			try {
				p.start();
			} catch (RuntimeException e) {
				fail(e);
			}
		} else if (myPlayer != null) {
			try {
				// Pausing keeps the playback position, so resuming carries on from there.
				myPlayer.pause();
			} catch (RuntimeException e) {
				fail(e);
			}
		}
	}

	private void updateVolume() {
		if (myPlayer == null) return;
		float v = myVolume * myManager.getVolume();
		// Pan -1 gives left 1 and right 0; pan 0.5 gives left 0.5 and right 1, each multiplied by
		// this loop's volume and the manager volume.
		float left = Math.min(1, (1 - myPan)) * v;
		float right = Math.min(1, (1 + myPan)) * v;
		try {
			myPlayer.setVolume(left, right);
		} catch (RuntimeException e) {
			fail(e);
		}
	}

	private MediaPlayer requestPlayer() {
		// A broken loop returns null without trying to open the sound again.
		if (myPlayer != null || myIsBroken) return myPlayer;
		String path = myPath;
		// The manager's folder is put in front of the path, as "sound/" + path.
		if (myManager.getAssetsPath() != null) path = myManager.getAssetsPath() + "/" + path;
		try {
			AssetFileDescriptor fd = myManager.getContext().getAssets().openFd(path);
			MediaPlayer p = new MediaPlayer();
			p.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			// Endless loops use the player's own looping; finite ones are restarted from the
			// completion listener.
			p.setLooping(loopCount < 0);
			p.setOnCompletionListener(mp -> {
				myPlayedCount++;
				// Each completion counts one play; the last one marks the loop silent without
				// pausing the player.
				if (loopCount > 0 && myPlayedCount < loopCount) mp.start();
				else myIsSounding = false;
			});
			p.prepare();
			myPlayer = p;
		} catch (Exception e) {
			// Marked broken so that later updates do not try to open the sound again and log
			// again.
			myIsBroken = true;
			AppLog.logSevere("SoundLoop, can't open sound, path=" + path + ", " + e);
		}
		return myPlayer;
	}

	private void fail(RuntimeException e) {
		AppLog.logSevere("SoundLoop, player failed, path=" + myPath + ", " + e);
		releasePlayer();
		myIsBroken = true;
	}

	private void releasePlayer() {
		if (myPlayer == null) return;
		try {
			myPlayer.release();
		} catch (RuntimeException e) {
			// released anyway
		}
		myPlayer = null;
	}

	public void dispose() {
		if (myIsDisposed) return;
		myIsDisposed = true;
		myIsSounding = false;
		// Unsubscribing stops manager changes from reaching update, which also returns at once
		// after disposal.
		myManager.onChange.remove(onManagerChange);
		releasePlayer();
	}
}
