/*
 * Drives a street car, with speed set each tick from its preferred speed and two constraints. The
 * first is an optional point of interest to brake for. The second is the nearest same-direction
 * car ahead, found on start() and followed through its onStart event. Taps request stops or
 * restarts. Stopped cars count down a start delay, and doFindVacantX places a new car clear of
 * others. Lighting is pushed into the cabin, the flasher and an optional beacon.
 */
package yo.lib.gl.town.car;

import java.util.ArrayList;

import rs.lib.DirectionMath;
import rs.lib.FloatRange;
import rs.lib.event.EventDispatcher;
import rs.lib.core.color.ColorTransform;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.actor.Actor;
import rs.lib.texture.PointerEvent;
import rs.lib.util.RandomUtil;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.gl.town.Vehicle;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

public class Car extends Vehicle {
	public EventDispatcher onPoiStop = new EventDispatcher<>();
	public static final String EVENT_POI_STOP = "poiStop";
	public static final int BLUE_FLASHER_COLOR = 0x70A6FF;
	public static final int RED_FLASHER_COLOR = 0xFF4E4A;
	public static final float SYMBOL_SCALE = 0.85f;
	

	private Car myPreviousCar;
	protected BeaconLight myBeaconLight;

	/**
	 * Runs when the followed car starts while this one is in state 2. It schedules a restart: 20%
	 * of the time at once, otherwise after 0 to 2 s, and 1% of those after 5 to 15 s.
	 */
	private Listener onPreviousCarStart = new Listener<Event>() {
		public void onEvent(Event event) {
			if (myState != 2) return;
			if (Math.random() < 0.2) {
				myStartDelayMs = 0;
				return;
			}
			myStartDelayMs = (long)(Math.random()*2000);
			if (Math.random() < 0.01) {
				myStartDelayMs = (long)((5 + Math.random()*10)*1000); 
			}
		}
	};

