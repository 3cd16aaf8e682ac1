/*
 * Walks a man along an avenue from his current z to a target z, moving x linearly between the
 * start and target x. Each tick moves z unless that would pass the man ahead, checks whether the
 * next car street has been reached, and raises the big threat near threat points. While waiting
 * for a vehicle, a timer runs and the crossing is then rechecked. Avenue add and remove events
 * recompute the man ahead and the speed. Walk-loop ends check arrival unless checkTargetOnTick is
 * set. doStart sets the start coordinates, armature and listeners that the ticks need, and
 * doFinish removes them.
 */
package yo.lib.gl.town.man;

import dragonBones.Armature;

import java.util.List;

import rs.lib.AppLog;
import rs.lib.DirectionMath;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.actor.Actor;

import yo.lib.gl.town.Vehicle;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.Avenue;
import yo.lib.gl.town.street.Intersection;
import yo.lib.gl.town.street.StreetLocation;

public class ManAvenueWalkScript extends ManScript {
	private static final int WALK = 1;
	private static final int WAIT_VEHICLE = 2;
	private Avenue myAvenue;
	private float myStartZ = Float.NaN;
	private float myTargetZ = Float.NaN;
	private float myStartX = Float.NaN;
	private float myTargetX = Float.NaN;
	private Armature myArmature;
	/**
	 * When true, arrival is checked every tick instead of at the end of each walk loop.
	 */
	public boolean checkTargetOnTick = false;
	/**
	 * Milliseconds left in WAIT_VEHICLE; -1 when idle.
	 */
	private long myWaitVehicleTimer = -1L;
	private CarStreet myNextVehicleStreet;
	/**
	 * The z where the man stops before the next car street; NaN when no street lies ahead.
	 */
	private float myNextVehicleStreetZ;
	private int myState = WALK;
	/**
	 * The slowest speed, below the preferred speed, of any man ahead in the same direction; -1
	 * when none.
	 */
	private float myBlockingSpeed = -1.0F;

	public ManAvenueWalkScript(Man man, Avenue avenue) {
		super(man);
		myAvenue = avenue;
	}

	@Override
	protected void doStart() {
		myMan.setPreviousMan(null);
		String armatureName = myMan.getDirection() == 3 ? "Back" : "Front";

		myMan.getBody().setAnimationName("walk");
		myArmature = myMan.getBody().selectArmature(armatureName);
		myStartX = myMan.getWorldX();
		// Without a target x, the walk runs straight.
		if (Float.isNaN(myTargetX)) {
			myTargetX = myStartX;
		}
		myStartZ = myMan.getWorldZ();

		synchToSiblings();

		updateNextVehicleStreet();

		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(myIsPlay);
		myArmature.addEventListener("loopComplete", onLoopComplete);

		myAvenue.onActorAdded.add(onActorAdded);
		myAvenue.onActorRemoved.add(onActorRemoved);
	}

	@Override
	protected void doFinish() {
		myMan.setPreviousMan(null);

		// The listener must come off the same armature it was added to, before the reference is
		// cleared.
		myArmature.removeEventListener("loopComplete", onLoopComplete);
		myArmature = null;

		myAvenue.onActorAdded.remove(onActorAdded);
		myAvenue.onActorRemoved.remove(onActorRemoved);
	}

	private Listener<Event> onLoopComplete = new Listener<Event>() {
		public void onEvent(Event event) {
			// Each finished walk loop is a control point.
			myMan.controlPoint();
			if (myIsRunning) {
				onStep();
				if (!myIsRunning) {
					return;
				}
			}
		}
	};

	private Listener<Event> onActorAdded = new Listener<Event>() {
		public void onEvent(Event knownType) {
			synchToSiblings();
		}
	};

	private Listener<Event> onActorRemoved = new Listener<Event>() {
		public void onEvent(Event knownType) {
			synchToSiblings();
		}
	};

	private void onStep() {
		if (this.myState == WALK && !this.checkTargetOnTick) {
			checkTargetZ();
		}
	}

	private void checkTargetZ() {
		// Direction 4 walks toward lower z and the other direction toward higher z. An overshoot
		// is snapped back to the target before finishing.
		if (Float.isNaN(myTargetZ)) {
			AppLog.logSevere("myTargetZ is Float.NaN");
		} else if (myMan.getDirection() == 4) {
			if (myMan.getWorldZ() < myTargetZ) {
				myMan.setWorldZ(myTargetZ);
				finish();
			}
		} else if (myMan.getWorldZ() > myTargetZ) {
			myMan.setWorldZ(myTargetZ);
			finish();
		}
	}

