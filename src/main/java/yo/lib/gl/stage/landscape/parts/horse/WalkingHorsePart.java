/*
 * Shows one Horse in the landscape and drives it with scripts. On attach the horse is added to the
 * content container and tinted for the current light, and a one-shot timer is armed that makes it
 * walk out. Taps play a sound chosen by role, and a tap count steers the horse through standing
 * idle, flying and flapping its wings. Each control point of the horse is checked against the
 * walking area's borders, and the horse then turns or asks the host to remove it through an open
 * entrance. doAttach and doPlay use the timers and sound controller created in doStart, so start
 * has to come first.
 */
package yo.lib.gl.stage.landscape.parts.horse;

import rs.lib.core.color.ColorTransform;
import rs.lib.AppLog;
import rs.lib.DirectionMath;
import rs.lib.core.BuildFlags;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.gl.display.TapListener;
import rs.lib.gl.display.TargetAndAnchor;
import rs.lib.script.ScriptGroup;
import rs.lib.script.Script;
import rs.lib.texture.AnimatedSprite;
import rs.lib.texture.PointerEvent;
import rs.lib.util.RandomUtil;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.animals.horse.script.HorseBrowseScriptAlpha;
import yo.lib.gl.animals.horse.script.HorseFlyScript;
import yo.lib.gl.animals.horse.script.HorseHeadScript;
import yo.lib.gl.animals.horse.script.HorseStandIdleScript;
import yo.lib.gl.animals.horse.script.HorseTurnScript;
import yo.lib.gl.animals.horse.script.HorseWalkScript;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.sound.HorseSoundController;

public class WalkingHorsePart extends LandscapePart {
	public static Boolean DEBUG_WALK_IN = false;
	private Horse myHorse;
	private String myName = "Millie";
	private int myColor = 0xffffff;
	private float myDistanceScale = 1;
	private int myPressCount = 0;
	private TapListener myTapListener = new TapListener();
	private RsTimer myExitTimer;
	private RsTimer myResetPressCountTimer;
	private HorseWalkingArea myArea;
	private int myDisposeCount = 0;
	private HorseFlyScript myFlyScript;
	private float myStartFlyY;
	private WalkingHorsesPart myHost;
	private Point2 myTempPoint = new Point2();
	private HorseSoundController mySoundController;
	private HorseTurnScript myTurnScript;

	private TapListener.Handler2 onTap = new TapListener.Handler2() {
		@Override
		public void handle(PointerEvent e) {
			String soundPath = null;
			if (myHorse.getRole() == 0) {
				// Role 0 neighs on about 5% of taps and snorts otherwise. Role 1 moos. Any other
				// role leaves soundPath null.
				soundPath = Math.random() < 0.05 ? RandomUtil.pick(HorseSoundController.NEIGH) : RandomUtil.pick(HorseSoundController.SNORT);
			}
			else if (myHorse.getRole() == 1) {
				soundPath = RandomUtil.pick(HorseSoundController.MOO);
			}
			mySoundController.startSound(soundPath);
			
			// The one-shot 5000 timer is restarted on each tap, and when it fires
			// tickResetPressCount puts the count back to zero.
			myResetPressCountTimer.dispose();
			myResetPressCountTimer.start();
			myPressCount++;
			// The first tap starts an idle stand that looks toward the viewer. The second tap only
			// plays a sound. A third tap, or any tap while a fly script runs, goes to onPressFly.
			if (myPressCount <= 2 && myFlyScript == null) {
				if (myPressCount == 1) {
					HorseStandIdleScript s = new HorseStandIdleScript(myHorse);
					s.headDirection = 3;
					s.delay = 8000;
					s.onFinishCallback = onStandIdleFinish;
					myHorse.runScriptSmooth(s);
				}
			}
			else {
				onPressFly();
			}
		}
	};
	
	private Script.FinishListener onStandIdleFinish = new Script.FinishListener() {
		@Override
		public void onFinish(Script e) {
			if (!e.isCancelled()) {
				browse();
			}
		}
	};
	

	private Script.FinishListener onFlyScriptFinish = new Script.FinishListener() {
		@Override
		public void onFinish(Script e) {
			if (!e.isCancelled()) {
				// Flying ends with the count cleared, browsing resumed and the exit timer rearmed,
				// because onPressFly stopped that timer.
				myFlyScript = null;
				myPressCount = 0;
				browse();
				scheduleExit();
			}
		}
	};

