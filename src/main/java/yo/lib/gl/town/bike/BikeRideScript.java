/*
 * Moves a bike-riding man along x each tick at his xSpeed, turning the crank while cycling, and
 * finishes once he passes an optional target x. In doStart there is an 80% chance, given positive
 * speed, that he alternates between cycling and coasting at random intervals of 2000 to 8000. The
 * body animation plays only while the script is playing and the man is cycling. A finish that was
 * not cancelled reports that the man has exited.
 */
package yo.lib.gl.town.bike;

import rs.lib.display.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.ManScript;

public class BikeRideScript extends ManScript {
	private Bike myBike;
	private DisplayObject myShatun;
	/**
	 * NaN means there is no target, so doTick never finishes the ride by position.
	 */
	private float myTargetX = Float.NaN;
	private float myShatunRotationSpeed = 1;
	private float myCycleTimer = -1;
	private boolean myIsCycling = true;

	public BikeRideScript(Man man, Bike bike) {
		super(man);
		myBike = bike;
	}
	
	@Override
	protected void doStart() {
		myShatun = myBike.getMc().getChildByName("shatun");
		((ManBody)myMan.getBody()).startAnimation();
		updateBodyPlay();
		
		// The product on the right is zero, so this only requires a positive speed.
		if (Math.random() < 0.8 && myMan.getSpeed() > 0 * myMan.vectorScale * myMan.getScale()) {
			scheduleCycleTimer();
		}
	}

	@Override
	protected void doFinish() {
		if (!myIsCancelled) myMan.exited();
	}

	@Override
	protected void doTick(float dt) {
		myCreature.setWorldX(myCreature.getWorldX() + myCreature.xSpeed * dt);
		if (myIsCycling) {
			myShatun.setRotation(myShatun.getRotation() + myBike.shatunRotationSpeed * dt);
		}

		if (myCycleTimer != -1) {
			myCycleTimer -= dt;
			
			if (myCycleTimer < 0) {
				ManBody body = (ManBody)myMan.getBody();
				myIsCycling = !myIsCycling;
				updateBodyPlay();
				scheduleCycleTimer();
			}
		}
		
		if (!Float.isNaN(myTargetX)) {
			// With direction 1 the target is passed once x drops below it, and otherwise once x
			// rises above it. x then snaps to the target so the man never overshoots.
			if (myCreature.getDirection() == 1) {
				if (myCreature.getWorldX() < myTargetX) {
					myCreature.setWorldX(myTargetX);
					finish();
				}
			} else {
				if (myCreature.getWorldX() > myTargetX) {
					myCreature.setWorldX(myTargetX);
					finish();
				}
			}
		}
	}

	private void scheduleCycleTimer() {
		if (myIsCycling) {
			// Both branches use the same range, so cycling and coasting spells share one length
			// distribution.
			myCycleTimer = RandomUtil.random(2f, 8f) * 1000f;
		} else {
			myCycleTimer = RandomUtil.random(2f, 8f) * 1000f;
		}
	}
	
	@Override
	protected void doPlay(boolean isPlay) {
		if (myCreature.isDisposed()) return;
		updateBodyPlay();
	}

	private void updateBodyPlay() {
		myCreature.getBody().setPlay(myIsPlay && myIsCycling);
	}

	public void setTargetX(float x) {
		myTargetX = x;
	}
}