	@Override
	protected void doTick(float deltaTime) {
		if (myState == WALK) {
			float ndz = myMan.getWorldZ() + myMan.zSpeed * deltaTime;
			Man prev = myMan.getPreviousMan();
			// Do not step past the man walking ahead
			boolean crossing = (prev != null)
					&& (ndz > prev.getWorldZ() == (myMan.getDirection() == 3));
			if (!crossing) {
				myMan.setWorldZ(ndz);
			}
			checkNextVehicleStreetCrossing();
			// The fraction of the z path covered. From z 0 toward 100, z 25 gives k = 0.25, so x
			// is a quarter of the way to the target x.
			float k = (myMan.getWorldZ() - myStartZ) / (myTargetZ - myStartZ);
			myMan.setWorldX(myStartX + k * (myTargetX - myStartX));
			float tznear = 30.0F * myMan.getVectorScale();

			List<StreetLocation> locations = myAvenue.pois;
			if (locations != null) {
				int n = locations.size();
				boolean bigThreat = false;
				for (int i = 0; i < n; i++) {
					StreetLocation loc = locations.get(i);

					// Any nearby threat poi sets the threat flag.
					bigThreat = bigThreat
							|| ((loc.bigThreat)
									&& (Math.abs(ndz - loc.z) < tznear));
				}
				myMan.setBigThreat(bigThreat);
			}
			if (checkTargetOnTick) {
				checkTargetZ();
			}
		} else if (myState == WAIT_VEHICLE) {
			myWaitVehicleTimer = ((long) (myWaitVehicleTimer - deltaTime));
			if (myWaitVehicleTimer < 0L) {
				onWaitVehicleTimerFinish();
			}
		}
	}

	private void synchToSiblings() {
		// Among men ahead in the same direction, the nearest becomes previous and the slowest one
		// below the preferred speed sets the blocking speed. For example, walking in direction 3
		// from z 20 with men at 50 and 80, 50 is previous.
		myBlockingSpeed = -1.0F;
		Man prev = null;
		int n = myAvenue.getActors().size();
		for (int i = 0; i < n; i++) {
			Man man = (Man) myAvenue.getActors().get(i);
			if ((myMan != man)
					&& (myMan.getDirection() == man.getDirection())) {
				boolean isPrevious = ((man.getWorldZ() != myMan.getWorldZ()) && (man
						.getWorldZ() > myMan.getWorldZ() == (myMan.getDirection() == 3)));
				if (isPrevious) {
					if ((man.getSpeed() < myMan.getPreferredSpeed())
							&& ((myBlockingSpeed == -1.0F) || (man.getSpeed() < myBlockingSpeed))) {
						myBlockingSpeed = man.getSpeed();
					}
					if ((prev == null)
							|| (man.getWorldZ() < prev.getWorldZ() == (man
							.getDirection() == 3))) {
						prev = man;
					}
				}
			}
		}
		if (myMan == prev) {
			AppLog.logSevere("same man");
		}
		// A previous man whose chain already leads back to this man is dropped, so the links never
		// form a loop.
		if ((prev != null) && (prev.findInPreviousMen(myMan, 0))) {
			AppLog.logSevere("myMan prev loop, myMan.z=" + myMan.getWorldZ()
					+ ", prev.z=" + prev.getWorldZ());
			prev = null;
		}
		myMan.setPreviousMan(prev);
		updateSpeed();
	}

	private void updateSpeed() {
		myMan.setSpeed(myMan.getPreferredSpeed());
		if (myBlockingSpeed != -1.0F) {
			myMan.setSpeed(myBlockingSpeed);
		}
		// zSpeed is recomputed after setSpeed.
		myMan.updateZSpeed();
	}

	private void onWaitVehicleTimerFinish() {
		myWaitVehicleTimer = -1L;
		// The state stays WAIT_VEHICLE, so the walk resumes only when the check finds it clear.
		if (myWaitVehicleTimer == -1L) {
			checkNextVehicleStreetCrossing();
		}
	}

	private void enterState(int state) {
		if (myState == state) {
			return;
		}
		myState = state;
		updateTrackPlay();
	}

	@Override
	protected void doPlay(boolean isPlay) {
		if (myMan.isDisposed()) {
			return;
		}
		updateTrackPlay();
	}

