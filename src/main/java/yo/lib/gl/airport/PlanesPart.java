/*
 * Runs the airport's plane traffic once the plane atlas has loaded. A short timer launches either
 * a fly-by take-off or a landing approach, and a long timer sends a small plane taxiing; each
 * timer picks a new random delay when re-armed. Planes are created as children of the take-off or
 * taxi sub-part and given a sprite position, speed and direction, which is reversed when the wind
 * speed is positive. Each plane gets a tween whose finish listener disposes it, and flight
 * finishes also re-arm the short timer. Timers run only while attached and playing, and special
 * events q, w and e trigger each kind on demand.
 */
package yo.lib.gl.airport;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.actor.Actor;
import rs.lib.gl.actor.ActorWalkScript;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.gl.sprite.SpriteTreeDiskLoadTask;
import rs.lib.sound.DebugLabel;
import rs.lib.task.Task2;
import rs.lib.texture.SceneRenderer;
import rs.lib.timer.RsTimer;
import rs.lib.script.Script;
import rs.lib.util.ObjectUtils;
import rs.lib.util.RandomUtil;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapePart;

public class PlanesPart extends LandscapePart {
	public static final String[] planeNames = { "Aerobus1", "Aerobus2", "Aerobus3", "Boing1" };
	/**
	 * The counter is static, so plane sprite names stay unique across all instances.
	 */
	private static long planeCounter = 0;
	public static boolean disabled;
	private int flightCount;
	private DebugLabel planesSound;
	private SpriteTree atlas;
	/**
	 * On each short timer tick, the flight is counted and one flight is started.
	 */
	private Listener<Event> randomFlightEvent = (Event e) -> launchRandomFlight();
	private Runnable takeOffTask = new Runnable() {
		public void run() {
			PlanePart plane = createRandomPlane(takeOffPart);
			if (plane == null) return;
			startFlyBy(plane);
		}
	};

	/**
	 * Disposes the finished plane and re-arms the short timer, which chains the next flight.
	 */
	private Script.FinishListener onTakeOffFinished = (Script tween) -> {
		PlaneTween aTween = (PlaneTween)tween;
		aTween.getPlane().dispose();
		scheduleShortTimer();
	};

	private Runnable landTask = new Runnable() {
		public void run() {
			PlanePart plane = createRandomPlane(takeOffPart);
			if (plane == null) return;

			// add motion to plane:
			Actor s = plane.getPlaneSprite();
			boolean isWindBlowing = isWindBlowing();
			s.setScaleX(-1);
			s.setWorldX(-s.getWidth()/2);
			// The start y is 18 minus 50..120 before scaling, e.g. at vector scale 1 it lies
			// between -32 and -102.
			s.setWorldY((float)(18 - (50 + Math.random() * 70) * getVectorScale()));
			// flip horizontally when the wind blows
			s.setFlipX(isWindBlowing);
			// Planes with the Boing sound fly at 1.5*250*0.7 = 262.5, others at 350, times the
			// vector scale.
			s.xSpeed = (plane.hasBoingSound() ? 1.5f : 2) * 250 * 0.7f * getVectorScale();
			s.ySpeed = 56 * 1 * getVectorScale();
			if (isWindBlowing) {
				s.setWorldX(getLandscapeView().getLand().getWidth() + s.getWidth()/2);
				s.xSpeed = -s.xSpeed;
			}

			PlaneMotion motion = new PlaneMotion(plane);
			// PlanePart ticks the motion from the stage ticker.
			motion.startX = -s.getWidth()/2 - 200 * getVectorScale();
			float w = getLandscapeView().getLand().getWidth();
			motion.endX = w + s.getWidth()/2;
			motion.groundY = 18 * getVectorScale();
			motion.onFinishCallback = onFlightFinished;
			plane.setTween(motion);
		}
	};
	
	private Script.FinishListener onFlightFinished = (Script tween) -> {
		PlaneTween aTween = (PlaneTween)tween;
		aTween.getPlane().dispose();
		scheduleShortTimer();
	};
	
	private Listener taxiTimerEvent = new Listener() {
		public void onEvent(Object event) {
			onTaxiTimer((Event)event);
		}

		// The long timer re-arms itself on every tick, so taxiing repeats whether or not a plane
		// was created.
		public void onTaxiTimer(Event e) {
			runIfAtlasReady(taxiTask);
			scheduleLongTimer();
		}
	};
	
