/*
 * Loads a volume from shared preferences when it is built, writes it back on each change and
 * signals listeners. It also creates one DebugLabel from this factory on first use and releases it
 * on dispose.
 */
package rs.lib.sound;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * The app's sound settings and its shared sound pool: the volume (0..1, kept in shared
 * preferences under the given name) and the assets folder that sound paths are relative to.
 * onChange is dispatched when the volume changes, so players pause at 0 and resume above it.
 */
public class DebugFactory {
	public final Signal<Event> onChange = new Signal<>();

	private final Context myContext;
	private final String myName;
	private float myVolume;
	private DebugLabel mySoundPool;
	private boolean myIsDisposed;

	public DebugFactory(Context context, String name) {
		myContext = context;
		myName = name;
		// Uses 1 when no volume has been stored yet.
		myVolume = getPreferences().getFloat("volume", 1f);
	}

	private SharedPreferences getPreferences() {
		// The same name always opens the same preferences file, so two instances with one name
		// share a volume.
		return myContext.getSharedPreferences(myName, Context.MODE_PRIVATE);
	}

	public Context getContext() {
		return myContext;
	}

	/**
	 * The assets folder of the sounds, the same for every manager (the name keeps only the volume
	 * apart, e.g. "wallpaper sound"); paths given to players are relative to it.
	 */
	public String getAssetsPath() {
		return "sound";
	}

	public float getVolume() {
		return myVolume;
	}

	public void setVolume(float value) {
		// The value is clamped to 0..1 first, e.g. 1.4 is stored as 1; an unchanged value neither
		// writes nor signals.
		value = Math.max(0, Math.min(1, value));
		if (myVolume == value) return;
		myVolume = value;
		// apply() writes in the background; the new value is already in memory before that.
		getPreferences().edit().putFloat("volume", value).apply();
		onChange.dispatch(null);
	}

	/**
	 * The pool for short sounds, made on first use.
	 */
	public synchronized DebugLabel getSoundPool() {
		// Synchronized with dispose, so no pool can be created after the release; after dispose
		// this throws instead.
		if (myIsDisposed) throw new IllegalStateException("DebugFactory is disposed");
		if (mySoundPool == null) mySoundPool = new DebugLabel(this);
		return mySoundPool;
	}

	public synchronized void dispose() {
		if (myIsDisposed) return;
		myIsDisposed = true;
		if (mySoundPool != null) {
			mySoundPool.release();
			mySoundPool = null;
		}
	}
}
