/*
 * Runs one lightning strike as a timer-driven sequence: a start delay, a flash, an optional sound
 * delay, then the sound. start() subscribes to a single RsTimer, and each tick advances the state,
 * fires the matching callback and rearms the same timer with the next delay. finish() ends the
 * sequence on the no-sound path, after the sound and in dispose(), unsubscribing and reporting
 * onFinish.
 */
package yo.lib.gl.stage.model.thunder;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.sound.DebugLabel;

public class Thunderbolt {
	
	private final static int STATE_START = 0;
	private final static int STATE_FLASH = 2;
	private final static int STATE_SOUND_DELAY = 3;
	private final static int STATE_SOUND = 4;
	
	private static long ourUinCounter = 1;
	
	private float myPower;
	private long myStartDelay;
	private long myFlashDelay;
	private long mySoundDelay;
	
	public abstract static class Callback {
		public abstract void run(Thunderbolt bolt);
	}
	
	private RsTimer myTimer;
	private String myUin;
	public float pan = 0;
	public Callback onFlashStart;
	public Callback onFlashEnd;
	public Callback onFinish;
	public DebugLabel.Sound sound;
	private int myState = STATE_START;
	
	/**
	 * Each tick moves exactly one step; a bolt with no sound finishes as soon as the flash ends
	 * and skips the sound delay.
	 */
	private Listener onTick = new Listener<Event>() {
		@Override
		public void onEvent (Event e) {
			if (myState == STATE_START) {
				myState = STATE_FLASH;
				if (onFlashStart != null) onFlashStart.run(Thunderbolt.this);
				myTimer.setDelay(myFlashDelay);
				myTimer.stop();
				myTimer.start();
			} else if (myState == STATE_FLASH) {
				myState = STATE_SOUND_DELAY;
				if (onFlashEnd != null) onFlashEnd.run(Thunderbolt.this);
				if (sound == null) {
					finish();
				}
				else {
					myTimer.setDelay(mySoundDelay);
					myTimer.stop();
					myTimer.start();
				}
			} else if (myState == STATE_SOUND_DELAY) {
				myState = STATE_SOUND;
				if (sound != null) sound.play();
				finish();
			}
		}
	};
	
	public Thunderbolt(float power, long startDelay, long flashDelay, long soundDelay) {
		myPower = power;
		myStartDelay = startDelay;
		myFlashDelay = flashDelay;
		mySoundDelay = soundDelay;
		// Ids are sequential strings across all instances, e.g. the first bolt gets "1" and the
		// second "2".
		myUin = "" + ourUinCounter++;
		myTimer = new RsTimer(startDelay, 1);
	}
	
	public void dispose() {
		finish();
	}
	
	/**
	 * Must be called for any tick to arrive; the listener is added here and removed only in
	 * finish().
	 */
	public void start () {
		myState = STATE_START;
		myTimer.getTickSignal().add(onTick);
		myTimer.start();
	}
	
	private void finish() {
		myTimer.stop();
		myTimer.getTickSignal().remove(onTick);
		// When finishing during the flash, as dispose() can, onFlashEnd still fires, so a flash
		// that was reported as started is also reported as ended.
		if (myState == STATE_FLASH && onFlashEnd != null) onFlashEnd.run(this);
		if (onFinish != null) onFinish.run(this);
	}
	
	public float getPower () {
		return myPower;
	}
	
	public String getUin() {
		return myUin;
	}
	
	public boolean isFlash() {
		return myState == STATE_FLASH;
	}
}