	private Runnable taxiTask = new Runnable() {
		public void run() {
			PlanePart plane = createRandomPlane(taxiPart);
			if (plane == null) return;

			Actor sprite = plane.getPlaneSprite();
			// Taxiing planes are drawn at two thirds size, mirrored like the flying ones through a
			// negative x scale.
			sprite.setScaleX(-0.6666666666666666f);
			sprite.setScaleY(0.6666666666666666f);

			boolean isFlipped = Math.random()<0.5f;

			// delta extends the path beyond each edge and is also used as the fade width.
			float delta = 100 * getVectorScale();
			ActorWalkScript motion = new ActorWalkScript(sprite);
			motion.startX = -sprite.getWidth()/2 - delta;
			LandPart land = getLandscapeView().getLand();
			motion.endX = land.getWidth() + sprite.getWidth()/2 + delta;
			motion.screenRange = land.getWidth();
			motion.fadeWidth = delta;

			sprite.setWorldX(motion.startX);
			sprite.xSpeed = 80 * getVectorScale();
			// Half of the taxis start at the right end and move left.
			if (isFlipped) {
				sprite.setWorldX(motion.endX);
				sprite.xSpeed = -sprite.xSpeed;
			}

			sprite.setWorldY(5 * getVectorScale());
			sprite.setFlipX(isFlipped);

			motion.onFinishCallback = onTaxiFinished;
			plane.setWalkTween(motion);
		}
	};

	private Script.FinishListener onTaxiFinished = (Script tween) -> {
		// This expects the actor's data to hold its PlanePart.
		PlanePart plane = (PlanePart)((ActorWalkScript)tween).getActor().data;
		plane.dispose();
	};

	private boolean firstRun = true;
	private LandscapePart taxiPart;
	private LandscapePart takeOffPart;
	private RsTimer longTimer;
	private RsTimer shortTimer;


	public PlanesPart(String id, String assetId) {
		super (id, assetId);
		
		flightCount = 0;
		shortTimer = new RsTimer(1000, 1);
		longTimer = new RsTimer(1000, 1);
		this.taxiPart = new LandscapePart("taxi_mc");
		add(taxiPart);
		this.takeOffPart = new LandscapePart("take_off");
		add(takeOffPart);
	}
	
	@Override
	protected Task2 doCreatePreloadTask() {
		String dir = myLandscape.getAssetsTextureDir() + "/planes";
		SceneRenderer r = getYoStage().getRenderer();
		SpriteTreeDiskLoadTask tick = new SpriteTreeDiskLoadTask(r, dir);
		tick.setOnFinishCallback(e -> {
			// atlas stays null until loading finishes, and runIfAtlasReady skips every plane task
			// until then.
			atlas = tick.getTree();
		});
		return tick;
	}
	
	@Override
	protected void doInit() {
		if (getSoundManager() != null) {
			planesSound = new DebugLabel(getSoundManager());
		}
	}

	protected void doDispose () {
		if(planesSound != null) {
			planesSound.release();
		}

		if(atlas != null) {
			atlas.dispose();
			atlas = null;
		}
	}

	@Override
	protected void doStart() {
	}

	protected void doAttach() {
		// Resetting firstRun makes the first flight after attach come after 1 s.
		firstRun = true;
		flightCount = 0;
		if (isPlay()) {
			scheduleShortTimer();
			scheduleLongTimer();
		}
		shortTimer.getTickSignal().add(randomFlightEvent);
		longTimer.getTickSignal().add(taxiTimerEvent);
	}
	
	protected void doDetach() {
		shortTimer.getTickSignal().remove(randomFlightEvent);
		longTimer.getTickSignal().remove(taxiTimerEvent);
		shortTimer.stop();
		longTimer.stop();
	}
	
	/**
	 * Pausing stops both timers, and resuming re-arms them with fresh random delays.
	 */
	protected void doPlay(boolean value) {
		if (planesSound != null)planesSound.setEnabled(value);
		if (!value) {
			shortTimer.stop();
			longTimer.stop();
		} else {
			scheduleShortTimer();
			scheduleLongTimer();
		}
	}

	protected boolean doSpecialEvent(String eventName) {
		boolean value = true;
		// Returns true when the event name is q, w or e, even if the atlas was not ready and
		// nothing ran.
		if(ObjectUtils.equal(eventName,"q")) runIfAtlasReady(takeOffTask);
		else if(ObjectUtils.equal(eventName,"w")) runIfAtlasReady(landTask);
		else if(ObjectUtils.equal(eventName,"e")) runIfAtlasReady(taxiTask);
		else value = false;
		
		return value;
	}


	public SpriteTree getAtlas() {
		return atlas;
	}
	
