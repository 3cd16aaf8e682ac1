/*
 * Moves a person through a house door as a state machine. Entering (direction 3) walks the person
 * to the door's entry point and re-parents them into the door. It then waits 2 s and finishes as
 * ENTERED. Exiting (direction 4) waits 100 ms inside the door, moves the person onto the street at
 * the entry point and walks them to z2, finishing as EXITED. While running, the door location is
 * marked busy, and doFinish releases it.
 */
package yo.lib.gl.town.man;

import dragonBones.Armature;

import rs.lib.AppLog;
import rs.lib.core.BuildFlags;
import rs.lib.display.Point2;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.street.DoorLocation;

public class DoorScript extends ManScript {
	public final static int WALK = 2;
	public final static int ENTERING = 3;
	public final static int ENTERED = 4;
	public final static int IDLE_EXIT = 5;
	public final static int EXITED = 6;
	private Door myDoor;

	/**
	 * -1 keeps the person's current direction; any other value is applied in doStart.
	 */
	public int direction = -1;
	public float z1 = Float.NaN;
	/**
	 * The exit walk's target z. It starts as NaN, so a caller that exits sets it before start.
	 */
	public float z2 = Float.NaN;
	private int myState = 0;
	private Armature myArmature;
	private float myEnteringTimer = 0;
	private ManVerticalWalkScript myWalkScript;
	private DoorLocation myLocation;
	
	public DoorScript(Man man, DoorLocation doorLocation) {
		super(man);
		
		myLocation = doorLocation;
		myDoor = doorLocation.door;
	}
	
	@Override
	protected void doStart() {
		if (direction != -1)
			myMan.setDirection(direction);
		
		// A detached door cannot be used. Profiling builds throw; others log an assertion and
		// return before marking the door busy or choosing a state.
		if (!myDoor.isAttached()) {
			String message = "door is not attached, man.disposed=" + myMan.isDisposed() + ", house.attached=" + myDoor.getHouse().isAttached(); 
			if (BuildFlags.profilingEnabled)  
				throw new RuntimeException(message);
			else 
				AppLog.assertFailed(message);

			return;
		}
		
		myMan.setBigThreat(true);
				
		myDoor.setOpened(true);
		
		myLocation.setBusy(true);
		
		myMan.getBody().setAnimationName("walk");

		if (myMan.getDirection() == 3) {
			myMan.setOutside(true);
			
			// The entry point's screen y is projected to world z, and the walk ends there at the
			// person's current x.
			z1 = myMan.getProjector().screenYToWorldZ(myDoor.enterScreenPoint.getY());
			
			myWalkScript = new ManVerticalWalkScript(myMan);
			myWalkScript.checkTargetOnTick = true;
			myWalkScript.setTargetX(myMan.getWorldX());
			myWalkScript.setTargetZ(myMan.getProjector().screenYToWorldZ(myDoor.enterScreenPoint.getY()));

			myState = WALK;
			myWalkScript.onFinishSignal.add(onWalkFinish);			
			runSubScript(myWalkScript);
		}		
		
		if (myMan.getDirection() == 4) {
			myArmature = myMan.getBody().selectArmature("Front");
			
			myExitingTimer = 0;
			
			// Exiting begins idle inside the door: the person is not outside and stays still until
			// doTick's 100 ms pass.
			myState = IDLE_EXIT;
			
			myMan.setOutside(false);
			myMan.getBody().stopAnimation();
			myMan.getBody().setPlay(false);
		}
		
		
		myMan.updateZSpeed();
	}

	@Override
	protected void doFinish() {		
		// Busy is cleared even on cancel. The rest runs only on normal completion, and exited() is
		// reported only after a full entry.
		if (!myLocation.isBusy())
			AppLog.logSevere("DoorScript.doStart(), the door is NOT busy");
			
		myLocation.setBusy(false);
				
		if (!myIsCancelled) {
			myMan.setBigThreat(false);			
			
			if (myDoor.isOpened()) {
				// The door closes here only when the person was disposed while it stood open.
				if (myMan.isDisposed())					
					myDoor.setOpened(false);
			}
			
			if (myState == ENTERED)
				myMan.exited();		
		}
	}
	
	private Listener onWalkFinish = new Listener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			myWalkScript.onFinishSignal.remove(onWalkFinish);
			if (myWalkScript.isCancelled())
				return;
			
			if (myMan.getDirection() == 3) {
				// Entering: step 2 units past the entry z, then move the person into the door's
				// current clip at the same on-screen position. The point is converted through
				// global coordinates, and the door closes behind them.
				myMan.setWorldZ(z1 + 2);
				myState = ENTERING;
				myMan.setOutside(false);
				myEnteringTimer = 0;
				
				Point2 p = myTempPoint;
				p = myMan.localToGlobal(p);
				p = myDoor.getCurrentMc().globalToLocal(p);
				
				myMan.setDobX(p.getX());				
				myMan.setDobY(p.getY());
				
				if (myMan.getStreetLife().isChild(myMan))
					myMan.getStreetLife().removeActor(myMan);
				
				myDoor.addActor(myMan);
				
				myDoor.setOpened(false);
			}
			else {
				// Exiting: set z to the target, stop walking, close the door and finish as EXITED.
				myMan.setWorldZ(z2);
				myState = EXITED;
				myMan.getBody().stopAnimation();
				myMan.setOutside(true);
				myDoor.setOpened(false);
				
				finish();
			}
		}
	};
	
	private Point2 myTempPoint = new Point2(); 
	private float myExitingTimer = 0;
		
	@Override
	protected void doTick(float dt) {		
		// A disposed door halts all progress; the state is left as it is.
		if (myDoor.isDisposed()) {
			AppLog.logSevere("DoorScript.doTick(), the door is already disposed"); 
			return;
		}
		
		if (myState == ENTERING) {
			myEnteringTimer += dt;
			// Entering lasts 2000 ms of ticks; then the person leaves the door's actors and the
			// script finishes.
			if (myEnteringTimer > 2000) {
				myState = ENTERED;
				
				myDoor.removeActor(myMan);
				
				finish();
			}			
		}		
		

		if (myState == IDLE_EXIT) {
			myExitingTimer += dt;
			if (myExitingTimer > 100) {
				myState = WALK;				
				
				myMan.setOutside(true);
				
				myDoor.removeActor(myMan);
				myMan.getStreetLife().addActor(myMan);
				
				float z = myMan.getProjector().screenYToWorldZ(myDoor.enterScreenPoint.getY());
				
				myMan.setWorldZ(z);
				
				// Screen x is jittered within enterRadius of the entry point: 0.5 minus a value in
				// [0,1) lies in (-0.5, 0.5], so radius 10 gives an offset in (-10, 10].
				myMan.setScreenX((float) (myDoor.enterScreenPoint.getX() + myDoor.enterRadius*2*(0.5 - Math.random())));
				myMan.setScreenY(myDoor.enterScreenPoint.getY());
				
				
				myMan.setDirection(4);							
				
				myWalkScript = new ManVerticalWalkScript(myMan);
				myWalkScript.checkTargetOnTick = true;
				myWalkScript.setTargetX(myMan.getWorldX());
				myWalkScript.setTargetZ(z2);

				myWalkScript.onFinishSignal.add(onWalkFinish);				
				runSubScript(myWalkScript);
			}			
		}
	}

	@Override
	protected void doPlay(boolean play) {		
		if (!myMan.isDisposed())
			myMan.getBody().setPlay(play && (myState == WALK || myState == ENTERING));
	}

	public int getState() {
		return myState;
	}

	public Door getDoor() {
		return myDoor;
	}
}
