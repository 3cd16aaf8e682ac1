/*
 * Attaches a bike graphic to a man and keeps the bike's lights and speed in step with him. build
 * must run after construction. It switches the body to the Bike armature, inserts the bike clip
 * just above the LegRight bone's display, moves the lamp onto the man, and adds a head light if
 * there is a landscape view. It then sets the bell tap sounds and subscribes to stage changes,
 * disposal and taps. updateLight tints the lamp and head light from the stage's light model.
 * setSpeed scales the animation and the crank rotation speed that BikeRideScript reads each tick.
 */
package yo.lib.gl.town.bike;

import rs.lib.gl.display.TapListener;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.event.DataEvent;
import rs.lib.texture.PointerEvent;
import rs.lib.util.HexFormatter;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.LightModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.man.Boy;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;

public class Bike {

	/**
	 * This factor scales the crank rotation and is set to 0.95 for a Boy in build.
	 */
	public float shatunFactor = 1;
	/**
	 * setSpeed computes this per-dt crank rotation, converted by π/180, and BikeRideScript applies
	 * it while cycling.
	 */
	public float shatunRotationSpeed = 1;

	private SpriteTree mySpriteTree;
	private LandscapeView myLandscapeView;
	private Man myMan;
	private DisplayObject myHeadLightMc;
	private DisplayObject myLampMc;
	private DisplayObjectContainer myMc;
	private Point2 myTempPoint = new Point2();
	
