/*
 * Holds a set of sheep that graze around a pivot rectangle, which itself drifts towards random
 * points inside the area outline on every ticker event. saturate creates the sheep through
 * actorFactory, places them in the rectangle, and starts both the sheep and the flock's drift;
 * each sheep picks its own targets from the current rectangle. Stage light changes relight every
 * sheep from the rectangle's depth and the sun elevation. projector and actorFactory must be set
 * before saturate. dispose disposes the sheep and unsubscribes.
 */
package yo.lib.gl.effects.sheep;

import java.util.ArrayList;

import rs.lib.Projector;
import rs.lib.core.color.ColorTransform;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.util.FloatFormatter;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class SheepFlock {
	public static interface ActorFactory {
		Sheep create ();
	}
	public Projector projector;
	public ActorFactory actorFactory;
	private float[] colorTransform = ColorTransform.instance.identity();
	private ArrayList<Sheep> mySheeps = new ArrayList<Sheep>();
	private DisplayObjectContainer myContainer;
	private Landscape myLandscape;
	private Rectangle myPivotRect = new Rectangle();
	private Point2 myTempPoint1 = new Point2();
	private Rectangle myTempRect = new Rectangle();
	private SheepArea myArea;
	private Point2 myTargetPoint = new Point2();
	private float mySpeed;
	private float myStepLength;
	private float myStepDx;
	private float myStepDy;
	private float myStepProgress;
	/**
	 * Scales area coordinates and speeds; the outline is in unscaled units, while positions here
	 * are scaled.
	 */
	public float vectorScale = 1.0f;
	private Listener onStageModelChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta d = (YoStageModelDelta)((DataEvent)event).data;
			if (!d.all && !d.light) return;
			reflectLight();
		}
	};
	
	/**
	 * Moves the pivot rectangle by a fraction f of the whole step on each tick: with speed 0.001,
	 * dt 16 and a step of 80, ds is 0.016 and f is 0.0002, so the rectangle shifts by 0.0002 of
	 * (dx, dy).
	 */
	private Listener tick = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			float dt = myLandscape.getStageModel().ticker.deltaTime;
			float ds = dt * mySpeed;
			float f = ds / myStepLength;
			myStepProgress += ds;
			// Once progress passes the step length, a new target is drawn; the rectangle does not
			// move on that tick.
			if (myStepProgress > myStepLength) {
				onStepFinish();
			}
			else {
				myPivotRect.setX(myPivotRect.getX() + myStepDx * f);
				myPivotRect.setY(myPivotRect.getY() + myStepDy * f);
			}
		}
	};
	
	public SheepFlock(Landscape landscape, DisplayObjectContainer container, SheepArea area) {
		myLandscape = landscape;
		myContainer = container;
		myArea = area;
		myLandscape.getStageModel().onChange.add(onStageModelChange);
		myLandscape.getStageModel().ticker.tickEvent.add(tick);
	}

	public void dispose () {
		int n = mySheeps.size();
		for (int i = 0; i < n; i++) {
			mySheeps.get(i).dispose();
		}
		mySheeps.clear();
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		myLandscape.getStageModel().ticker.tickEvent.remove(tick);
		myLandscape = null;
	}
	
	/**
	 * Throws if sheep already exist, so it runs only once per flock.
	 */
	public void saturate (int count) {
		if (mySheeps.size() != 0) throw new Error("Sheep.saturate() called for the second time");
		Point2 center = randomisePointInsideArea(null);
		// The pivot rectangle is 100 units square times vectorScale, centred on a random area
		// point: at scale 1 with centre (400, 300) it spans x 350 to 450 and y 250 to 350.
		myPivotRect.setWidth(500 / 5.0f * vectorScale);
		myPivotRect.setHeight(500 / 5.0f * vectorScale);
		myPivotRect.setX(center.getX() - myPivotRect.getWidth() / 2);
		myPivotRect.setY(center.getY() - myPivotRect.getHeight() / 2);
		for (int i = 0; i < count; i++) {
			Sheep sheep = createActor();
			myContainer.addChild(sheep);
			mySheeps.add(sheep);
			// The returned point is reused, so its coordinates are read immediately.
			Point2 point = randomisePointInsideArea(myPivotRect);
			sheep.setScreenX(point.getX());
			sheep.setWorldZ(sheep.getProjector().screenYToWorldZ(point.getY()));
			sheep.updateZOrder();
			sheep.start();
		}
		// One random sheep is made darker, set before reflectLight so that its first tint already
		// uses it.
		int blackIndex = (int)(mySheeps.size() * Math.random());
		mySheeps.get(blackIndex).color = 0x555555;
		startNextStep();
		reflectLight();
	}

	/**
	 * The target is a fresh point anywhere in the area; the speed is fixed and the step vector
	 * runs from the rectangle centre.
	 */
	private void startNextStep () {
		float pivotX = myPivotRect.getX() + myPivotRect.getWidth() / 2;
		float pivotY = myPivotRect.getY() + myPivotRect.getHeight() / 2;
		Point2 targetPoint = randomisePointInsideArea(null);
		myTargetPoint.setX(targetPoint.getX());
		myTargetPoint.setY(targetPoint.getY());
		mySpeed = 0.001f * vectorScale;
		myStepDx =  myTargetPoint.getX() - pivotX;
		myStepDy = myTargetPoint.getY() - pivotY;
		myStepLength = (float)Math.sqrt(myStepDx * myStepDx + myStepDy * myStepDy);
		myStepProgress = 0;
	}
	
	private void onStepFinish () {
		mySpeed = 0;
		myStepProgress = 0;
		myStepLength = 0;
		startNextStep();
	}
	
	private void reflectLight () {
		float pivotY = myPivotRect.getY() + myPivotRect.getHeight() / 2;
		// The world z of the rectangle centre is used as the depth for the light transform, so
		// every sheep shares one tint regardless of its own position.
		float diffuseFactor = projector.screenYToWorldZ(pivotY);
		float[] lightTransform = this.colorTransform;
		myLandscape.getStageModel().findColorTransform(lightTransform, diffuseFactor);
		// Sheep get lighter as the sun rises from -5 to 2 degrees
		float lightness = FloatFormatter.mapRange((float)myLandscape.getStageModel()
				.getAstro().sunMoonState.sunPosition.elevation,
				-5, 2, 0, 1);
		int n = mySheeps.size();
		for (int i = 0; i < n; i++) {
			Sheep sheep = mySheeps.get(i);
			sheep.updateLight(lightTransform, lightness);
		}
	}
	
	/**
	 * With null, the search box is the outline bounds scaled by vectorScale; otherwise it is the
	 * given rectangle. Up to 10 random points are tried against the outline, scaled back down for
	 * the test.
	 */
	public Point2 randomisePointInsideArea (Rectangle rect) {
		Rectangle wholeRect = myArea.outline.getBounds();
		if (rect == null) {
			rect = myTempRect;
			rect.setX(wholeRect.getX() * vectorScale);
			rect.setY(wholeRect.getY() * vectorScale);
			rect.setWidth(wholeRect.getWidth() * vectorScale);
			rect.setHeight(wholeRect.getHeight() * vectorScale);
		}
		int count = 10;
		int attempt = 0;
		// The same point object is returned on every call and overwritten by the next call, so
		// callers copy its coordinates.
		Point2 point = myTempPoint1;
		for (; attempt < count; attempt++) {
			point.setX((float)(rect.getX() + rect.getWidth() * Math.random()));
			point.setY((float)(rect.getY() + rect.getHeight() * Math.random()));
			if (myArea.outline.contains(point.getX() / vectorScale, point.getY() / vectorScale))
				break;
		}
		// No random point fell inside the outline, fall back to the rectangle center
		if (attempt == count) {
			point.setX(rect.getX() + rect.getWidth() / 2);
			point.setY(rect.getY() + rect.getHeight() / 2);
		}
		
		return point;
	}
	
	/**
	 * actorFactory must be set; the flock adds the sheep to its container itself.
	 */
	private Sheep createActor () {
		return actorFactory.create();
	}
	
	public SheepArea getArea () {
		return myArea;
	}
	
	public Rectangle getPivotRect () {
		return myPivotRect;
	}
}
