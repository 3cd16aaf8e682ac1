/*
 * Drives a person between a street door and a car stopped at it, as a state machine advanced by
 * doTick. For HOME, the car spawns at once. When it stops at the door, the person appears shrunk
 * beside it and walks up to the door, and a StreetDoorScript takes them in. The car then leaves
 * after a random delay. For AWAY, the person comes out of the door and the car arrives, each after
 * its own random delay. Boarding starts only when both are done, and the person walks into the car
 * and is disposed. Detaching the street life cancels the script.
 */
package yo.lib.gl.town.man;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.script.Script;

import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.street.StreetDoorLocation;
import yo.lib.gl.town.street.StreetDoorScript;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

public class CarRideToDoorScript extends Script {
	private StreetLife myStreetLife; 
	public final static int HOME = 1;
	public final static int AWAY = 2;
	private Car myCar;
	private StreetDoorLocation myDoorLocation;
	public final static int IDLE = 1;
	public final static int BOARDING = 2;
	public final static int CABIN = 3;
	public final static int CAR_WAIT_TO_START = 4;
	/**
	 * One of IDLE, BOARDING, CABIN or CAR_WAIT_TO_START; doTick reads it to choose which timers or
	 * motion to advance.
	 */
	private int myState = 0;

	/**
	 * Boarding endpoints: suffix 1 is the door side and suffix 2 the car side; doTick interpolates
	 * height and scale between them by z progress.
	 */
	private float myBoardingY1;
	private float myBoardingZ1;
	private float myBoardingScale1;

	private float myBoardingY2;
	private float myBoardingZ2;
	private float myBoardingScale2;

	private Man myMan;

	/**
	 * Countdowns in milliseconds; doTick acts on each only while it is above zero, so zero means
	 * nothing is scheduled.
	 */
	private float myNextDoorTryDelayMs;
	private float myManExitDelayMs;
	private float myCarSpawnDelayMs;
	
	private float myCarTakeoffDelay;
	
	/**
	 * carWhere is HOME or AWAY. The street life is kept so that doFinish can unhook the detach
	 * listener even after myMan has been cleared.
	 */
	public CarRideToDoorScript(Man man, StreetDoorLocation doorLocation, int carWhere) {
		myMan = man;
		myDoorLocation = doorLocation;
		myWhere = carWhere;
		myStreetLife = man.getStreetLife();		
	}
	
	@Override
	protected void doStart() {
		myStreetLife.onDetach.add(onStreetLifeDetach);
		
		float vectorScale = myMan.getVectorScale();
		myState = IDLE;
		
		myBoardingY1 = 0;
		myBoardingY2 = vectorScale*20;
		
		// The car-side figure is drawn at 70% of the person's scale, e.g. scale 1.0 becomes 0.7
		// beside the car.
		myBoardingScale2 = myMan.getScale() * 0.7f;
		
		if (myWhere == HOME)
			spawnCar();
		else {
			// Math.random()*1*1000 gives a delay in [0, 1000) ms; the person's exit and the car's
			// spawn are timed independently.
			myManExitDelayMs = (float) (Math.random()*1*1000);
			myCarSpawnDelayMs = (float) (Math.random()*1*1000);
		}
	}

	@Override
	protected void doFinish() {
		myStreetLife.onDetach.remove(onStreetLifeDetach);

		if (myCar != null) {
			myCar.onPoiStop.remove(onCarPoiStop);
			myCar = null;
		}
			
		// The person is still held only if the ride ended before the door or the cabin took them,
		// so they are removed and disposed here.
		if (myMan != null) {
			if (myMan.getStreetLife().isChild(myMan))
				myMan.getStreetLife().removeActor(myMan);
			
			myMan.dispose();
			myMan = null;
		}
	}
	
	private void tryDoor() {
		if (!myDoorLocation.isBusy())
			startDoorScript();
		else {
			// The door is in use; doTick retries after 5 s, but only while the state is IDLE.
			myNextDoorTryDelayMs = 5000;
		}
	}
	