	private Listener<Event> tickExit = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			walkOut();
		}
	};
	
	private Listener<Event> tickResetPressCount = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			myPressCount = 0;
		}
	};
	
	private Listener<Event> onHorseControlPoint = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			// Border checks are skipped while flying or turning, so a turn in progress is not
			// retriggered and a flying horse is not sent out.
			if (myFlyScript != null || myTurnScript != null) return;
			
			// Equal to the full hit-rect width set in doStart. Direction 1 is tested against the
			// left border and direction 2 against the right.
			float rightX = myHorse.vectorScale * 50;
			if (myHorse.getDirection() == 1) {
				if (myArea.leftEntrance) {
					// Example: with a scale of 2 and leftBorder 100, the horse exits once screenX
					// <= (100 - 50) * 2 = 100. Without a left entrance it turns once screenX - 100
					// < 200.
					if (myHorse.getScreenX() <= (myArea.leftBorder - myHorse.vectorScale * 50 / 2) * getVectorScale()) {
						exit();
					}
				}
				else {
					if (myHorse.getScreenX() - rightX < myArea.leftBorder * getVectorScale()) {
						turn();
					}
				}
			}
			else {
				if (myArea.rightEntrance) {
					if (myHorse.getScreenX() >= (myArea.rightBorder + myHorse.vectorScale * 50 / 2) * getVectorScale()) {
						exit();
					}
				}
				else {
					if (myHorse.getScreenX() + rightX > myArea.rightBorder * getVectorScale()) {
						turn();
					}
				}
			}
		}
	};
	
	private Script.FinishListener onTurnFinish = new Script.FinishListener() {
		@Override
		public void onFinish(Script e) {
			// Compared by identity, so a finish from an older script that turn() replaced cannot
			// clear the newer one.
			if (myTurnScript == e) {
				myTurnScript = null;
			}
			if (!e.isCancelled()) {
				browse();
			}
		}
	};

	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, AnimatedSprite[] sprites) {
		this(host, area, role, sprites, null, null);
	}

	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, AnimatedSprite[] sprites, String id) {
		this(host, area, role, sprites, id, null);
	}

	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, AnimatedSprite[] sprites, String id, String easingId) {
		super(id, easingId);
		myHost = host;
		myArea = area;
		setDistance(1000);
		myHorse = new Horse(role, sprites);
		myHorse.name = "horse";
	}
	
	// Life cycle
	protected void doStart () {
		mySoundController = new HorseSoundController(getSoundManager(), myHorse.getRole());
		// Maps the horse's screen x from 0..width onto -1..1. A horse at half the view width pans
		// to 0.
		mySoundController.providePan = () -> (myHorse.getScreenX()/getLandscapeView().getWidth()) * 2 - 1;
		myHorse.setScale(myDistanceScale * getVectorScale());
		myHorse.vectorScale = getVectorScale();
		float hitWidth =  myHorse.vectorScale * 50;
		float hitHeight =  myHorse.vectorScale * 50;
		// Square hit area 50 * vectorScale wide, centred on the horse's origin.
		Rectangle rect = new Rectangle(-hitWidth / 2, -hitHeight / 2, hitWidth, hitHeight);
		myHorse.setHitRect(rect);

		myExitTimer = new RsTimer(1000, 1);
		myExitTimer.getTickSignal().add(tickExit);
		
		myResetPressCountTimer = new RsTimer(5000, 1);
		myResetPressCountTimer.getTickSignal().add(tickResetPressCount);
		
		myTapListener.attach(myHorse, onTap);
		myHorse.setInteractive(true);
	}
	
	protected void doDispose () {
		myDisposeCount++;
		// Listeners, timers and the sound controller exist only after doStart, so they are torn
		// down only when the part was started. A failing detach is logged with the dispose count,
		// and the method then returns without disposing the horse.
		if (myIsStarted) {
			try {
				myTapListener.detach();
			} catch (Exception e) {
				AppLog.assertLabeled("myIsStarted=" + myIsStarted + ", myResetPressCountTimer=" + myResetPressCountTimer + ", myDisposeCount=" + myDisposeCount);
				return;
			}
			mySoundController.dispose();
			mySoundController = null;
			myExitTimer.getTickSignal().remove(tickExit);
			myResetPressCountTimer.getTickSignal().remove(tickResetPressCount);
		}
		myHorse.dispose();
	}
	
	protected void doAttach() {
		addHorse();
		myHorse.setPlay(isPlay());
		mySoundController.setPlay(isPlay());
		mySoundController.start();
		scheduleExit();
	}

	protected void doDetach() {
		myExitTimer.stop();
		removeHorse();
	}
	
	protected void doPlay(boolean isPlay) {
		myHorse.setPlay(isPlay);
		mySoundController.setPlay(isPlay);
		// The exit timer is stopped on pause. On resume it is rearmed only if the horse is on
		// stage and not flying, because the fly finish rearms it itself.
		if (!isPlay) {
			myExitTimer.stop();
		}
		else if (haveHorse()) {
			if (myFlyScript == null) {
				scheduleExit();
			}
		}
	}
	
	// Private methods
	private void onPressFly() {
		if (myFlyScript != null) {
			myFlyScript.wingsFlap();
		}
		else {
			myFlyScript = new HorseFlyScript(myHorse);
			myFlyScript.headDirection = 3;
			// The fly script gets the current world y as its ground level.
			myStartFlyY = myHorse.getWorldY();
			myFlyScript.setGroundY(myHorse.getWorldY());
			myFlyScript.onFinishCallback = onFlyScriptFinish;
			myHorse.runScriptSmooth(myFlyScript);
			myExitTimer.stop();
		}
	}

	private void addHorse() {
		if (haveHorse()) return;
		
		myName = "Millie";
		int color = 0xffffff;
		if (myHorse.getRole() == 0) {
			// On weekends a role-0 horse gets another name and tint. myColor is then used as the
			// tint in updateLight.
			if (stageModel.momentModel.day.isWeekend()) {
				myName = "Billy";
				color = 0xbf9260;
			}
		}
		myColor = color;
		
		// Subclasses can override this to pick a different container. The default adds the horse
		// to this part's content container.
		TargetAndAnchor targetAndAnchor = doRandomiseTargetAndAnchor();
		targetAndAnchor.addToTarget(myHorse);

		myHorse.onControlPoint.add(onHorseControlPoint);
		
		updateLight();
	}

	protected TargetAndAnchor doRandomiseTargetAndAnchor() {
		TargetAndAnchor targetAndAnchor = new TargetAndAnchor();
		targetAndAnchor.target = getContentContainer();
		return targetAndAnchor;
	}
	
	private void removeHorse() {
		if (!haveHorse()) return;
		
		myHorse.onControlPoint.remove(onHorseControlPoint);
		
		// Removing an already disposed horse throws rather than touching the container.
		if (myHorse.isDisposed()) {
			throw new RuntimeException("Horse is already disposed");
		}
		getContentContainer().removeChild(myHorse);
	}
	
	private boolean haveHorse() {
		// The horse counts as present exactly when it has a display parent.
		return myHorse.parent != null;
	}

	public void randomisePositionDirection() {
		if (myHorse == null) return;
		
		boolean walkRight = Math.random() < 0.5;
		myHorse.setDirection(walkRight ? 1 : 2);
		myHorse.headDown = true;
		// Direction 1 places the horse in the right half and direction 2 in the left half, leaving
		// room to walk before the border checked for that direction. Example: with borders 0 and
		// 200, direction 1 gives x in 100..200.
		float x = walkRight ? RandomUtil.random(myArea.leftBorder + (myArea.rightBorder - myArea.leftBorder) / 2, myArea.rightBorder) : RandomUtil.random(myArea.leftBorder, myArea.leftBorder + (myArea.rightBorder - myArea.leftBorder) / 2);
		myHorse.setWorldX(x * getVectorScale());
	}
	
	private void turn() {
		// Any running turn is cancelled before a new one starts, so only one turn script is
		// tracked.
		if (myTurnScript != null) myTurnScript.cancel();
		myTurnScript = new HorseTurnScript(myHorse);
		myTurnScript.onFinishCallback = onTurnFinish;
		myHorse.runScriptSmooth(myTurnScript);
	}
	
	private void exit() {
		myHost.onExit(this);
	}
	
	private void scheduleExit() {
		// The delay passed to the timer is randomInt(10, 15) * 60 * 1000. A draw of 12 gives
		// 720000.
		float hours = RandomUtil.randomInt(10, 15);
		float minutes = hours * 60;
		float delay = minutes;
		myExitTimer.setDelay((long) (1000 * delay));
		myExitTimer.dispose();
		myExitTimer.start();
	}
	
	void walkIn() {
		int direction = 1;
		if (myArea.leftEntrance) {
			if (myArea.rightEntrance) {
				// With both entrances open, the horse faces away from a randomly picked entrance.
				// With only the left one it uses direction 2, and otherwise direction 1.
				direction = DirectionMath.opposite(randomiseEntrance());
			}
			else {
				direction = 2;
			}
		}
		if (direction == 0) {
			AppLog.logSevere("WalkingHorsePart.walkIn(), no entrance");
			return;
		}
		
		// How far past the start point the horse walks in, from 0 to 100 units before scaling.
		float range = (float) (100 * Math.random());
		if (BuildFlags.debugMode && DEBUG_WALK_IN && myArea.leftEntrance) {
			direction = 2;
			range = 500;
		}
		myHorse.setDirection(direction);
		float x;
		float targetScreenX;
		if (direction == 2) {
			myTempPoint.setXY(0, 0);
			// Stage pixel (0,0) is mapped to global coordinates and then into the content
			// container, giving the stage's left edge in the horse's own coordinate space.
			myLandscape.getStage().localToGlobal(myTempPoint, myTempPoint);
			getContentContainer().globalToLocal(myTempPoint, myTempPoint);
			float stageLeft = myTempPoint.getX();
			// Starts 25 scaled units outside the border or outside the visible stage edge,
			// whichever is further inward, so the horse enters from just off-screen but never
			// beyond its area.
			x = Math.max((myArea.leftBorder - 25) * getVectorScale(), stageLeft - getVectorScale() * 25);
			targetScreenX = x + range * getVectorScale();
		} else {
			myTempPoint.setXY(myLandscape.getStage().getWidth(), 0);
			myLandscape.getStage().localToGlobal(myTempPoint, myTempPoint);
			getContentContainer().globalToLocal(myTempPoint, myTempPoint);
			float stageRight = myTempPoint.getX();
			x = Math.min((myArea.rightBorder + 25) * getVectorScale(), stageRight + getVectorScale() * 25);
			targetScreenX = x - range * getVectorScale();
		}
		myHorse.setScreenX(x);
		myHorse.headDown = false;

		ScriptGroup group = new ScriptGroup();
		
		HorseWalkScript a = new HorseWalkScript(myHorse);
		a.setTargetScreenX(targetScreenX);
		group.add(a);
		
		HorseBrowseScriptAlpha b = new HorseBrowseScriptAlpha(myHorse);
		group.add(b);
		
		myHorse.runScript(group);
		// Each walk-in rearms the exit timer.
		scheduleExit();
	}

	public void walkOut() {
		int entrance = randomiseEntrance();
		if (entrance == 0) {
			AppLog.logSevere("WalkingHorsePart.walkOut(), no entrance");
			return;
		}
		ScriptGroup group = new ScriptGroup();
		
		HorseHeadScript a = new HorseHeadScript(myHorse);
		a.direction = 4;
		group.add(a);
		
		HorseWalkScript b = new HorseWalkScript(myHorse);
		// The target lies one unit beyond the distance used by the exit test in
		// onHorseControlPoint, so reaching it triggers exit(). Example: with vectorScale 1 and
		// leftBorder 0 the target is -26 against a threshold of -25.
		float x = entrance == 1 ? (myArea.leftBorder - myHorse.vectorScale * 50/2 - 1) : (myArea.rightBorder + myHorse.vectorScale * 50/2 + 1);
		b.setTargetX(x * getVectorScale());
		group.add(b);
		
		myHorse.runScriptSmooth(b);
	}

	public void browse() {
		HorseBrowseScriptAlpha s = new HorseBrowseScriptAlpha(myHorse);
		myHorse.runScriptSmooth(s);
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
		// A day change re-runs the life check and recolors the horse. A light-only change just
		// recolors it.
		if (delta.all || delta.day) {
			update();
		}
		else if( delta.light ) {
			updateLight();
		}
	}

	private void update() {
		updateLife();
		updateLight();
	}
	
	private void updateLife() {
		if (needSendAway() && haveHorse()) {
			walkOut();
		}
	}

	private void updateLight() {
		float[] ctv = ColorTransform.instance.identity();
		// A fresh identity transform is filled for the ground layer at the part's distance and
		// tinted with myColor.
		stageModel.findColorTransform(ctv, getDistance(), "ground", myColor);
		myHorse.setColorTransform(ctv);
	}
	
	private boolean needSendAway() {
		return false;
	}

	private int randomiseEntrance() {
		// Returns 1 for left and 2 for right, picked at random when both are open, and 0 when
		// neither is.
		if (myArea.leftEntrance && myArea.rightEntrance) {
			return Math.random() < 0.5 ? 1 : 2;
		}
		if (myArea.leftEntrance) return 1;
		if (myArea.rightEntrance) return 2;
		return 0;
	}
	
	public Horse getHorse() {
		return myHorse;
	}
	
	// Setters, getters;
	public void setDistanceScale(float v) {
		// Read only in doStart, when the horse's scale is set, so later changes do not rescale a
		// started horse.
		myDistanceScale = v;
	}

	public void setName(String v) {
		myName = v;
	}
	
	public String getName() {
		return myName;
	}
	
	public void setColor(int color) {
		myColor = color;
	}
	
	public HorseWalkingArea getArea() {
		return myArea;
	}
}
