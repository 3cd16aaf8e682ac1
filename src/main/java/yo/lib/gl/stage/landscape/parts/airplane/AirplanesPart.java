/*
 * Spawns airplanes at random intervals and keeps the list of live ones. doInit builds a
 * DelayScript on the stage ticker, and doAttach schedules the first spawn. Each finished delay
 * spawns a plane and schedules the next, so exactly one spawn is pending at a time. Each plane is
 * removed from myPlanes by its disposed event. doDetach cancels the pending spawn and disposes
 * every remaining plane. The special event "spawnAirplane" spawns a plane at once.
 */
package yo.lib.gl.stage.landscape.parts.airplane;

import java.util.ArrayList;

import rs.lib.DirectionMath;
import rs.lib.AppLog;
import rs.lib.FloatRange;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.actor.ActorEvent;
import rs.lib.script.DelayScript;
import rs.lib.time.FrameClock;
import rs.lib.util.ObjectUtils;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapePart;

public class AirplanesPart extends LandscapePart {
	/**
	 * Bounds for the random value passed to DelayScript.setDelay before each spawn.
	 */
	private static final FloatRange DELAY_RANGE = new FloatRange(5000f, 480000f);
	private Airplane myDebugPlane;
	protected DelayScript myDelayScript;
	private Listener onDelay = new Listener<Event>() {
		@Override
		public void onEvent (Event e) {
			// A finish event from a cancelled delay must neither spawn nor reschedule.
			if (myDelayScript.isCancelled()) return;
			spawn();
			scheduleSpawn();

		}
	};
	private Listener onPlaneDisposed = new Listener<Event>() {

		@Override
		public void onEvent (Event event) {
			// Unsubscribes before removal; an untracked plane is only logged.
			LandscapeActor plane = (LandscapeActor) ((ActorEvent) event).actor;
			plane.onDisposed.remove(onPlaneDisposed);
			int index = myPlanes.indexOf(plane);
			if (index == -1) {
				AppLog.logSevere("plane not found");
			} else {
				myPlanes.remove(index);
			}

		}
	};
	public FloatRange yRange = new FloatRange(500, 850);
	public FloatRange distanceRange = new FloatRange(400, 2500);
	public float identityDistance = 1000;
	public float identityScale = 0.5f;
	public int color = 0xC0AC89;
	private ArrayList<Airplane> myPlanes = new ArrayList<>();
	protected FloatRange myDelayRange = null;

	public AirplanesPart () {
		// myDelayRange is protected, so subclasses can swap in a different spawn interval.
		myDelayRange = DELAY_RANGE;
	}

	@Override
	protected void doInit () {

		FrameClock ticker = getStageModel().ticker;
		// The 1000 delay is a placeholder; scheduleSpawn sets a random delay before every start.
		myDelayScript = new DelayScript(1000L);
		myDelayScript.setTicker(ticker);
		myDelayScript.onFinishSignal.add(onDelay);
		myDelayScript.setPlay(true);
	}

	@Override
	protected void doDispose () {
		// Only unsubscribes; the script is expected to be cancelled already in doDetach.
		myDelayScript.onFinishSignal.remove(onDelay);
		myDelayScript = null;
	}

	@Override
	protected void doAttach () {
		scheduleSpawn();

	}

	@Override
	protected void doDetach () {
		if (myDelayScript.isRunning()) myDelayScript.cancel();
		int count = myPlanes.size();
		// count is captured up front, and the last element is always taken because each dispose
		// fires onPlaneDisposed, which shrinks myPlanes; indexing by i would skip planes.
		for (int i = 0; i < count; i++) {
			LandscapeActor actor = myPlanes.get(myPlanes.size() - 1);
			actor.dispose();
		}

	}

	protected void scheduleSpawn () {
		// Cancelling any running delay first keeps a single pending spawn.
		if (myDelayScript.isRunning()) myDelayScript.cancel();
		long delay = (long) RandomUtil.random(myDelayRange);
		myDelayScript.setDelay(delay);
		myDelayScript.start();
	}

	@Override
	protected boolean doSpecialEvent (String name) {
		if (ObjectUtils.equal(name, "spawnAirplane")) {
			spawn();
			return true;
		}
		return false;
	}

	public void spawn () {
		float py = RandomUtil.random(yRange);
		// yRange is in vector units, converted to world units by the part's vector scale.
		float wy = py * getVectorScale();

		DisplayObjectContainer mc = (DisplayObjectContainer) getYoStage().getTextureController().aircraftsTask.getTree().buildDisplayObject("AirplaneMc");
		Airplane plane = new Airplane(getLandscapeView(), mc);
		plane.setColor(color);
		plane.identityDistance = identityDistance;
		plane.identityScale = identityScale;
		plane.distance = RandomUtil.random(distanceRange);
		// Display scale is identityDistance / distance × identityScale: distance 2000 gives
		// 1000/2000 × 0.5 = 0.25.
		plane.setScale(plane.identityDistance / plane.distance * plane.identityScale);
		plane.autoSizeAndHitArea();
		plane.speed = 0.07f * getVectorScale();
		// Each manual up/down turn is 7.5 degrees in radians.
		plane.manualRotationSpeed = (float) (Math.PI / 180f * 7.5f);
		plane.setRotation(0);
		// Three in ten planes get a random tilt of up to ±5 degrees.
		if (Math.random() < 0.3) plane.setRotation((float) (RandomUtil.random(-5f, 5f) * Math.PI / 180));
		plane.setDirection(Math.random() < 0.5 ? DirectionMath.LEFT : DirectionMath.RIGHT);

		float x;
		// Starts half a width outside the side it flies from: RIGHT planes left of 0, LEFT planes
		// right of the land width.
		if (plane.getDirection() == DirectionMath.RIGHT) x = -plane.getWidth() / 2;
		else x = getLandscapeView().getLand().getWidth() + plane.getWidth() / 2;
		plane.setWorldX(x);
		plane.setWorldY(wy);

		DisplayObjectContainer container = getContentContainer();
		// Inserted into the content container according to its distance, so nearer and farther
		// scenery layer correctly.
		myLandscape.nestAtDistance(container, plane, plane.distance);

		myDebugPlane = plane;
		// The disposed listener is what keeps myPlanes in sync with live planes.
		plane.onDisposed.add(onPlaneDisposed);
		myPlanes.add(plane);

	}

}