	private void startDoorScript() {
		StreetDoorScript streetDoorScript = new StreetDoorScript(myDoorLocation, myMan);
		
		if (myWhere == HOME) {
			// Direction 3 is the value DoorScript treats as entering and 4 as exiting.
			myMan.setDirection(3);
			streetDoorScript.doorScript.z2 = myMan.getWorldZ();			
			streetDoorScript.onFinishSignal.add(onDoorScriptFinish);
		
			runSubScript(streetDoorScript);
		}
		else {
			myMan.selectStreetLocation(myDoorLocation);
			myMan.setDirection(4);
			// When coming out, the door script walks the person to one unit before the road's z1,
			// the same z that HOME boarding uses as the door end.
			streetDoorScript.doorScript.z2 = myDoorLocation.road.z1 - 1;
			streetDoorScript.onFinishSignal.add(onDoorScriptFinish);
			
			runSubScript(streetDoorScript);
			
		}
	}
	
	private Listener onDoorScriptFinish = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			
			StreetDoorScript streetDoorScript = (StreetDoorScript) ((Script.ScriptEvent)event).script;
			// A cancelled door script does not advance the ride.
			if (!streetDoorScript.isCancelled()) {
				if (myWhere == HOME) {
					myState = CAR_WAIT_TO_START;
					myCarTakeoffDelay = randomiseCarTakeoffDelay();
					
					// The person has gone through the door; clearing the reference keeps doFinish
					// from removing or disposing them.
					myMan = null;
				}
				else {
					myIsManReadyForBoarding = true;
					
					validateBoarding();
				}
			}
			
		}
		
	};

	private Listener onStreetLifeDetach = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			cancel();			
		}
		
	};

	private Listener onCarPoiStop = new Listener<Event>() {

		@Override
		public void onEvent(Event event) {
			if (myWhere == HOME)
				startHomeBoarding();
			else {
				myIsCarReadyForBoarding = true;
			
				validateBoarding();
			}			
		}
		
	};


	/**
	 * AWAY boarding needs both the person out of the door and the car stopped at it, in either
	 * order; whichever event comes second starts boarding.
	 */
	private boolean myIsManReadyForBoarding = false;
	private boolean myIsCarReadyForBoarding = false;
	private void validateBoarding() {
		if (myIsManReadyForBoarding && myIsCarReadyForBoarding)
			startAwayBoarding();
	}
	
	private void startHomeBoarding() {
		myState = BOARDING;
		
		myBoardingScale1 = myMan.getScale();
		
		// Z1 is the door end and Z2 sits just behind the car. The person is placed at the car end
		// with the car-side height and scale, and walks toward the door.
		myBoardingZ1 = myDoorLocation.road.z1 - 1;		
		
		myBoardingZ2 = myCar.getWorldZ() + 0.1f; 
		
		myMan.updateZSpeed();
		
		myMan.setWorldX(myDoorLocation.x);
		myMan.setWorldZ(myBoardingZ2);
		myMan.setWorldY(myBoardingY2);
		myMan.setScale(myBoardingScale2);
		myMan.setDirection(3);
		
		myMan.getBody().selectArmature("Back");
		myMan.getBody().setAnimationName("walk");
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(true);
		
		// Guarded so the person is never added to the street life twice.
		if (!myMan.getStreetLife().isChild(myMan))
			myMan.getStreetLife().addActor(myMan);
	}
	
	private void startAwayBoarding() {
		myState = BOARDING;
		
		// For AWAY, the walk starts wherever the door script left the person, with their current
		// scale as the door-side scale.
		myBoardingZ1 = myMan.getWorldZ();
		myBoardingZ2 = myCar.getWorldZ() + 0.1f;
		
		myMan.getBody().setAnimationName("walk");
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(true);
		
		myMan.setBigThreat(true);
		
		myBoardingScale1 = myMan.getScale();
	}
	
	private void spawnCar() {
		// The car comes from the cars controller's factory and starts in the first lane of the
		// door's car street at anchor 1. It takes the door as its point of interest, and stopping
		// there fires onCarPoiStop.
		Car car = myCar = myMan.getStreetLife().getCarsController().getFactory().randomise();
		
		StreetLocation location = new StreetLocation();
		location.lane = myDoorLocation.carStreet.lanes[0];
		location.anchor = 1;
		car.setStreetLocation(location);

		car.setPoi(myDoorLocation);
		car.onPoiStop.add(onCarPoiStop);

		car.start();
	}

	@Override
	protected void doTick(float dt) {		
		if (myState == IDLE) {
			if (myManExitDelayMs > 0) {
				myManExitDelayMs -= dt;
				if (myManExitDelayMs <= 0)
					tryDoor();
			}
		
			if (myCarSpawnDelayMs > 0) {
				myCarSpawnDelayMs -= dt;
				if (myCarSpawnDelayMs <= 0)
					spawnCar();
			}
			
			if (myNextDoorTryDelayMs > 0) {
				myNextDoorTryDelayMs -= dt;
				if (myNextDoorTryDelayMs <= 0)
					tryDoor();
			}
		}
		else {
			if (myState == BOARDING) {
				float oldZ = myMan.getWorldZ();
				float newZ = oldZ + dt*myMan.zSpeed;
				
				// Car-to-door walk: clamp at Z1, return to IDLE and try the door, which retries
				// every 5 s while it is busy.
				if (myMan.getDirection() == 3) {
					if (newZ >= myBoardingZ1) {
						newZ = myBoardingZ1;
						myState = IDLE;
						
						tryDoor();
					}
				}
				else if (myMan.getDirection() == 4) {
					// Door-to-car walk: on reaching Z2 the person enters the cabin. The return
					// skips the interpolation below, because handleCabinEnter has cleared myMan.
					if (newZ <= myBoardingZ2) {
						newZ = myBoardingZ2;
						myState = CABIN;
						
						myMan.getBody().stopAnimation();
						handleCabinEnter();				
						
						return;
					}				
				}
				
				// boarding progress along z, from the door (0) to the car (1)
				float lim = (myMan.getWorldZ() - myBoardingZ1) / (myBoardingZ2 - myBoardingZ1); 
				// lim uses the z from before this tick's step. For example, halfway (lim 0.5) with
				// scale 1 gives y = vectorScale*10 and scale 0.85.
				float y = myBoardingY1 + (myBoardingY2 - myBoardingY1) * lim;
				myMan.setWorldY(y);

				float s = myBoardingScale1 + (myBoardingScale2 - myBoardingScale1) * lim;
				myMan.setScale(s);
				
				
				myMan.setWorldZ(newZ);
				
				
			}
			
			if (myState == CAR_WAIT_TO_START) {
				// After the takeoff delay, the car is restarted unless it was disposed meanwhile,
				// and the ride finishes.
				myCarTakeoffDelay -= dt;
				if (myCarTakeoffDelay <=0) {
					myState = IDLE;
					
					if (!myCar.isDisposed()) {
						myCar.start();
					}
					
					finish();
				}
			}
		}
	}

	/**
	 * Throws if the person is not in the street life here; otherwise it removes and disposes them
	 * and schedules the car's departure.
	 */
	private void handleCabinEnter() {
		if (myMan.getStreetLife().isChild(myMan))
			myMan.getStreetLife().removeActor(myMan);
		else 
			throw new RuntimeException("Man doesn't belong to StreetLife");
		
		myMan.dispose();		
		myMan = null;
		
		myState = CAR_WAIT_TO_START;
		
		myCarTakeoffDelay = randomiseCarTakeoffDelay();
	}

	private int myWhere = HOME;
	/**
	 * Returns a delay in [500, 2500) ms: (0.5 + 2 times a value in [0,1)) times 1000.
	 */
	private float randomiseCarTakeoffDelay() {
		return (float) ((0.5 + 2*Math.random()) * 1000);
	}
}
