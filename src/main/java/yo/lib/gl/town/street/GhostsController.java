/*
 * Spawns short-lived ghost actors at randomly chosen vacant landscape points and, while the day is
 * notable date 1, keeps one double-scale "death" ghost that is recreated each time it finishes.
 * vectorPoints must be assigned before start, because doStart sizes the occupancy array from it.
 * Each spawn takes a point in myPointsTaken, and the finish listeners or disposal release it, so
 * no two ghosts share a point. Day changes from the stage model re-evaluate both the delay range
 * and whether the death ghost should exist.
 */
package yo.lib.gl.town.street;

import rs.lib.AppLog;
import rs.lib.FloatRange;
import rs.lib.Projector;
import rs.lib.display.DisplayObject;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.actor.ActorEvent;
import rs.lib.util.ArrayUtils;

import yo.lib.gl.effects.halloween.Ghost;
import yo.lib.gl.stage.landscape.LandscapePoint;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class GhostsController extends AbstractStreetSpawnController {
	public LandscapePoint[] vectorPoints = null;
	
	private static final boolean GHOSTS_ENABLED = false;
	private static final int IDENTITY_VOLUME_Z = 805;
	
	/**
	 * Chosen by updateDelayRange when the day is notable date 1; REGULAR_DELAY_RANGE is used on
	 * all other days.
	 */
	private static final FloatRange HALLOWEEN_DELAY_RANGE = new FloatRange(1000, 1000);
	private static final FloatRange REGULAR_DELAY_RANGE = new FloatRange(60000, 240000);
	
	private Ghost myDeath;
	private int myGhostCount = 0;
	/**
	 * Parallel to vectorPoints: entry i holds the ghost standing on point i, or null when that
	 * point is vacant.
	 */
	private Ghost[] myPointsTaken;
	
	public GhostsController(StreetLife streetLife) {
		super(streetLife);
	}

	protected void doStart() {
		updateDelayRange();
		// Has to be allocated before updateDeathLife, because spawnDeath may take a point from it.
		myPointsTaken = new Ghost[vectorPoints.length];
		updateDeathLife();
	}

	private void updateDelayRange() {
		myDelayRange = REGULAR_DELAY_RANGE;
		if (myHost.stageModel.getDay().isNotableDate(1)) {
			myDelayRange = HALLOWEEN_DELAY_RANGE;
		}
	}
	
	protected void doDispose() {
		if (myDeath != null) {
			disposeDeath();
		}
	}
	
	protected boolean doCanSpawn() {
		YoStageModel stageModel = myHost.stageModel;
		return false;
	}

	protected int doProvideSaturateCount() {
		return 1;
	}

	protected void doSpawn(boolean silent) {
		// Keeps at most four ordinary ghosts alive; spawnGhost raises the count and onGhostFinish
		// lowers it.
		if (myGhostCount < 4) {
			spawnGhost();
		}
	}
	
	private void spawnGhost() {
		AppLog.log("spawnGhost()");
		myGhostCount++;
		LandscapeView landscapeView = myHost.getLandscapeView();
		float scale = myHost.getVectorScale();
		String symbolName = Math.random() < 0.5 ? "Ghost2Symbol" : "Ghost1Symbol";
		DisplayObject displayObject = myHost.myActorsSpriteTree.buildDisplayObject(symbolName);
		Ghost ghost = new Ghost(landscapeView, displayObject, "ghost");
		ghost.autodispose = true;
		ghost.setBodyAlpha(0.1f);
		ghost.applyLightToFace = false;
		ghost.applyLightToBody = false;
		ghost.setZOrderUpdateEnabled(true);
		
		ghost.setProjector(myHost.projector);
		// Scales the base depth with the landscape, e.g. scale 2 gives 805 * 2 = 1610.
		ghost.identityVolumeZ = IDENTITY_VOLUME_Z * myHost.getVectorScale();
		ghost.lifeDelayMs = 15000;
		
		LandscapePoint point = takeRandomPoint(ghost);
		if (point == null) {
			AppLog.analyticsAssertAction("Ghost spawn skipped because no spawn points available.");
			return;
		}
		
		ghost.setWorldX(point.x * scale);
		// A NaN y on a point is placed at world y 0.
		ghost.setWorldY(Float.isNaN(point.y) ? 0 : point.y * scale);
		// The point's z is stored as a screen y, so the projector converts it to world depth.
		ghost.setWorldZ(ghost.getProjector().screenYToWorldZ(point.z * scale));
		
		myHost.getContentContainer().addChild(ghost);
		
		ghost.onFinish.add(onGhostFinish);
		ghost.start();
		
	}

	protected void doStageModelChange(YoStageModelDelta deltas) {
		if (deltas.all || deltas.day) {
			updateDelayRange();
			updateDeathLife();
		}
	}
	
	private void updateDeathLife() {
		
		YoStageModel stageModel = myHost.stageModel;
		boolean needDeath = stageModel.getDay().isNotableDate(1);
		// Acts only when the wanted state differs from the current one, so repeated day updates
		// neither duplicate nor drop the death ghost.
		if (needDeath != (myDeath != null)) {
			if (needDeath) {
				spawnDeath();
			}
			else {
				disposeDeath();
			}
		}
	}
	
	private void spawnDeath() {
		if (myDeath != null) {
			AppLog.analyticsAssertAction("myDeath is not null");
			return;
		}
		
		DisplayObject displayObject = myHost.getActorsSpriteTree().buildDisplayObject("DeathSymbol");
		myDeath = new Ghost(myHost.getLandscapeView(), displayObject, "death");
		myDeath.setZOrderUpdateEnabled(true);
		
		myDeath.identityVolumeZ = IDENTITY_VOLUME_Z * myHost.getVectorScale();
		myDeath.setProjector(myHost.projector);

		
		myHost.getContentContainer().addChild(myDeath);
		
			myDeath.onFinish.add(onDeathFinish);
		
		Projector projector = myHost.projector;
		float scale = myHost.getVectorScale();
		LandscapePoint point = takeRandomPoint(myDeath);
		if (point == null) {
			AppLog.analyticsAssertAction("Ghost spawn skipped because no spawn points available.");
			return;
		}
		
		myDeath.setWorldX(point.x * scale);
		myDeath.setWorldY(Float.isNaN(point.y) ? 0 : point.y * scale);
		myDeath.setWorldZ(projector.screenYToWorldZ(point.z * scale));
		// Picks direction 1 or 2 with equal chance.
		myDeath.setDirection(Math.random() < 0.5 ? 1 : 2);
		// Lifetime is 10 to 25 seconds; a random value of 0.4 gives (10 + 6) * 1000 = 16000 ms.
		myDeath.lifeDelayMs = (float)((10 + 15 * Math.random()) * 1000);
		myDeath.setScale(2);
		myDeath.start();
	}
	
	private void disposeDeath() {
		if (myDeath != null) {
			releasePoint(myDeath);
			// Removes the death ghost only if it is still attached to a parent.
			if (myDeath.parent != null) {
				myHost.getContentContainer().removeChild(myDeath);
			}
			myDeath.onFinish.remove(onDeathFinish);
			myDeath.dispose();
			myDeath = null;
		}
	}
	
	private LandscapePoint takeRandomPoint(Ghost ghost) {
		int index = randomiseVacantPointIndex();
		if (index == -1) {
			return null;
		}
		LandscapePoint point = vectorPoints[index];
		takePoint(index, ghost);
		return point;
	}
	
	/**
	 * Starts at a random index and scans forward with wraparound, returning the first vacant
	 * index; with length 5 and a start of 3 it checks 3, 4, 0, 1, 2.
	 */
	private int randomiseVacantPointIndex() {

		int index = ArrayUtils.randomIndex(vectorPoints);
		
		int length = vectorPoints.length;
		for(int i=0; i<length; i++) {

			if (myPointsTaken[index] == null) return index;
			
			index++;
			if (index == length) {
				index = 0;
			}
		}

		// After length steps the index has wrapped back to its start, which was already checked,
		// so an occupied slot here means every point is taken.
		if (myPointsTaken[index] != null) {
			index = -1;
		}
		return index;
	}
	
	private void takePoint(int i, Ghost ghost) {
		// A clash is only logged, and the new ghost still replaces the old occupant.
		if (myPointsTaken[i] != null) {
			AppLog.logSevere( "GhostsController.takePoint(), point already taken, index=" + i + ", ghost=" + ghost);
		}
		myPointsTaken[i] = ghost;
	}
	
	/**
	 * Matches by reference and clears only the first slot held by this ghost; it does nothing if
	 * the ghost holds no point.
	 */
	private void releasePoint(Ghost ghost) {
		int length = myPointsTaken.length;
		for(int i=0; i<length; i++) {
			if (ghost == myPointsTaken[i]) {
				myPointsTaken[i] = null;
				break;
			}
		}
	}
			
	private Listener<Event> onGhostFinish = new Listener<Event>() {
		public void onEvent(Event e) {
			// Relies on the finish event being an ActorEvent whose actor is the ghost that
			// finished.
			Ghost g = (Ghost)((ActorEvent)e).actor;
			g.onFinish.remove(onGhostFinish);
			g.dispose();
			releasePoint(g);
			myGhostCount--;
		}
	};
	
	private Listener<Event> onDeathFinish = new Listener<Event>() {
		public void onEvent(Event e) {
			releasePoint(myDeath);

			disposeDeath();
			// Recreates the death ghost with a new point and lifetime if the day is still notable
			// date 1.
			updateDeathLife();
		}
	};
}
