/*
 * Keeps up to two animated animals walking across a landscape. Role 0 is counted as a horse and
 * role 1 as a cow, and each role has its own frame source supplied by the landscape. On attach the
 * part fetches both sources, schedules a delayed request when the role 0 source is missing, and
 * adds one animal at once if the season allows. A one-shot spawn timer is re-armed by
 * updateNextSpawn after each spawn, exit, play change, day change or source arrival. Each child
 * acquires frames from its role's source, and that source is released when the child exits or is
 * removed.
 */
package yo.lib.gl.stage.landscape.parts.horse;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.core.BuildFlags;
import rs.lib.core.DisplayDensity;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.Task2;
import rs.lib.timer.RsTimer;
import rs.lib.gl.display.MovieClipVectorSource;
import rs.lib.task2.LoadTask;
import rs.lib.texture.AnimatedSprite;
import rs.lib.util.ObjectUtils;
import rs.lib.util.RandomUtil;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

public class WalkingHorsesPart extends LandscapePart {
	public ArrayList<HorseWalkingArea> areas;
	public float distanceScale = 1;
	private MovieClipVectorSource[] mySources = new MovieClipVectorSource[2];
	private int myRoleToPreload = -1;
	private int myCowCount = 0;
	private int myHorseCount = 0;
	private LoadTask myRolesLoadedTask;
	/**
	 * Counts ready callbacks from the two sources requested in doCreatePreloadTask, and completes
	 * the preload task on the second one.
	 */
	private MovieClipVectorSource.ReadyListener onRoleLoaded = new MovieClipVectorSource.ReadyListener() {
		@Override
		public void onReady(MovieClipVectorSource source) {
			myRoleLoadedCount++;
			if (myRoleLoadedCount == 2) myRolesLoadedTask.done();
		}
	};
	private int myRoleLoadedCount = 0;
	private static final long FIRST_PRELOAD_IGNITION_DELAY = 1000;
	private static final long SECOND_PRELOAD_IGNITION_DELAY = 1000;
	private RsTimer myPreloadIgnitionTimer;
	private RsTimer mySpawnTimer;

	public WalkingHorsesPart(String name) {
		this(name, null);
	}

	public WalkingHorsesPart(String name, String loadName) {
		super(name, loadName);
		if (BuildFlags.debugMode) {
		}
		setDistance(1000);
		myPreloadIgnitionTimer = new RsTimer(FIRST_PRELOAD_IGNITION_DELAY, 1);
		mySpawnTimer = new RsTimer(1000, 1);
	}

	@Override
	protected void doDispose() {
		mySources = null;
	}

	@Override
	protected Task2 doCreatePreloadTask() {
		Task2 task = null;
		if (AppLog.fileLogging || AppLog.profiling) {
			myRolesLoadedTask = new LoadTask();
			getLandscape().requestHorseSource(0, onRoleLoaded);
			getLandscape().requestHorseSource(1, onRoleLoaded);
			task = myRolesLoadedTask;
		}
		return task;
	}

	@Override
	protected void doAttach() {
		int role = Math.random() < 0.5 ? 0 : 1;
		if (WalkingHorsePart.DEBUG_WALK_IN) {
			role = 1;
		}
		mySources[0] = myLandscape.getHorseSource(0);
		mySources[1] = myLandscape.getHorseSource(1);
		// Only the role 0 source is checked. When it is absent, the randomly chosen role is
		// requested after the first ignition delay, and onMovieClipVectorSourceReady stores it on
		// arrival.
		if (mySources[0] == null) {
			if (role == -1) {
				AppLog.assertFailed("role is -1");
			}
			myRoleToPreload = role;
			myPreloadIgnitionTimer.getTickSignal().add(tickIgnitePreload);
			myPreloadIgnitionTimer.start();
		}
		// Adds one animal immediately only outside winter, when at least one source is present and
		// file logging is off.
		if (canLive() && haveSource() && !AppLog.fileLogging) {
			saturate();
		}
		// The tick listener is added before updateNextSpawn so that a timer started there actually
		// spawns.
		mySpawnTimer.getTickSignal().add(tickSpawn);
		updateNextSpawn();
	}

	@Override
	protected void doDetach() {
		// Children are removed first so their sources are released before the timers are torn
		// down.
		removeAllChildren();
		myPreloadIgnitionTimer.getTickSignal().remove(tickIgnitePreload);
		myPreloadIgnitionTimer.stop();
		mySpawnTimer.getTickSignal().remove(tickSpawn);
		mySpawnTimer.stop();
	}

