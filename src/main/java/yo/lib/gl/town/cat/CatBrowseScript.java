/*
 * Drives a cat through a two-state loop. While walking, each tick moves it by its xSpeed and may
 * switch it to sitting; while sitting, a countdown runs until it walks again. The script finishes
 * once the cat crosses the bound ahead of it, so left and right must be set first, because NaN
 * bounds never compare true.
 */
package yo.lib.gl.town.cat;

import rs.lib.gl.actor.ActorScript;

/**
 * A cat walks between left and right: it strolls in its direction, now and then sits for a while,
 * and finishes when it walks past either bound.
 */
public class CatBrowseScript extends ActorScript {
	public float left = Float.NaN;
	public float right = Float.NaN;
	/**
	 * Chance per second of sitting down while walking.
	 */
	public float sitChance = 0.05f;
	private final Cat myCat;
	/**
	 * Remaining sit time in ms, kept at -1 while the cat walks.
	 */
	private float mySitRemainingMs = -1;

	public CatBrowseScript(Cat cat) {
		super(cat);
		myCat = cat;
	}

	@Override
	protected void doStart() {
		walk();
	}

	@Override
	protected void doFinish() {
		if (!myCat.isDisposed() && myCat.getBody() != null) myCat.getBody().stopAnimation();
	}

	@Override
	protected void doPlay(boolean value) {
		if (myCat.getBody() != null) myCat.getBody().setPlay(value);
	}

	private void walk() {
		mySitRemainingMs = -1;
		myCat.getBody().selectArmature("Profile");
		myCat.getBody().setAnimationName("walk");
		myCat.getBody().startAnimation();
		// Matches the script's own play state, so a paused script starts the walk paused.
		myCat.getBody().setPlay(myIsPlay);
		myCat.setSpeed(myCat.getPreferredSpeed());
	}

	private void sit() {
		// Sits for 3 to 15 seconds.
		mySitRemainingMs = 3000 + (float) Math.random() * 12000;
		myCat.xSpeed = 0;
		myCat.getBody().setAnimationName("sit");
		myCat.getBody().stopAnimation();
	}

	/**
	 * True once x is past the bound in the direction the cat walks.
	 */
	public static boolean isOut(float x, float left, float right, int direction) {
		return direction == 2 ? x > right : x < left;
	}

	@Override
	protected void doTick(float deltaMs) {
		if (mySitRemainingMs >= 0) {
			mySitRemainingMs -= deltaMs;
			if (mySitRemainingMs < 0) walk();
			return;
		}
		// xSpeed already carries the sign of the direction, so the same step serves both ways.
		myCat.setWorldX(myCat.getWorldX() + myCat.xSpeed * deltaMs);
		if (isOut(myCat.getWorldX(), left, right, myCat.getDirection())) {
			finish();
			return;
		}
		// The per-tick chance scales with frame time: at 0.05 per second and 20 ms ticks it is
		// 0.001 per tick.
		if (Math.random() < sitChance * deltaMs / 1000f) sit();
	}
}