	private boolean myIsStopRequested = false;
	private long myStartDelayMs = -1;
	private long myRequestedStopDelayMs = -1;
	private StreetLocation myPoi;
	private float myPoiX = Float.NaN;
	private long myPreviousCarStopHonkToleranceMs = -1;
	private float mySafeStopDistance = 0;
	private float mySafeDriveDistance = 0;
	private static final FloatRange MANUAL_STOP_RANGE = new FloatRange(60000, 90000);
	private ArrayList<Car> myTempCars = new ArrayList();
	private boolean myIsBeaconOn = false;
	protected int myFlasherColor = -1;

public Car(StreetLife streetLife, String name) {
	super(streetLife, name, SYMBOL_SCALE);
	float vectorScale = getVectorScale();
	// Per-car random gaps: the stop gap is 20 to 100 and the drive gap is 50 to 100, both times
	// the vector scale.
	mySafeStopDistance = (float)((20 + 80*Math.random())*vectorScale);
	mySafeDriveDistance = (float)((50 + 50*Math.random())*vectorScale);
	setGroundLightPoint(35, 12);
}

public void doDispose() {
	if (myPreviousCar != null) {
		myPreviousCar.onStart.remove(onPreviousCarStart);
	}
	super.doDispose();
}

protected void doAdded() {
	super.doAdded();
	updateBeaconVisibility();
}

public void tick(float deltaT) {
	super.tick(deltaT);
	float vectorScale = getVectorScale();
	switch (myState) {
		case 1:
		float x = getScreenX();		
		float directionSign = getDirectionSign();
		float preferredSpeed = myPreferredSpeed;
		float preferredAcceleration = myPreferredAcceleration;
		if (myIsStopRequested) {
			preferredSpeed = 0;
		}
		if (!Float.isNaN(myPoiX)) {
			// Distance still to go to the POI, in the direction of travel; it turns negative once
			// the car has passed it.
			float dx = (myPoiX - x)*directionSign;
			if (dx < 0) {
				stop();
				myPoi = null;
				myPoiX = Float.NaN;
				handlePoiStop();
				return;
			}
			// Braking distance is v²/2a; e.g. speed 2 and acceleration 0.1 need 20, so if only 10
			// remain the deceleration is raised to 4/10/2 = 0.2.
			float brakingDistance = xSpeed*xSpeed/myPreferredAcceleration/2;
			if (brakingDistance > dx) {
				preferredAcceleration = xSpeed*xSpeed/dx/2;
			}
			if (dx < brakingDistance) {
				preferredSpeed = Math.min(preferredSpeed, 0.01f*vectorScale);
			}
		}
		boolean isPreviousCarStopped = false;
		if (myPreviousCar != null) {
			// Bumper-to-bumper gap to the car ahead; dv is the closing speed.
			float distance = getDistance(myPreviousCar, this);
			float dv = xSpeed - myPreviousCar.xSpeed;
			float brakingDistance = dv*dv/preferredAcceleration/2;
			// Inside the safe gap plus braking distance, the car matches the leader's speed. E.g.
			// dv 2, acceleration 0.1, safe gap 30 and distance 40 give 40 ≤ 50, so the
			// deceleration becomes 4/10/2 = 0.2.
			if (distance <= mySafeStopDistance + brakingDistance) {
				preferredSpeed = Math.min(preferredSpeed, myPreviousCar.xSpeed);
				if (dv > 0 && distance > mySafeStopDistance && brakingDistance > distance - mySafeStopDistance) {
					// Needs distance above the safe gap, which is tested first so the divisor is
					// positive.
					preferredAcceleration = dv*dv/(distance - mySafeStopDistance)/2;
				}
				isPreviousCarStopped = preferredSpeed <= xSpeed && myPreviousCar.myState == 2;
			}
		}
		tickSpeed(deltaT, preferredSpeed, preferredAcceleration);
		tickMotion(deltaT);
		if (Math.abs(xSpeed) < 0.0001f*vectorScale) {
			if (myIsStopRequested) {
				stop();
				// Assigned after stop(), because stop() resets the start delay to -1.
				myStartDelayMs = myRequestedStopDelayMs;
			}
			else if (isPreviousCarStopped) {
				myPreviousCarStopHonkToleranceMs = (long)((1000 + Math.random()*5)*vectorScale);
				stop();
			}
		}
		break;
		
		case 2:
		// Counts down once and honks a single time when it expires.
		if (myPreviousCarStopHonkToleranceMs != -1) {
			myPreviousCarStopHonkToleranceMs -= deltaT;
			if (myPreviousCarStopHonkToleranceMs < 0) {
				myPreviousCarStopHonkToleranceMs = -1;
				honk();
			}			
		}
		if (myStartDelayMs != -1) {
			myStartDelayMs -= deltaT;
			if (myStartDelayMs < 0) {
				myStartDelayMs = -1;
				start();
			}			
		}
		else {
			return;
		}
		break;
	}
	if (myBeaconLight != null && myBeaconLight.isVisible()) {
		myBeaconLight.tick(deltaT);
	}
}

private void handlePoiStop() {
	rs.lib.gl.actor.ActorEvent event = new rs.lib.gl.actor.ActorEvent(EVENT_POI_STOP, this);
	onPoiStop.dispatch(event);
}

private static float getDistance(Car leadingCar, Car followingCar) {
	// For direction 2 the leader has the larger x; subtracting both half-widths gives the edge
	// gap, which is negative when the bounds overlap.
	float dx = leadingCar.getDirection() == 2 ? leadingCar.getScreenX() - followingCar.getScreenX() : followingCar.getScreenX() - leadingCar.getScreenX(); 
	dx = dx - leadingCar.getBoundsWidth()/2 - followingCar.getBoundsWidth()/2;
	return dx;
}

protected void updateLight() {
	super.updateLight();
	
	// update cabin
	DisplayObject cabinMC = getContainer().getChildByName("cabin");
	if (cabinMC != null) {
		doUpdateCabinLight(cabinMC);
	}
	
	// update flasher
	DisplayObject flasherMC = getContainer().getChildByName("flasher");
	if (flasherMC != null && flasherMC.isVisible()) {
		DisplayObject flasherBodyMC = null;
		DisplayObject flasherLampMC = null;
		if (flasherMC instanceof DisplayObjectContainer) {
			flasherBodyMC = ((DisplayObjectContainer)flasherMC).getChildByName("body");
			flasherLampMC = ((DisplayObjectContainer)flasherMC).getChildByName("lamp");
		}
		DisplayObject mc = flasherBodyMC != null ? flasherBodyMC : flasherMC;
		if (mc != null) mc.setColorTransform(myLight);
		if (flasherLampMC != null) {
			float[] airLightCT = myAirLight;
			// When a flasher colour is set, the lamp gets that colour multiplied and combined with
			// myLight, instead of the plain air light.
			if (myFlasherColor != -1) {
				airLightCT = v;
				ColorTransform.setMultiply(v, myFlasherColor);
				ColorTransform.concat(v, myLight);
			}
			
			flasherLampMC.setColorTransform(airLightCT);
		}
	}
	
	// update beacon
	if (myBeaconLight != null) {
		updateBeaconLight();
	}
}

protected void doUpdateCabinLight(DisplayObject cabinMC) {
	cabinMC.setColorTransform(myAirLight);
}

protected void onTap(PointerEvent e) {
	super.onTap(e);
	// A tap while in state 1 asks the car to brake to a halt and then wait 60 to 90 s before
	// restarting.
	if (myState == 1) {
		myIsStopRequested = true;
		myRequestedStopDelayMs = (long)RandomUtil.random(MANUAL_STOP_RANGE);
	}
	if (myState == 0) {
		start();
	}
	else if (myState == 2) {
		// start unless the car in front is stopped close ahead
		if (myPreviousCar == null || myPreviousCar.myState != 2 || !(getDistance(myPreviousCar, this) <= mySafeStopDistance)) start();
	}
}

private Car findPreviousCar() {
	Car result = null;
	float minDistance = Float.MAX_VALUE;
	ArrayList<Actor> actors = myLane.street.getActors();
	int n = actors.size();
	for (int i = 0; i < n; i++) {
		Actor actor = actors.get(i);
		if (!(actor instanceof Car)) continue;
		Car car = (Car)actor;
		if (this == car) continue;
		if (getDirection() != car.getDirection()) continue;
		// Keeps only cars ahead: for direction 2 these are the cars with greater world x,
		// otherwise those with smaller x.
		if ((car.getWorldX() > getWorldX()) != (getDirection() == 2)) continue;
		float d = Math.abs(car.getWorldX() - getWorldX());
		// Only a strictly nearer car replaces the current result, so ties keep the first one
		// found.
		if (result != null && !(d < minDistance)) continue; 
		result = car;
		minDistance = d;
	}
	return result;
}

protected float doFindVacantX(float dx) {
	float result = dx;
	
	// same-direction cars, front-most first
	myTempCars.clear();
	Street street = myLane.street;
	int n = street.getActors().size();
	for (int i = 0; i < n; i++) {
		Actor actor = street.getActors().get(i);
		if (!(actor instanceof Car)) continue;
		Car car = (Car)actor;
		if (this == car) continue;
		if (getDirection() != car.getDirection()) continue;
		
		int nn = myTempCars.size();
		int j = 0;
		for (; j < nn; j++) {
			Car one = myTempCars.get(j);
			// get line of neighbours
			if ((car.getWorldX() > one.getWorldX()) == (car.getDirection() == 2)) break;
		}
		myTempCars.add(j, car);
	}
	
	// find a vacant lot
	float directionSign = DirectionMath.sign(getDirection());
	n = myTempCars.size();
	for (int i = 0; i < n; i++) {
		Car one = myTempCars.get(i);
		// A car at or behind the candidate leaves room ahead when d > 0; the second test checks
		// room behind using that car's own drive gap.
		float d = (one.getWorldX() - result)*directionSign - (one.getBoundsWidth()/2 + getBoundsWidth()/2 + mySafeDriveDistance);
		boolean hit = d > 0;
		if (!hit) {
			d = (result - one.getWorldX())*directionSign - (one.getBoundsWidth()/2 + getBoundsWidth()/2 + one.mySafeDriveDistance);
			hit = d > 0;
		}
		if (hit) continue;
		// Moves the candidate just behind the blocking car. E.g. sign +1, car at 500, half-widths
		// 50 + 50 and gap 50 give 350; later, more rearward cars are then checked against it.
		result = one.getWorldX() - (one.getBoundsWidth()/2 + getBoundsWidth()/2 + mySafeDriveDistance)*directionSign; 
	}
	return result;
}
public void setPoi(StreetLocation poi) {
	float vectorScale = myLandscapeView.getVectorScale();
	myPoi = null;
	myPoiX = Float.NaN;
	if (poi != null) {
		float directionSign = getDirectionSign();
		// A POI is accepted only if it lies ahead of a point 50 times the vector scale in front of
		// the car; closer or passed POIs leave none set.
		float xSeer = getScreenX() + 50*vectorScale*directionSign;
		float dx = (poi.x - xSeer)*directionSign;
		if (dx > 0) {
			myPoi = poi;
			myPoiX = poi.x;
		}
	}
}

public void start() {
	super.start();
	// Moves the onStart listener from the old leader to the new one, so only the current leader
	// triggers restarts; doDispose removes it.
	if (myPreviousCar != null) myPreviousCar.onStart.remove(onPreviousCarStart);
	myPreviousCar = findPreviousCar();
	if (myPreviousCar != null) myPreviousCar.onStart.add(onPreviousCarStart);
}

protected void stop() {
	myIsStopRequested = false;
	myStartDelayMs = -1;
	super.stop();
}

public void setBeaconOn(boolean isOn) {
	// Repeating the same value does nothing.
	if (myIsBeaconOn == isOn) return;
	myIsBeaconOn = isOn;
	updateBeaconVisibility();
}

protected void updateBeaconVisibility() {
	if (myBeaconLight != null) {
		myBeaconLight.setVisible(myIsBeaconOn);
		if (myIsBeaconOn) updateBeaconLight();
	}
}

protected void updateBeaconLight() {
	if (myBeaconLight != null) {
		// Copies only as many entries as the shorter array holds, then notifies the beacon.
		System.arraycopy(myAirLight, 0, myBeaconLight.ctv, 0, Math.min(myAirLight.length, myBeaconLight.ctv.length));
		myBeaconLight.ctvUpdated();
	}
}

}