	private void launchRandomFlight() {
		flightCount++;
		double random = Math.random();
		if(random < 0.5) {
			runIfAtlasReady(takeOffTask);
		}
		else {
			runIfAtlasReady(landTask);
		}
	}

	private boolean isWindBlowing() {
		return stageModel.getWindSpeed2d() > 0;
	}

	private PlanePart createRandomPlane(LandscapePart part) {
		// Math.random() is below 1, so floor(r*4) gives an index from 0 to 3.
		int index = (int) Math.floor(Math.random() * planeNames.length);
		return addPlane(part, planeNames[index]);
	}

	public void startTakeOff() {
		// Unlike startFlyBy, this always uses Aerobus1, starts at scaled x 400 and fixes lift-off
		// 400 before the middle.
		PlanePart plane = addPlane(takeOffPart, planeNames[0]);
		Actor sprite = plane.getPlaneSprite();
		sprite.setScaleX(-1);
		sprite.setWorldX(400 * getVectorScale());
		sprite.setWorldY(18 * getVectorScale());
		sprite.xSpeed = 595 * getVectorScale();
		sprite.ySpeed = 0;

		PlaneTakeOff motion = new PlaneTakeOff(plane);
		motion.setFlyStartDistance(-400);
		// PlanePart ticks the motion from the stage ticker.
		motion.zoneStart = -sprite.getWidth()/2;
		float w = getLandscapeView().getLand().getWidth();
		motion.zoneEnd = w + sprite.getWidth()/2;
		motion.altitudeRange = 200 * getVectorScale();
		motion.onFinishCallback = onTakeOffFinished;
		
		plane.setTakeOffTween(motion);
	}

	private void startFlyBy(PlanePart plane) {
		Actor sprite = plane.getPlaneSprite();
		boolean isWindBlowing = isWindBlowing();

		sprite.setScaleX(-1);
		sprite.setWorldX(-sprite.getWidth()/2);
		sprite.setWorldY(18 * getVectorScale());
		// flip horizontally when the wind blows
		sprite.setFlipX(isWindBlowing);

		sprite.xSpeed = 595 * getVectorScale();
		sprite.ySpeed = 0;
		LandPart land = getLandscapeView().getLand();
		if (isWindBlowing) {
			sprite.setWorldX(land.getWidth() + sprite.getWidth()/2);
			sprite.xSpeed = -sprite.xSpeed;
		}

		PlaneTakeOff motion = new PlaneTakeOff(plane);
		// PlanePart ticks the motion from the stage ticker.
		motion.zoneStart = -sprite.getWidth()/2;
		float w = land.getWidth();
		motion.zoneEnd = w + sprite.getWidth()/2;
		motion.altitudeRange = 400 * getVectorScale();
		motion.onFinishCallback = onTakeOffFinished;
		plane.setTakeOffTween(motion);
	}

	private void scheduleShortTimer() {
		// While disabled, or while AppLog file logging or profiling is on, no new delay is set and
		// the timer is not started.
		if (disabled || AppLog.fileLogging || AppLog.profiling) return;
		long delay = (long)RandomUtil.random(5000, 20000);	
		// After more than five flights the gap widens to 20-60 s, and the very first schedule
		// overrides both with 1 s.
		if (this.flightCount > 5) delay = (long)RandomUtil.random(20000, 60000);

		if (this.firstRun) {
		    this.firstRun = false;
		    delay = 1000;
		}
		shortTimer.setDelay(delay);
	    shortTimer.start();
	}

	private void scheduleLongTimer() {
		if (disabled || AppLog.fileLogging) return;
		long delay = (long)RandomUtil.random(30000, 120000);
		// After more than five flights the taxi gap narrows from 30-120 s to 20-60 s.
		if (flightCount > 5) delay = (long)RandomUtil.random(20000, 60000);

		longTimer.setDelay(delay);
		longTimer.start();
	}

	public PlanePart addPlane(LandscapePart part, String type) {
		String name = "plane" + (planeCounter++) + "_mc";
		PlanePart plane = new PlanePart(type);

		// If the added plane has no sprite, it is removed again and null is returned; the random
		// creators check for this.
		part.add(plane);
		Actor sprite = plane.getPlaneSprite();
		if(sprite == null) {
			part.remove(plane);
			plane = null;
		}
		else {
			sprite.name = name;
		}
		return plane;
	}
	
	private void runIfAtlasReady(Runnable task) {
		// Plane tasks need the loaded atlas, so before it loads this call does nothing.
		if(this.atlas == null) return;
		task.run();
	}
	
	public LandscapePart getTakeOffPart() {
		return takeOffPart;
	}

	public DebugLabel getPlanesSound() {
		return planesSound;
	}

}
