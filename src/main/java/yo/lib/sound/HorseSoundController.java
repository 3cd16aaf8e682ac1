/*
 * Plays one-shot animal sounds on demand through a DebugLabel created on the first sound. A sound
 * plays only after start() and while setPlay(true) is in effect. dispose releases that DebugLabel
 * and blocks further sounds until start() runs again.
 */
package yo.lib.sound;

import rs.lib.sound.DebugFactory;
import rs.lib.sound.DebugLabel;

/**
 * Sounds of a horse (role 0) or a cow (role 1) when tapped, panned to where the animal stands.
 */
public class HorseSoundController {
	public static final String[] NEIGH = {"yolib/horse_neigh_1.ogg", "yolib/horse_neigh_2.ogg"};
	public static final String[] SNORT = {"yolib/horse_snort_1.ogg", "yolib/horse_snort_2.ogg"};
	public static final String[] MOO = {"yolib/cow_moo_1.ogg", "yolib/cow_moo_2.ogg"};

	public interface PanProvider {
		/** -1 (left) .. 1 (right). */
		float getPan();
	}

	private final DebugFactory mySoundManager;
	private final int myRole;
	private DebugLabel myPool;
	private boolean myIsPlay = false;
	private boolean myIsStarted = false;
	public PanProvider providePan;

	public HorseSoundController(DebugFactory soundManager, int role) {
		mySoundManager = soundManager;
		myRole = role;
	}

	public int getRole() {
		return myRole;
	}

	public void start() {
		myIsStarted = true;
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
		// A DebugLabel created later takes the current flag inside startSound.
		if (myPool != null) myPool.setEnabled(value);
	}

	public void startSound(String path) {
		if (path == null || !myIsStarted || !myIsPlay) return;
		if (myPool == null) {
			myPool = new DebugLabel(mySoundManager);
			myPool.setEnabled(myIsPlay);
		}
		DebugLabel.Sound sound = myPool.loadSound(path);
		if (sound == null) return;
		// The provider's value is clamped, so 1.7 becomes 1 and -3 becomes -1; without a provider
		// the sound is centred.
		sound.pan = providePan == null ? 0 : Math.max(-1, Math.min(1, providePan.getPan()));
		myPool.play(sound.path);
	}

	public void dispose() {
		myIsStarted = false;
		if (myPool != null) {
			myPool.release();
			myPool = null;
		}
	}
}
