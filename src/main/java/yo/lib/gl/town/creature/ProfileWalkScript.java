/*
 * Moves a creature along x at its own xSpeed on each tick until it reaches a target x, then snaps
 * it there and finishes. setTargetX must be called before the script starts. doStart faces the
 * creature, selects the "Profile" armature and starts the walk animation. doTick advances the
 * creature and checks the target. doFinish stops the animation and sets xSpeed to zero.
 */
package yo.lib.gl.town.creature;

import rs.lib.gl.actor.ActorScript;

/**
 * Walks a creature sideways (seen in profile) to a target x at its own speed, then finishes; the
 * target is checked on every tick (checkTargetOnTick is kept for the callers that set it).
 */
public class ProfileWalkScript extends ActorScript {
	public boolean checkTargetOnTick = false;
	protected Creature myCreature;
	/**
	 * NaN means no target, and doStart then finishes at once.
	 */
	private float myTargetX = Float.NaN;

	public ProfileWalkScript(Creature creature) {
		super(creature);
		myCreature = creature;
	}

	public void setTargetX(float x) {
		myTargetX = x;
	}

	public float getTargetX() {
		return myTargetX;
	}

	@Override
	protected void doStart() {
		if (Float.isNaN(myTargetX)) {
			finish();
			return;
		}
		// Direction is 2 when the target is at or to the right of the creature and 1 otherwise;
		// isTargetReached reads the same codes.
		myCreature.setDirection(myTargetX >= myCreature.getWorldX() ? 2 : 1);
		myCreature.getBody().selectArmature("Profile");
		myCreature.getBody().setAnimationName("walk");
		myCreature.getBody().startAnimation();
		// Matches the script's play state, so a paused script starts with a paused body.
		myCreature.getBody().setPlay(myIsPlay);
		myCreature.updateXSpeed();
	}

	@Override
	protected void doFinish() {
		if (!myCreature.isDisposed() && myCreature.getBody() != null) myCreature.getBody().stopAnimation();
		myCreature.xSpeed = 0;
	}

	@Override
	protected void doPlay(boolean value) {
		if (myCreature.getBody() != null) myCreature.getBody().setPlay(value);
	}

	@Override
	protected void doTick(float deltaTime) {
		// Example: x 95, xSpeed 0.1 and deltaTime 100 give 105.
		float x = myCreature.getWorldX() + myCreature.xSpeed * deltaTime;
		myCreature.setWorldX(x);
		checkTarget();
	}

	/**
	 * True once x has reached the target moving in direction (2: to the right).
	 */
	public static boolean isTargetReached(float x, float targetX, int direction) {
		return direction == 2 ? x >= targetX : x <= targetX;
	}

	private void checkTarget() {
		if (isTargetReached(myCreature.getWorldX(), myTargetX, myCreature.getDirection())) {
			// Snaps so an overshoot (105 past a target of 100) ends exactly on the target.
			myCreature.setWorldX(myTargetX);
			finish();
		}
	}
}