	@Override
	protected void doPlay(boolean play) {
		// Pausing stops the countdown; resuming re-evaluates whether a spawn is due, since the
		// child count or the season may have changed meanwhile.
		mySpawnTimer.setRunning(play);
		if (play) {
			updateNextSpawn();
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// A day change can switch into or out of winter, which decides whether animals may stay.
		if (haveSource()) {
			if (delta.all || delta.day) {
				totalUpdate();
			}
		}
	}

	@Override
	protected boolean doSpecialEvent(String event) {
		boolean handled = false;
		if ("q".equals(event)) {
			spawn();
			handled = true;
		}
		return handled;
	}

	/**
	 * Called by a child leaving the scene. Its role's source is released before the child is
	 * disposed, and updateNextSpawn may re-arm the timer because the count has dropped.
	 */
	void onExit(WalkingHorsePart m) {
		mySources[m.getHorse().getRole()].release();
		m.dispose();
		updateNextSpawn();
	}

	private Listener<Event> tickIgnitePreload = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (myRoleToPreload == -1) {
				AppLog.logSevere("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped");
				return;
			}
			myLandscape.requestHorseSource(myRoleToPreload, onMovieClipVectorSourceReady);
		}
	};

	/**
	 * Does nothing when the landscape already holds that role's source. Otherwise it re-arms the
	 * ignition timer with the shorter debug delay when in debug mode, using the same
	 * dispose-then-start sequence as updateNextSpawn.
	 */
	private void scheduleSecondRolePreload(int role) {
		if (role == -1) {
			AppLog.assertFailed("scheduleSecondRolePreload() role is -1, skipped");
			return;
		}
		if (myLandscape.getHorseSource(role) != null) return;
		myRoleToPreload = role;
		long d = SECOND_PRELOAD_IGNITION_DELAY;
		if (BuildFlags.debugMode) {
			d = 100;
		}
		myPreloadIgnitionTimer.setDelay(d);
		myPreloadIgnitionTimer.dispose();
		myPreloadIgnitionTimer.start();
	}

	private MovieClipVectorSource.ReadyListener onMovieClipVectorSourceReady = new MovieClipVectorSource.ReadyListener() {

		@Override
		public void onReady(MovieClipVectorSource mcSource) {
			// Late arrivals after detach are ignored. The pending role is cleared after storing so
			// that a later tick does not request it again.
			if (!myIsAttached) return;
			if (mcSource == null) return;
			if (myRoleToPreload == -1) {
				AppLog.logSevere("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped");
				return;
			}
			mySources[myRoleToPreload] = mcSource;
			if (myRoleToPreload == 0) {
			}
			myRoleToPreload = -1;
			if (!canLive()) return;
			updateNextSpawn();
		}
	};

	private Listener<Event> tickSpawn = e -> {
		if (AppLog.fileLogging) return;
		spawnEntrance();
		updateNextSpawn();
	};

	private void totalUpdate() {
		if (!canLive()) {
			removeAllChildren();
		}
		updateNextSpawn();
	}

	/**
	 * Animals may live in any season except winter.
	 */
	private boolean canLive() {
		return !ObjectUtils.equal(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER);
	}

	private void spawnEntrance() {
		WalkingHorsePart part = addHorsePart();
		part.walkIn();
	}

	private void spawn() {
		WalkingHorsePart part = addHorsePart();
		if (part == null) return;
		part.randomisePositionDirection();
		part.browse();
	}

	private void updateNextSpawn() {
		boolean horseLoaded = (mySources[0] != null);
		// Example: with role 0 loaded and two areas, maxCount is 2. With one area whose left and
		// right entrances are equal it is also 2; with one area and distinct entrances, or with no
		// role 0 source, it is 1.
		int maxCount = horseLoaded && (areas.size() != 1 || areas.get(0).leftEntrance == areas.get(0).rightEntrance)
				? 2
				: 1;
		boolean should = isPlay() && haveSource() && canLive();
		if (should) {
			if (myChildren.size() >= maxCount) {
				should = false;
			}
		}
		// Acts only when the wanted state differs from the timer's state, so a running countdown
		// is not restarted. The first spawn waits 1000 ms; later ones wait 10 to 60 seconds, e.g.
		// a random 23.4 gives 23400 ms.
		if (should != mySpawnTimer.isRunning()) {
			if (!should) mySpawnTimer.stop();
			else {
				long delay = 1000;
				if (myChildren.size() > 0) {
					delay = (long)(RandomUtil.random(10, 60) * 1000);
				}
				if (!AppLog.fileLogging) {
					mySpawnTimer.setDelay(delay);
					mySpawnTimer.dispose();
					mySpawnTimer.start();
				}
			}
		}
	}

	/**
	 * Adds exactly one walking-in animal, because the loop runs once.
	 */
	private void saturate() {
		boolean canHorse = mySources[0] != null;
		if (WalkingHorsePart.DEBUG_WALK_IN) {
		}
		if (canHorse && areas.size() == 1) {
		}
		for (int i = 0; i < 1; i++) {
			addHorsePart().walkIn();
		}
		if (AppLog.verboseAnalytics) {
		}
	}

	private void removeAllChildren() {
		if (haveSource()) {
			WalkingHorsePart part;
			// The loop ends only if dispose takes the part out of myChildren; each pass releases
			// the source of the last child's role.
			while (myChildren.size() != 0) {
				part = (WalkingHorsePart) myChildren.get(myChildren.size() - 1);
				int role = part.getHorse().getRole();
				mySources[role].release();
				part.dispose();
			}
		}
	}

	private WalkingHorsePart addHorsePart() {
		WalkingHorsePart m = null;
		int role;
		HorseWalkingArea mainArea;
		// The first child's area is the one a new animal should avoid.
		if (myChildren.size() != 0) {
			m = (WalkingHorsePart) myChildren.get(0);
			mainArea = m.getArea();
		}
		else {
			mainArea = null;
		}
		int areaIndex = RandomUtil.randomInt(0, areas.size() - 1);
		HorseWalkingArea hw = areas.get(areaIndex);
		if (mainArea != null) {
			// With several areas, a pick equal to the main area is swapped to index 1, or to 0
			// when index 1 was the pick. Example: with three areas and the main area at index 1, a
			// pick of 1 becomes 0.
			if (hw == mainArea && areas.size() > 1) {
				areaIndex = areaIndex == 0 ? 1 : 0;
				hw = areas.get(areaIndex);
			}
		}
		boolean horseLoaded = (mySources[0] != null);
		boolean cowLoaded = (mySources[1] != null);
		// Once one cow exists the random cow branch is closed, but a missing role 0 source still
		// forces role 1. The counters only grow in this class, so a count of 2 marks the second
		// horse made since construction.
		if (myCowCount == 1) {
			cowLoaded = false;
		}
		if (!horseLoaded) role = 1;
		else role = 0;
		if (!horseLoaded || (Math.random() < 0.5 && cowLoaded)) {
			role = 1;
			myCowCount++;
		}
		else {
			myHorseCount++;
		}
		m = createHorsePart(role, hw);
		if (m != null) {
			add(m);
			int color = 0xFFFFFF;
			// Names and tints are chosen by horse count, a 5 % random roll and the weekend, with
			// the weekend overriding the others.
			if (role == 0) {
				m.setName("Millie");
				if (myHorseCount == 2) {
					m.setName("Franky");
					color = 0xE5E4E4;
				}
				if (Math.random() < 0.05f) {
					m.setName("Oilly");
					color = 0x555555;
				}
				if (stageModel.momentModel.day.isWeekend()) {
					m.setName("Billy");
					color = 0xBF9260;
					if (myHorseCount == 2) {
						m.setName("Washy");
						color = 0xEDBE8A;
					}
				}
			}
			else if (role == 1) {
				m.setName("Marfa");
			}
			m.setColor(color);
		}
		return m;
	}

	/**
	 * Returns null when neither source is present and throws when acquire yields no frame set.
	 */
	public WalkingHorsePart createHorsePart(int role, HorseWalkingArea hw) {
		WalkingHorsePart m;
		if (!haveSource()) {
			AppLog.logSevere("WalkingHorsesPart.addHorsePart(), source missing, skipped");
			return null;
		}
		AnimatedSprite[] mcSet = mySources[role].acquire();
		if (mcSet == null) {
			throw new RuntimeException("mcSet is null");
		}
		int n = myChildren.size();
		m = new WalkingHorsePart(this, hw, role, mcSet, "horse" + (n + 1));
		m.setDistance(myDistance);
		int sceneDpiId = mcSet[0].getTextures()[0].getBaseTexture().getDpiId();
		// The texture's density scale is divided by that of density id 1, and an id of -1 means
		// scale 1. Example: scales of 2 and 1 give textureScale 2, so a distanceScale of 1 becomes
		// 0.5.
		float textureScale = sceneDpiId == -1 ? 1 : DisplayDensity.instance.getScale(sceneDpiId) / DisplayDensity.instance.getScale(1);
		Horse horse = m.getHorse();
		m.setDistanceScale(distanceScale / textureScale);
		// World Y is the area's y scaled by the part's vector scale.
		horse.setWorldY(getVectorScale() * hw.y);
		if (hw.locationTransform != null) {
			horse.setLocationTransform(hw.locationTransform);
		}
		return m;
	}

	private boolean haveSource() {
		return mySources[0] != null || mySources[1] != null;
	}
}