	private void updateTrackPlay() {
		if (myMan.getBody() == null) {
			throw new RuntimeException();
		}
		// The walk animation pauses while waiting for a vehicle.
		myMan.getBody().setPlay((myIsPlay) && (myState != WAIT_VEHICLE));
	}

	public void setTargetZ(float z) {
		myTargetZ = z;
	}

	public void setTargetX(float x) {
		myTargetX = x;
	}

	private void updateNextVehicleStreet() {
		float distance = Float.NaN;
		CarStreet prevStreet = myNextVehicleStreet;
		myNextVehicleStreet = null;
		myNextVehicleStreetZ = Float.NaN;
		int n = myAvenue.intersections.size();
		for (int i = 0; i < n; i++) {
			Intersection intersection = myAvenue.intersections
					.get(i);
			// The street just crossed is skipped so the search moves on. The chosen street is the
			// nearest one whose stop point, 4 units outside the street edge, lies at or ahead of
			// the man.
			if (((intersection.street instanceof CarStreet))
					&& (prevStreet != (CarStreet) intersection.street)) {
				CarStreet street = (CarStreet) intersection.street;
				float z = street.z1 + 4.0F;
				float f = myActor.getWorldZ() - z;
				if (myMan.getDirection() == 3) {
					z = street.z2 - 4.0F;
					f = z - myActor.getWorldZ();
				}
				if ((f >= 0.0F)
						&& ((Float.isNaN(distance)) || (f < distance))) {
					distance = f;
					myNextVehicleStreetZ = z;
					myNextVehicleStreet = street;
				}
			}
		}
	}

	private void checkNextVehicleStreetCrossing() {
		// With no street ahead the stop z is NaN, the comparison is false and no check runs.
		float f = DirectionMath.sign(myMan.getDirection())
				* (myMan.getWorldZ() - myNextVehicleStreetZ);
		if (f <= 0.0F) {
			checkDangerVehicle();
		}
	}

	private void checkDangerVehicle() {
		Vehicle vehicle = findClosestDangerVehicle(myNextVehicleStreet);
		if (vehicle == null) {
			crossStreet();
			return;
		}
		// t1 is the time to cross the street depth plus 5 m; t2 is the time for the vehicle front
		// to reach the man's x. For example, an offset of 60 at zSpeed 0.1 gives 600, and a
		// distance of 200 at xSpeed 0.5 gives 400. Since 400 < 600, the man waits 500 ms and
		// checks again.
		float offset = Math.abs(myNextVehicleStreet.z1
				- myNextVehicleStreet.z2)
				+ 5.0F * myMan.getLandscapeView().getPixelsPerMeter();
		float direction = DirectionMath.sign(vehicle.getDirection());
		float dx = myMan.getWorldX()
				- (vehicle.getWorldX() + direction * vehicle.getBoundsWidth()
				/ 2.0F);
		float distance = direction * dx;
		float t1 = Math.abs(offset / myMan.zSpeed);
		float t2 = Math.abs(distance / vehicle.xSpeed);

		if (t2 < t1) {
			enterState(WAIT_VEHICLE);
			myWaitVehicleTimer = 500L;
		} else {
			crossStreet();
		}
	}

	private void crossStreet() {
		enterState(1);
		updateNextVehicleStreet();
	}

	private Vehicle findClosestDangerVehicle(CarStreet street) {
		Vehicle closestVehicle = null;
		float closestX = Float.MAX_VALUE;
		int n = street.getActors().size();
		for (int i = 0; i < n; i++) {
			Actor actor = street.getActors().get(i);
			if ((actor instanceof Vehicle)) {
				Vehicle vehicle = (Vehicle) actor;
				float direction = DirectionMath.sign(vehicle.getDirection());
				// The distance from the vehicle front to the man; zero or more means the front has
				// not yet passed.
				float toVehicle = direction
						* (myActor.getWorldX() - (vehicle.getWorldX() + direction
						* vehicle.getBoundsWidth() / 2.0F));
				if (toVehicle >= 0.0F) {
					if (toVehicle < closestX) {
						closestVehicle = vehicle;
						closestX = toVehicle;
					}
				} else {
					float toVehicleRear = direction
							* (myActor.getWorldX() - (vehicle.getWorldX() - direction
							* vehicle.getBoundsWidth() / 2.0F));
					// The front has passed but the rear has not, so the man is beside the vehicle
					// and it is returned at once.
					if (toVehicleRear > 0.0F) {
						return vehicle;
					}
				}
			}
		}
		return closestVehicle;
	}
}