	/**
	 * Undoes every subscription that build made, so a disposed man no longer gets taps or light
	 * updates.
	 */
	private Listener onManDisposed = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			myTapListener.detach();
			myMan.onDisposed.remove(onManDisposed);
			if (myLandscapeView != null) {
				myLandscapeView.getStageModel().onChange.remove(onStageModelChange);
			}
		}
	};

	private TapListener.Handler2 onTap = new TapListener.Handler2() {
		@Override
		public void handle(PointerEvent e) {
			// halve the speed on two taps, restore it on the third
			float s0 = myTapCount %  3 == 0 ? myMan.getSpeed() / 2 : 0;
			float s = myTapCount %  3 == 1 ? myMan.getSpeed() / 2 : s0;
			// Trace with speed 8: tap 0 gives 4, tap 1 gives 2, and tap 2 gives 8, so the ×4
			// exactly undoes the two halvings.
			float s2 = myTapCount % 3 == 2 ? myMan.getSpeed() * 4 : s;
			setSpeed(s2);
			myTapCount++;
		}
	};
	private int myTapCount = 0;
	private TapListener myTapListener = new TapListener();

	private Listener onStageModelChange = (event) -> {
		YoStageModelDelta change = (YoStageModelDelta)((DataEvent)event).data;
		if (change.all || change.light) updateLight();
	};

	public Bike(SpriteTree spriteTree, LandscapeView landscapeView, Man man, DisplayObjectContainer bikeMc) {
		mySpriteTree = spriteTree;
		myLandscapeView = landscapeView;
		myMan = man;
		myMc = bikeMc;
		// This is the same child that build later moves onto the man, so updateLight tints it
		// wherever it sits.
		myLampMc = myMc.getChildByName("lamp");
		myTapListener.consumeTap = false;
	}
	
	public void build() {
		if (myMan instanceof Boy) {
			shatunFactor = 0.95f;
			myMc.setScaleX(0.7214391f);
			myMc.setScaleY(0.7214391f);
		}
		ManBody body = (ManBody)myMan.getBody();
		body.selectArmature("Bike");
		body.setAnimationName("default");
		myMc.setX(0);
		myMc.setY(0);
		DisplayObject legRightMc = (DisplayObject)body.getCurrentArmature().findBone("LegRight").getDisplay();
		DisplayObjectContainer armatureMc = body.getCurrentArmature().getDisplay();
		// Inserting at the index right after LegRight draws the bike above the right leg and below
		// any later children.
		armatureMc.addChildAt(myMc, armatureMc.getChildren().indexOf(legRightMc) + 1);
		
		DisplayObject lampMc = myMc.getChildByName("lamp");
		myTempPoint.setX(lampMc.getX());
		myTempPoint.setY(lampMc.getY());
		// myTempPoint is reused as input and output, going from bike space to global space and
		// then into the man's space. The lamp therefore keeps its screen position when it is
		// reparented.
		Point2 globalPoint = myMc.localToGlobal(myTempPoint, myTempPoint);
		Point2 lampGlobalPoint = myMan.globalToLocal(globalPoint, globalPoint);
		lampMc.setX(lampGlobalPoint.getX());
		lampMc.setY(lampGlobalPoint.getY());
		myMan.addChild(lampMc);
		
		if (myLandscapeView != null) {
			// This fixed anchor, scaled by vectorScale, goes through the same bike-to-man
			// conversion to place the head light.
			myTempPoint.setX(-47.5f * myMan.vectorScale);
			myTempPoint.setY(-82 * myMan.vectorScale);
			globalPoint = myMc.localToGlobal(myTempPoint, myTempPoint);
			lampGlobalPoint = myMan.globalToLocal(globalPoint, globalPoint);
			DisplayObject headLightMc = mySpriteTree.buildDisplayObject("HeadLight");
			headLightMc.setScaleX(myMan.vectorScale);
			headLightMc.setScaleY(myMan.vectorScale);
			headLightMc.setX(lampGlobalPoint.getX());
			headLightMc.setY(lampGlobalPoint.getY());
			headLightMc.name = "head_light";
			headLightMc.setAlpha(0.7f);
			myMan.addChild(headLightMc);
			myHeadLightMc = headLightMc;
		}
		
		updateLight();

		myMan.tapSoundNames = new String[2];
		for (int i = 0; i < myMan.tapSoundNames.length; i++) {
			// Builds two bell names from i + 1 (1 and 2) using HexFormatter's two-digit form.
			myMan.tapSoundNames[i] = "bike_bell-" + HexFormatter.INSTANCE.toTwoDigits(i + 1);
		}

		if (myLandscapeView != null) {
			myLandscapeView.getStageModel().onChange.add(onStageModelChange);
		}
		myMan.onDisposed.add(onManDisposed);
		myTapListener.attach(myMan, onTap);
	}
	
	/**
	 * Dividing world z by pixels per meter gives the depth used for the colour lookup. The head
	 * light shows only when it is dark for humans, and the lamp takes the "light" tint in the dark
	 * and the "ground" tint otherwise.
	 */
	protected void updateLight() {
		if (myLandscapeView == null) return;
		float zPosition = myMan.getWorldZ() / myLandscapeView.getPixelsPerMeter();
		LightModel lightModel = myLandscapeView.getStageModel().light;
		if (myHeadLightMc != null) {
			myHeadLightMc.setVisible((lightModel.isDarkForHuman()));
			float[] matrix = myHeadLightMc.requestColorTransform();
			myLandscapeView.getStageModel().findColorTransform(matrix, zPosition, "light");
			myHeadLightMc.applyColorTransform();
		}
		
		float[] matrix = myLampMc.requestColorTransform();
		myLandscapeView.getStageModel().findColorTransform(matrix, zPosition, lightModel.isDarkForHuman() ? "light" : "ground");
		myLampMc.applyColorTransform();
		
	}
	
	public void setSpeed(float speed) {
		myMan.setSpeed(speed);
		// scaleFactor removes the man's scale and vectorScale. With speed 2, scale 1, vectorScale
		// 1, bike x scale 1 and factor 1, timeScale is 7.62 and the crank speed is -2·π/180, about
		// -0.0349.
		float scaleFactor = 1 / myMan.getScale() / myMan.vectorScale;
		myMan.getBody().getCurrentArmature().getAnimation().setTimeScale(3.81f * speed * scaleFactor);
		shatunRotationSpeed = (float)(scaleFactor * -speed * 1 / myMc.getScaleX() * shatunFactor * Math.PI / 180);
		myMan.updateXSpeed();
		
	}
	
	public DisplayObjectContainer getMc() {
		return myMc;
	}
}
