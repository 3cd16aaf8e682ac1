/*
 * Simulates a smoke column as a list of puff sprites with a matching list of {age, x, y} states,
 * advanced every TICK_MS by an RsTimer. The timer runs while emitting or while any puff is alive,
 * and step stops it once both are over. Each step ages and moves every puff, drops those past
 * PUFF_LIFE_MS and, while emitting, adds a new puff every PUFF_INTERVAL_MS.
 */
package yo.lib.gl.effects.smoke;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TextureSprite2;
import rs.lib.timer.RsTimer;

/**
 * Chimney smoke: puffs rise from the origin, grow, drift with the wind and fade out. Warmer smoke
 * (temperature, 0..1) rises faster. smoothStop lets the puffs in the air finish; clearPuffs drops
 * them at once; saturate fills the column as if it had been smoking for a while.
 */
public class Smoke extends DisplayObjectContainer {
	public static final long TICK_MS = 33;
	public static final float PUFF_LIFE_MS = 6000;
	public static final float PUFF_INTERVAL_MS = 400;

	private TextureRegion[] myPuffTextures;
	private final ArrayList<TextureSprite2> myPuffs = new ArrayList<TextureSprite2>();
	/**
	 * Kept index-aligned with myPuffs: every add and remove touches both lists together.
	 */
	private final ArrayList<float[]> myPuffStates = new ArrayList<float[]>();
	private float myTemperature = 0.5f;
	private float myWindSpeed = 0;
	private boolean myIsPlay = false;
	private boolean myIsEmitting = false;
	private float mySinceLastPuffMs = 0;
	private RsTimer myTimer = new RsTimer(TICK_MS);

	private Listener<Event> onTick = e -> step(TICK_MS);

	public Smoke() {
		name = "smoke";
	}

	public void setPuffTextures(TextureRegion[] textures) {
		myPuffTextures = textures;
	}

	public void setTemperature(float value) {
		myTemperature = value;
	}

	public float getTemperature() {
		return myTemperature;
	}

	public void setWindSpeed(float value) {
		myWindSpeed = value;
	}

	public float getWindSpeed() {
		return myWindSpeed;
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		// Playing and emitting switch together here. Turning play off still lets the live puffs
		// finish, because updateTimer keeps running while any puff remains.
		myIsEmitting = value;
		updateTimer();
	}

	/**
	 * Starts emitting; the column builds up from nothing.
	 */
	public void smoothPlay() {
		// Unlike setPlay, there is no early return, so calling it again only restarts the timer.
		myIsPlay = true;
		myIsEmitting = true;
		updateTimer();
	}

	/**
	 * Stops emitting; the puffs in the air rise on and fade.
	 */
	public void smoothStop() {
		myIsEmitting = false;
		updateTimer();
	}

	public void clearPuffs() {
		// a puff disposed with this column has already left it
		for (TextureSprite2 puff : myPuffs) {
			if (puff.parent == this) removeChild(puff);
		}
		myPuffs.clear();
		myPuffStates.clear();
	}

	/**
	 * Fills the column with puffs of all ages.
	 */
	public void saturate() {
		clearPuffs();
		// 6000 / 400 gives 15 puffs, aged 0, 400, ... 5600 ms, as if emission had been running for
		// a whole puff life.
		int n = (int) (PUFF_LIFE_MS / PUFF_INTERVAL_MS);
		for (int i = 0; i < n; i++) {
			// With no textures it stops at once and leaves the column empty.
			if (!addPuff()) return;
			// Movement is linear in time, so one jump of i * 400 ms lands a puff where steady 33
			// ms ticks would have.
			advancePuff(myPuffs.size() - 1, i * PUFF_INTERVAL_MS);
		}
	}

	public int getPuffCount() {
		return myPuffs.size();
	}

	@Override
	public void doDispose() {
		// Stops the timer and detaches the tick listener before dropping the puffs, so no step
		// runs on a cleared column.
		myTimer.stop();
		myTimer.getTickSignal().remove(onTick);
		clearPuffs();
		super.doDispose();
	}

	private void updateTimer() {
		boolean run = myIsEmitting || !myPuffs.isEmpty();
		if (run) {
			// The contains check keeps repeated play or stop calls from registering onTick more
			// than once.
			if (!myTimer.getTickSignal().contains(onTick)) myTimer.getTickSignal().add(onTick);
			myTimer.start();
		} else {
			myTimer.stop();
			myTimer.getTickSignal().remove(onTick);
		}
	}

	void step(float ms) {
		// Runs backwards because advancePuff may remove puff i, and a forward loop would then skip
		// the next puff.
		for (int i = myPuffs.size() - 1; i >= 0; i--) advancePuff(i, ms);
		if (myIsEmitting) {
			mySinceLastPuffMs += ms;
			if (mySinceLastPuffMs >= PUFF_INTERVAL_MS) {
				// The counter is reset rather than reduced, so the ms beyond the interval are
				// dropped and puffs come about every 400 to 433 ms.
				mySinceLastPuffMs = 0;
				addPuff();
			}
		}
		// The last puff has faded and nothing more is coming, so the timer is stopped here.
		if (!myIsEmitting && myPuffs.isEmpty()) updateTimer();
	}

	private boolean addPuff() {
		if (myPuffTextures == null || myPuffTextures.length == 0) return false;
		// Math.random() is below 1, so the index always lies in 0..length-1.
		TextureRegion region = myPuffTextures[(int) (Math.random() * myPuffTextures.length)];
		TextureSprite2 puff = new TextureSprite2(region);
		// Centring the pivot makes the puff grow and fade around its own middle.
		puff.setPivotX(puff.getWidth() / 2);
		puff.setPivotY(puff.getHeight() / 2);
		addChild(puff);
		myPuffs.add(puff);
		// age ms, x, y
		myPuffStates.add(new float[] {0, 0, 0});
		// A zero step only applies the starting look: scale 0.5, alpha 1, at the origin.
		advancePuff(myPuffs.size() - 1, 0);
		return true;
	}

	private void advancePuff(int i, float ms) {
		float[] s = myPuffStates.get(i);
		TextureSprite2 puff = myPuffs.get(i);
		s[0] += ms;
		if (s[0] >= PUFF_LIFE_MS) {
			removeChild(puff);
			myPuffs.remove(i);
			myPuffStates.remove(i);
			return;
		}
		float sec = ms / 1000f;
		// Drift is 4 units per second per unit of wind speed. Negative wind moves the puff left.
		s[1] += myWindSpeed * 4 * sec;
		// y decreases, so the puff rises. Example: temperature 0.5 gives 8 + 6 = 14 units per
		// second.
		s[2] -= (8 + 12 * myTemperature) * sec;
		// Example: age 3000 gives k 0.5, so the puff is drawn at scale 1 and alpha 0.5.
		float k = s[0] / PUFF_LIFE_MS;
		puff.setX(s[1]);
		puff.setY(s[2]);
		puff.setScaleX(0.5f + k);
		puff.setScaleY(0.5f + k);
		puff.setAlpha(1 - k);
	}
}
