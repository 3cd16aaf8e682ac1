/*
 * Moves a man along z at zSpeed and eases x between the start x and the target x by the share of z
 * covered, then snaps both to the target. doStart records the start point, faces the man and
 * starts the walk: direction 3 with the "Back" armature when moving away, direction 4 with "Front"
 * otherwise. doFinish stops the animation and sets zSpeed to zero.
 */
package yo.lib.gl.town.man;

/**
 * Walks a man straight into the depth or out of it (front or back armature) to a target z, with
 * x eased towards a target x on the way.
 */
public class ManVerticalWalkScript extends ManScript {
	public boolean checkTargetOnTick = false;
	private float myTargetX = Float.NaN;
	private float myTargetZ = Float.NaN;
	private float myStartX;
	private float myStartZ;

	public ManVerticalWalkScript(Man man) {
		super(man);
	}

	public void setTargetX(float x) {
		myTargetX = x;
	}

	public void setTargetZ(float z) {
		myTargetZ = z;
	}

	@Override
	protected void doStart() {
		if (Float.isNaN(myTargetZ)) {
			finish();
			return;
		}
		myStartX = myMan.getWorldX();
		myStartZ = myMan.getWorldZ();
		// Without a target x, the man keeps his current x.
		if (Float.isNaN(myTargetX)) myTargetX = myStartX;
		myMan.setDirection(myTargetZ > myStartZ ? 3 : 4);
		myMan.getBody().selectArmature(myMan.getDirection() == 3 ? "Back" : "Front");
		myMan.getBody().setAnimationName("walk");
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(myIsPlay);
		myMan.updateZSpeed();
	}

	@Override
	protected void doFinish() {
		if (!myMan.isDisposed() && myMan.getBody() != null) myMan.getBody().stopAnimation();
		myMan.zSpeed = 0;
	}

	@Override
	protected void doTick(float deltaTime) {
		float z = myMan.getWorldZ() + myMan.zSpeed * deltaTime;
		myMan.setWorldZ(z);
		float span = myTargetZ - myStartZ;
		// A zero span skips easing, and x is set only on finish.
		if (span != 0) {
			// Example: z goes from 0 to 100 and x from 10 to 50; at z 25, k is 0.25 and x is 20.
			// Clamping keeps x between the start and the target.
			float k = Math.max(0, Math.min(1, (z - myStartZ) / span));
			myMan.setWorldX(myStartX + k * (myTargetX - myStartX));
		}
		boolean reached = myMan.getDirection() == 3 ? z >= myTargetZ : z <= myTargetZ;
		if (reached) {
			myMan.setWorldZ(myTargetZ);
			myMan.setWorldX(myTargetX);
			finish();
		}
	}
}
