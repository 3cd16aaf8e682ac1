/*
 * Plays short sound assets through an Android SoundPool, caching each loaded Sound by path and by
 * SoundPool sample id. play loads a path on first use, and loadListener finishes that load later,
 * playing the sound if a play was asked for meanwhile. The host's onChange events and setEnabled
 * both pause or resume all streams, based on enabled and the host volume. The SoundPool-touching
 * methods are synchronized on this instance, the same lock the load callback takes. After release
 * the pool and host are null, so it must be the last call.
 */
package rs.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.util.PathUtil;

public class DebugLabel {

	/**
	 * Goes up in each constructor call and down in release, so it counts instances that are not
	 * yet released.
	 */
	private static long instanceCount = 0L;

	private DebugFactory host;
	private SoundPool pool;
	private int streamType = AudioManager.STREAM_MUSIC;
	/**
	 * SoundPool reports each finished load here by sample id. Status 0 means success, and the
	 * status is kept in loadResult so play can skip failed sounds.
	 */
	private SoundPool.OnLoadCompleteListener loadListener = new SoundPool.OnLoadCompleteListener() {

		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			// Locks the same monitor as play and loadSound, so a load cannot finish while a sound
			// is half-registered in the two maps.
			synchronized (DebugLabel.this) {
				Sound sound = soundsById.get(sampleId);
				if (sound == null) {
					AppLog.logSevere("sound not found in map, skipped, myNative=" + pool);
				}
				else {
					if (status != 0) {
						AppLog.logSevere("sound load error, path=" + (sound != null ? sound.path : "?"));
					}
					sound.loadResult = status;
					sound.loading = false;
					// A play requested while loading runs only if the load succeeded, and the
					// pending flag is cleared either way.
					if (sound.playPending) {
						if (status == 0) sound.play();
						sound.playPending = false;
					}
				}
			}
		}
	};
	/**
	 * Keyed by the path after loadSound adds ".mp3", without the host's assets prefix.
	 */
	private Map<String, Sound> soundsByPath = new HashMap<String, DebugLabel.Sound>();

	/**
	 * Indexes the same Sound objects by SoundPool sample id, for the load callback.
	 */
	private SparseArray<Sound> soundsById = new SparseArray<Sound>();

	private boolean enabled = true;
	/**
	 * When the host changes (for example its volume), the pause/resume state is reapplied unless
	 * the pool is already released.
	 */
	private Listener resumeListener = new Listener() {

		@Override
		public void onEvent(Object e) {
			onResume((Event)e);
		}

		public void onResume(Event e) {
			if (pool != null) updateAutoPlay();
		}
	};

	public DebugLabel(DebugFactory host) {
		this(host, AudioManager.STREAM_MUSIC);
	}

	public DebugLabel(DebugFactory host, int streamType) {
		this.host = host;
		this.streamType = streamType;
		host.onChange.add(resumeListener);

		// API 21 and later build the pool with AudioAttributes carrying the legacy stream type;
		// older versions use the deprecated constructor. Both allow 8 simultaneous streams.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			SoundPool.Builder builder = new SoundPool.Builder();
			builder.setMaxStreams(8);
			AudioAttributes.Builder aaBuilder = new AudioAttributes.Builder();
			aaBuilder.setLegacyStreamType(streamType);
			builder.setAudioAttributes(aaBuilder.build());
			pool = builder.build();
		}
		else {
			pool = new SoundPool(8, streamType, 0);
		}

		pool.setOnLoadCompleteListener(loadListener);
		instanceCount++;
	}

	public synchronized void release() {
		instanceCount--;
		// Disabling first autoPauses every stream before the listener is detached and the pool
		// released.
		setEnabled(false);
		pool.setOnLoadCompleteListener(null);
		pool.release();
		pool = null;
		soundsById.clear();
		soundsByPath.clear();
		host.onChange.remove(resumeListener);
		host = null;
	}

	public synchronized void setEnabled(boolean value) {
		if (enabled != value) {
			enabled = value;
			updateAutoPlay();
		}
	}

	private void updateAutoPlay() {
		// Streams play only when enabled and the host volume is above zero; autoResume and
		// autoPause act on every stream of the pool.
		boolean canPlay = enabled && host.getVolume() > 0;
		if (canPlay) {
			pool.autoResume();
		}
		else {
			pool.autoPause();
		}
	}

	public synchronized void play(String path) {
		// While disabled, requests are dropped, not queued.
		if (!enabled) return;
		Sound sound = soundsByPath.get(path);
		if (sound == null) {
			sound = loadSound(path);
		}
		// The first play of a path starts the load and only marks it pending; the load callback
		// then plays it. A failed load (loadResult not 0) plays nothing.
		if (sound.loading) {
			sound.playPending = true;
		}
		else if (sound.loadResult == 0) {
			sound.play();
		}
	}

	public synchronized Sound loadSound(String path) {
		if (path == null) return null;
		// A path without extension gets ".mp3", so "click" is stored and opened as "click.mp3".
		if (PathUtil.getExtension(path) == null) path += ".mp3";

		// don't load if already loaded
		Sound sound = soundsByPath.get(path);
		if (sound == null) {
			AssetManager assets = Engine.getInstance().getAssets();
			AssetFileDescriptor descriptor = null;
			String assetPath = path;
			try {
				// With an assets path "sfx", "click.mp3" is opened as "sfx/click.mp3"; that full
				// path is kept in Sound.path.
				if (host.getAssetsPath() != null) assetPath = host.getAssetsPath() + '/' + path;
				descriptor = assets.openFd(assetPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			int id = pool.load(descriptor, 1);
			sound = new Sound(id);
			sound.path = assetPath;
			sound.loading = true;
			soundsByPath.put(path, sound);
			soundsById.put(id, sound);
		}
		return sound;
	}

	public class Sound {
		public String path;
		public float pan = 0.0f;
		public float volume = 1;
		public int priority = 0;
		public int loop = 0;
		public float rate = 1;

		public boolean loading = false;
		/**
		 * Stays -1 until the load callback stores SoundPool's status, where 0 means success.
		 */
		public int loadResult = -1;
		public boolean playPending = false;

		private int soundId = -1;

		public Sound(int soundId) {
			this.soundId = soundId;
		}

		public synchronized void play() {
			if (pool != null) {
				// Only STREAM_MUSIC sounds are scaled by the host volume; a volume of 0 skips the
				// play.
				float appVolume = (streamType == AudioManager.STREAM_MUSIC) ? host.getVolume() : 1;
				if (appVolume == 0) return;
				if (loading)
					playPending = true;
				else {
					// Pan -1..1 splits the volume: with pan 0, volume 1 and appVolume 0.5, left =
					// 0.5 * 2 * 0.5 = 0.5, the same as right. With pan 1, left = 0 and right = 1 *
					// 2 * 0.5 = 1. Math.max clamps a side to 0 when pan is outside the range.
					float left = Math.max(0.0f, (1.0f - pan) / 2 * volume) * 2 * appVolume;
					float right = Math.max(0.0f, (1.0f + pan) / 2 * volume) * 2 * appVolume;
					// In SoundPool, loop 0 plays once and rate 1 is normal speed.
					pool.play(soundId, left, right, priority, loop, rate);
				}
			}
		}
	}

}
