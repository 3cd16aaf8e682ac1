/*
 * Walks a man along a list of StreetLocations, always toward the head of myRoute.
 * startNextRouteSegment picks a gate exit, gate entry, street walk, avenue walk, vertical walk or
 * horizontal walk for the next location. After walks and gate exits, the head is removed and
 * selected as the man's location. Then the next segment starts, or the script finishes once the
 * list is empty. On a natural finish, exited() is reported only if the last location's anchor was
 * 1 or 2.
 */
package yo.lib.gl.town.man;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.script.Script;

import yo.lib.gl.town.creature.ProfileWalkScript;
import yo.lib.gl.town.creature.StreetWalkScript;
import yo.lib.gl.town.street.Avenue;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLocation;

public class ManRouteScript extends ManScript {

	private Listener<Event> onStreetWalkFinish = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			Script script = ((Script.ScriptEvent) e).script;

			// Each listener detaches itself before the cancel check, so a cancelled walk leaves no
			// listener behind.
			script.onFinishSignal.remove(this);
			if (script.isCancelled()) return;

			if (myMan.isDisposed()) return;
			myMan.selectStreetLocation(myRoute.remove(0));

			if (myRoute.size() == 0) {
				finish();
			} else {
				startNextRouteSegment();
			}
		}

	};

	private Listener<Event> onAvenueWalkFinish = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			Script script = ((Script.ScriptEvent) e).script;
			script.onFinishSignal.remove(this);
			if (script.isCancelled()) return;

			if (myMan.isDisposed()) return;
			myMan.selectStreetLocation(myRoute.remove(0));
			if (myRoute.size() == 0) {
				finish();
			} else {
				startNextRouteSegment();
			}
		}
	};

	private Listener<Event> onVerticalWalkFinish = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			Script manScript = ((Script.ScriptEvent) e).script;
			manScript.onFinishSignal.remove(onVerticalWalkFinish);
			if (manScript.isCancelled()) return;
			myMan.selectStreetLocation(myRoute.remove(0));
			if (myRoute.size() == 0) {
				finish();
			} else {
				startNextRouteSegment();
			}
		}
	};
	private Listener<Event> onHorizontalWalkFinish = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			Script manScript = ((Script.ScriptEvent) e).script;
			manScript.onFinishSignal.remove(onHorizontalWalkFinish);
			if (manScript.isCancelled()) return;
			myMan.selectStreetLocation(myRoute.remove(0));
			if (myRoute.size() == 0) {
				finish();
			} else {
				startNextRouteSegment();
			}
		}
	};
	private Listener<Event> onExitEntrance = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			Script s = ((Script.ScriptEvent) e).script;
			s.onFinishSignal.remove(this);
			if (s.isCancelled()) return;
			afterExitEntrance();
		}

	};
	public boolean startFromCurrentLocation = false;
	private ArrayList<StreetLocation> myRoute;
	private boolean myEndIsExit = true;

	public ManRouteScript(Man man, ArrayList<StreetLocation> route) {
		super(man);
		// An empty route is only logged; it is still stored.
		if (route.size() == 0) {
			AppLog.logSevere("ManRouteScript(), route is empty");
		}
		myRoute = route;
	}

	@Override
	protected void doStart() {
		// Read from the final entry before any entry is removed, since segments consume the list
		// from the front.
		StreetLocation lastLocation = myRoute.get(myRoute.size() - 1);
		myEndIsExit = lastLocation.anchor == 2 || lastLocation.anchor == 1;
		if (startFromCurrentLocation) {
			startNextRouteSegment();
		} else {
			// Unless startFromCurrentLocation is set, the first entry is the start point. It is
			// removed and selected (only if it differs from the man's location), so the first walk
			// targets the second entry.
			StreetLocation start = myRoute.remove(0);
			if (myMan.streetLocation != start) {
				myMan.selectStreetLocation(start);
			}
			startNextRouteSegment();
		}
	}

	@Override
	protected void doFinish() {
		if (!myMan.isDisposed()) {
			myMan.getBody().stopAnimation();
		}
		if (!myIsCancelled) {
			if (myEndIsExit) myMan.exited();
		}
	}

	private void startNextRouteSegment() {
		if (myRoute.size() == 0) {
			AppLog.logSevere("startNextPathSegment(), myPath is empty");
			return;
		}
		// In profiling builds a detached StreetLife throws. Otherwise the failure is reported and
		// the segment still starts.
		if (!myMan.getStreetLife().isAttached()) {
			String msg = "StreetLife is not attached, man=" + myMan + ", man.parent=" + myMan.parent;
			if (BuildFlags.profilingEnabled) {
				throw new RuntimeException(msg);
			} else {
				AppLog.assertFailed(msg);
			}
		}
		StreetLocation nextStreetLocation = myRoute.get(0);
		// Leaving a gate comes first. If the gate gives no exit script, afterExitEntrance takes
		// the next location at once.
		if (myMan.streetLocation instanceof GateLocation) {
			Script exitScript = ((GateLocation) myMan.streetLocation).createExitScript(myMan, nextStreetLocation.z);
			if (exitScript == null) {
				afterExitEntrance();
			} else {
				exitScript.onFinishSignal.add(onExitEntrance);
				runSubScript(exitScript);
			}
		} else if (nextStreetLocation instanceof GateLocation) {
			GateLocation entrance = (GateLocation) nextStreetLocation;
			// A busy gate replaces the whole remaining route with one random entrance of the
			// gate's street. The entrance is chosen with 1 when the man's direction is 1 and with
			// 2 otherwise, and the next segment is then planned toward it.
			if (entrance.isBusy()) {
				myRoute.clear();
				Street street = (Street) nextStreetLocation.road;
				StreetLocation streetLocation = myMan.getStreetLife().getMenController().randomiseStreetEntrance(street, myMan.getDirection() == 1 ? 1 : 2);
				myRoute.add(streetLocation);
				startNextRouteSegment();
			} else {
				Script enterScript = entrance.createEnterScript(myMan);
				// The enter script runs on the man rather than as a sub-script, and no listener is
				// added, so this branch does not advance myRoute.
				myMan.runScript(enterScript);
			}
		} else {
			if (myMan.streetLocation != null && myMan.streetLocation.road instanceof Street) {
				Street street = (Street) myMan.streetLocation.road;			
				// On a street the walk targets the next x. For an avenue target with a NaN x, x is
				// taken from the avenue at the man's current Z. If x stays NaN, the code falls
				// through to the checks below.
				float targetX = nextStreetLocation.x;
				if (nextStreetLocation.road instanceof Avenue) {
					Avenue streetRoad = (Avenue) nextStreetLocation.road;
					if(Float.isNaN(targetX)) targetX = streetRoad.getXForZ(myMan.getWorldZ(), nextStreetLocation.direction);
				}
				if(!Float.isNaN(targetX)){
					StreetWalkScript streetWalkScript = new StreetWalkScript(myMan, street);
					streetWalkScript.autoExit = false;
					streetWalkScript.setTargetAnchor(nextStreetLocation.anchor);
					streetWalkScript.setTargetX(targetX);
					streetWalkScript.checkTargetOnTick = true;
					streetWalkScript.onFinishSignal.add(onStreetWalkFinish);
					runSubScript(streetWalkScript);
					return;
				}
			}
			if(myMan.streetLocation != null && myMan.streetLocation.road instanceof Avenue){
				Avenue avenue = (Avenue) myMan.streetLocation.road;			
				// On an avenue, a NaN target Z toward a street becomes a random Z on that street.
				// The direction becomes 3 when walking to a larger Z and 4 otherwise, and the
				// target X is the avenue's X at that Z for that direction.
				float targetZ = nextStreetLocation.z;
				if (nextStreetLocation.road instanceof Street) {
					Street street = (Street) nextStreetLocation.road;
					if(Float.isNaN(targetZ)) targetZ = street.randomiseZ();
				}
				myMan.setDirection(targetZ > myMan.getWorldZ() ? 3 : 4);
				ManAvenueWalkScript avenueWalkScript = new ManAvenueWalkScript(myMan, avenue);
				avenueWalkScript.setTargetZ(targetZ);
				avenueWalkScript.setTargetX(avenue.getXForZ(targetZ, myMan.getDirection()));
				avenueWalkScript.checkTargetOnTick = true;
				avenueWalkScript.onFinishSignal.add(onAvenueWalkFinish);
				runSubScript(avenueWalkScript);
			} else if (myMan.getWorldZ() != nextStreetLocation.z && !Float.isNaN(nextStreetLocation.z)) {
				if(myMan.getWorldX() != nextStreetLocation.x && !Float.isNaN(nextStreetLocation.x)){
					AppLog.logSevere("both z and x do not match");
				} else {
					ManVerticalWalkScript verticalWalkScript = new ManVerticalWalkScript(myMan);
					verticalWalkScript.checkTargetOnTick = true;
					verticalWalkScript.setTargetZ(Float.isNaN(nextStreetLocation.z) ? myMan.streetLocation.z: nextStreetLocation.z);		
					verticalWalkScript.onFinishSignal.add(onVerticalWalkFinish);
					runSubScript(verticalWalkScript);
				}
			} else if(myMan.getWorldX() != nextStreetLocation.x && !Float.isNaN(nextStreetLocation.x)){
				if(myMan.getWorldZ() != nextStreetLocation.z && !Float.isNaN(nextStreetLocation.z)){
					AppLog.logSevere("both z and x do not match");
				} else {
					ProfileWalkScript horizontalWalkScript = new ProfileWalkScript(myMan);
					horizontalWalkScript.checkTargetOnTick = true;
					horizontalWalkScript.setTargetX(Float.isNaN(nextStreetLocation.x) ? myMan.streetLocation.x : nextStreetLocation.x);
					horizontalWalkScript.onFinishSignal.add(onHorizontalWalkFinish);
					runSubScript(horizontalWalkScript);
				}
			}
		}
	}

	private void afterExitEntrance() {
		// Consumes the location reached after a gate exit. If that empties the route, it logs and
		// finishes.
		StreetLocation nextStreetLocation = myRoute.remove(0);
		myMan.selectStreetLocation(nextStreetLocation);

		if (myRoute.size() == 0) {
			AppLog.logSevere("ManRouteScript.onDoorwayScriptFinish(), myPath.length == 0, finish");
			finish();
		} else {
			startNextRouteSegment();
		}
	}
}
