/*
 * Drives a decorated tree sprite. The constructor pulls named children out of the given container,
 * paints each ball a random colour once, and builds a garland on the stage ticker. Light changes
 * in the stage model and being added to the stage both lead to updateLight. updateLight recolours
 * every part from the ground and air colour transforms and decides whether the night star and
 * tapping are active. Tapping works only in the dark; it toggles the star and plays a switch sound
 * panned to the tree's position. dispose clears the landscape view, after which updateLight
 * returns early.
 */
package yo.lib.gl.effects.newyearTree;

import rs.lib.AppLog;
import rs.lib.core.color.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.display.TapListener;
import rs.lib.sound.DebugLabel;
import rs.lib.event.DataEvent;
import rs.lib.texture.PointerEvent;

import yo.lib.gl.effects.garland.Garland;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class NewyearTree {
	/**
	 * Recolours on each add to the stage, so a tree added after a light change still matches the
	 * current light.
	 */
	private Listener onAdded = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			updateLight();
		}
	};
	
	private Listener onRemoved = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
		}
	};
	
	/**
	 * Only deltas that touch light, or everything, need a recolour; other stage changes are
	 * ignored.
	 */
	private Listener onStageModelChange = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta d = (YoStageModelDelta)((DataEvent)e).data;
			if (!d.all && !d.light) return;
			updateLight();
		}
	};
	
	/**
	 * Attached only while it is dark (see updateLight); it flips the star and recolours so the
	 * night star's visibility follows at once.
	 */
	private TapListener.Handler2 onTap = new TapListener.Handler2() {
		@Override
		public void handle(PointerEvent event) {
			NewyearTree.this.makeTapSound();
			myIsStarOn = !myIsStarOn;
			updateLight();
		}
	};
	
	/**
	 * Ball tints, each used as a multiply colour and picked at random per ball.
	 */
	private static final int[] COLORS = new int[]{0xd62c2c, 0x952bc2, 0xd91c73, 0xe59902, 0xffe034,
										0x67a461, 0x2f45d8, 0x2987c9, 0xffffff};
	/**
	 * Depth passed to findColorTransform; it stays NaN until the owning part sets it after
	 * construction.
	 */
	public float distance = Float.NaN;
	private LandscapeView myLandscapeView;
	private DisplayObjectContainer myContainer;
	private DisplayObject myBackgroundOb;
	private DisplayObject myBranchesOb;
	private DisplayObject myStarDayOb;
	private DisplayObject myStarNightOb;
	/**
	 * Mirrors whether myTapListener is attached, so attach and detach are called only when the
	 * dark state changes.
	 */
	private boolean myTapListening = false;
	private Point2 myTempPoint = new Point2();
	private DisplayObjectContainer myBallsFrontContainer;
	private DisplayObjectContainer myBallsBackContainer;
	private boolean myIsStarOn = true;
	private Garland myGarland;
	private float[] groundColorTransform = ColorTransform.instance.identity();
	private float[] darkColorTransform = ColorTransform.instance.identity();
	private float[] airColorTransform = ColorTransform.instance.identity();
	private TapListener myTapListener;
	
	
	/**
	 * The container must hold children named background, branches, starDay, starNight, ballsFront,
	 * ballsBack and garland; the two ball children and garland are cast to containers.
	 */
	public NewyearTree (LandscapeView landscapeView, DisplayObjectContainer container) {
		myLandscapeView = landscapeView;
		myContainer = container;
		myContainer.name = "newyearTree";
		myTapListener = new TapListener();
		myBackgroundOb = myContainer.getChildByName("background");
		myBranchesOb = myContainer.getChildByName("branches");
		myStarDayOb = myContainer.getChildByName("starDay");
		myStarNightOb = myContainer.getChildByName("starNight");
		myBallsFrontContainer = (DisplayObjectContainer)myContainer.getChildByName("ballsFront");
		myBallsBackContainer = (DisplayObjectContainer)myContainer.getChildByName("ballsBack");
		// Ball colours are chosen once here and are not redrawn on light changes.
		updateBallColors();
		DisplayObjectContainer garlandContainer = (DisplayObjectContainer)myContainer.getChildByName("garland");
		YoStageModel stageModel = myLandscapeView.getStageModel();
		myGarland = new Garland(garlandContainer, stageModel.ticker);
		myGarland.setNewYearMonitor(stageModel.newYearMonitor);
		myGarland.offPhase = 0.9f;
		myGarland.period = 15000;
		myGarland.setStyle(4);
		stageModel.onChange.add(onStageModelChange);
		myContainer.getOnAddedToStage().add(onAdded);
		myContainer.getOnRemovedFromStage().add(onRemoved);
		myContainer.setInteractive(false);
	}
	
	/**
	 * Removes the light and stage listeners; the tap listener is detached only if it is currently
	 * attached.
	 */
	public void dispose () {
		if (myTapListening) {
			myTapListener.detach();
			myTapListening = false;
			myTapListener = null;
		}
		myGarland.dispose();
		myGarland = null;
		myLandscapeView.getStageModel().onChange.remove(onStageModelChange);
		myLandscapeView = null;
		myContainer.getOnAddedToStage().remove(onAdded);
		myContainer.getOnRemovedFromStage().remove(onRemoved);
	}

	private void updateLight () {
		if (myLandscapeView == null) return;
		boolean isDarkTime = myLandscapeView.getStageModel().light.isDarkForHuman();
		// The star can only be switched by tapping while it is dark
		if (myTapListening != isDarkTime) {
			myTapListening = isDarkTime;
			if (isDarkTime) {
				myTapListener.attach(myContainer, onTap);
			} else {
				myTapListener.detach();
			}
		}
		
		// The air transform lights the night star and garland; the ground transform covers the
		// background and day star, and by day also the branches and balls.
		myLandscapeView.getStageModel().findColorTransform(airColorTransform, distance, "light");
		myLandscapeView.getStageModel().findColorTransform(groundColorTransform, distance, "ground");
		float[] ballsColorTransform = groundColorTransform;
		if (isDarkTime) {
			// At night the branches and balls use the 0x707070 multiply concatenated with the air
			// transform instead of the ground transform.
			ColorTransform.setMultiply(darkColorTransform, 0x707070);
			ColorTransform.instance.concat(darkColorTransform, airColorTransform, darkColorTransform);
			ballsColorTransform = darkColorTransform;
		}
		
		myBackgroundOb.setColorTransform(groundColorTransform);
		myBranchesOb.setColorTransform(ballsColorTransform);
		myStarDayOb.setColorTransform(groundColorTransform);
		// The night star shows only in the dark and while a tap has not switched it off; its
		// transform is set only when it is shown.
		boolean isStarShown = isDarkTime && myIsStarOn;
		myStarNightOb.setVisible(isStarShown);
		if (isStarShown) {
			myStarNightOb.setColorTransform(airColorTransform);
		}
		myBallsFrontContainer.setColorTransform(ballsColorTransform);
		myBallsBackContainer.setColorTransform(ballsColorTransform);
		if (myGarland == null) {
			AppLog.assertFailed("myGarland is null");
		}
		myGarland.updateLight(airColorTransform, isDarkTime);
	}
	
	/**
	 * Looks up the sound pool on each tap; with no pool the tap stays silent.
	 */
	private void makeTapSound () {
		DebugLabel pool = myLandscapeView.getYoStage().getSoundPool();
		if (pool != null) {
			DebugLabel.Sound sound = pool.loadSound("yolib/" + "light_switch_1");
			// Only x is reset here; the tree origin's x, converted through global into landscape
			// coordinates, drives the pan.
			myTempPoint.setX(0);
			Point2 globalPoint = myContainer.localToGlobal(myTempPoint);
			Point2 localPoint = myLandscapeView.getDob().globalToLocal(globalPoint);
			// Stereo pan from the tree's horizontal position, in [-1, 1]
			float pan = 2 * (localPoint.getX() / myLandscapeView.getWidth()) - 1;
			// For example, a tree at a quarter of the landscape width gives 2*0.25-1 = -0.5;
			// positions outside the view are clamped to -1 or 1.
			sound.pan = Math.min(1, Math.max(-1, pan));
			sound.volume = Math.min(1, Math.max(0, 0.2f));
			sound.play();
		}
	}
	
	private void updateBallColors () {
		updateBallColorsInContainer(myBallsFrontContainer);
		updateBallColorsInContainer(myBallsBackContainer);
	}
	
	/**
	 * Each direct child is cast to a container, and its child named color, if any, gets a random
	 * multiply; Math.random() stays below 1, which keeps the index in 0..8.
	 */
	private void updateBallColorsInContainer (DisplayObjectContainer container) {
		int n = container.getChildren().size();
		for (int i = 0; i < n; i++) {
			DisplayObject ob = ((DisplayObjectContainer)container.getChildAt(i)).getChildByName("color");
			if (ob != null) {
				int index = (int)(COLORS.length * Math.random());
				ColorTransform.setMultiply(ob.requestColorTransform(), COLORS[index]);
				ob.applyColorTransform();
			}
		}
	}
	
	/**
	 * Passes the play state to the garland only; it must not be called after dispose, which clears
	 * myGarland.
	 */
	public void setPlay (boolean value) {
		myGarland.setPlay(value);
	}
	
	public DisplayObjectContainer getContainer () {
		return myContainer;
	}
}
