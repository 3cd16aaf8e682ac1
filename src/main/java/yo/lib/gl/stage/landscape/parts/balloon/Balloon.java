/*
 * Hot-air balloon actor whose drift and tilt follow the wind, whose vertical motion is simulated,
 * and which the user can drag. Each tick it may drift in depth toward random targets from its
 * host. It then moves horizontally, adjusts myHeatA against gravity to keep a sensible altitude,
 * and integrates vertical speed. Finally it disposes itself when it leaves the host bounds.
 * Stage-model changes re-read wind and relight. The stage-model and pointer listeners are added
 * when it joins the stage and removed when it leaves. updateLight tints the body, sign and fire
 * parts from stage-model colour transforms at the balloon's depth, myAirZ.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.core.color.ColorTransform;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.texture.PointerEvent;
import rs.lib.util.FloatFormatter;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.model.YoStageModel;

public class Balloon extends LandscapeActor {
	/**
	 * Lower bound for heat while the balloon is sinking; net acceleration is gravity minus heat,
	 * so more heat means more lift.
	 */
	private static final float COOLEST_HEAT = 4f;
	private static final int TOP_SCREEN_LIMIT_VECTOR = 200;
	private static final float WARNING_SCREEN_ALTITUDE_VECTOR = 150;
	public static String SYMBOL_ID = "YoBalloon";
	public static float SYMBOL_SCALE = 1f;
	/**
	 * Gravity per vector unit, multiplied by the landscape's vector scale where it is used.
	 */
	private static float GRAVITY_A_VECTOR = 9.8f * 0.5f;
	private static float FIRE_PERIOD = 1000;
	private static float VERTICAL_LAUNCH_MAX_ACCELERATION_VECTOR = 20f;
	private static long ourCounter = 0;
	private float myAirZ;
	private Point2 myDragStart;
	private Listener onStageModelChange = (Listener<Event>) event -> {
		reflectWindSpeed();
		updateLight();

	};
	private Listener onMotionSignal = (Listener<Event>) event -> {
		PointerEvent e = (PointerEvent) event;
		// The event is left unconsumed after the balloon handles it.
		e.consumed = false;
		switch (e.getAction()) {
		// Actions 0, 1 and 2 map to touch began, ended and moved; any other action is ignored.
		case 0:
			onTouchBegan(e);
			break;
		case 1:
			onTouchEnd(e);
			break;
		case 2:
			onTouchMoved(e);
			break;
		}

	};
	public boolean autoZFloat = false;
	public boolean autoHeatControl = false;
	public boolean fiestaLaunch = false;
	private float[] colorTransform = ColorTransform.instance.identity();
	private float myYAcceleration = 0;
	private float myHeatA = 0;
	private Point2 myIdentitySize = new Point2();
	private float myFireLifeSec = 0;
	private Point2 myTempPoint = new Point2();
	private BalloonsPart myHost;
	private float myTargetZ;
	private float myLastTime;


	public Balloon (BalloonsPart host, DisplayObject mc) {
		super(host.getLandscapeView(), mc);
		myHost = host;
		// NaN means no depth target yet; the first autoZFloat tick asks the host for one.
		myTargetZ = Float.NaN;
		ourCounter++;
		this.name = "balloon_" + ourCounter;
		DisplayObjectContainer c = getContainer();

		c.getChildByName("fireFlash_mc").setVisible(false);
		setZOrderUpdateEnabled(true);
		setScale(myHost.getVectorScale());

		DisplayUtil.INSTANCE.measureSize(mc, myTempPoint);
		this.setWidth(myTempPoint.getX());
		this.setHeight(myTempPoint.getY());

		myLastTime = System.currentTimeMillis();

		reflectWindSpeed();
		setInteractive(true);
	}

	@Override
	protected void doStageAdded () {
		super.doStageAdded();
		myLandscapeView.getStageModel().onChange.add(onStageModelChange);
		getOnMotion().add(onMotionSignal);
		updateLight();
	}

	@Override
	protected void doStageRemoved () {
		myLandscapeView.getStageModel().onChange.remove(onStageModelChange);
		getOnMotion().remove(onMotionSignal);
		super.doStageRemoved();
	}

	@Override
	public boolean wantHitTest () {
		return true;
	}

	@Override
	public boolean hitTest (float x, float y) {
		// The hit rectangle is created once and then rebuilt in place on every test.
		if (getHitRect() == null) setHitRect(new Rectangle());
		getHitRect().setX(getScreenX());
		getHitRect().setY(getScreenY());
		myTempPoint.setX(getWidth());
		myTempPoint.setY(getHeight());
		// Converts the local bottom-right corner to global coordinates; its coordinates are then
		// raised to at least half of DisplayConfig.dpi before the rectangle is sized from the
		// screen position.
		localToGlobal(myTempPoint);
		float minSize = 0.5f * DisplayConfig.dpi;
		myTempPoint.setX(Math.max(minSize, myTempPoint.getX()));
		myTempPoint.setY(Math.max(minSize, myTempPoint.getY()));
		getHitRect().setWidth(myTempPoint.getX() - getHitRect().getX());
		getHitRect().setHeight(myTempPoint.getY() - getHitRect().getY());
		// Falls back to the inherited hit test when the point is outside this rectangle.
		return getHitRect().containsPoint(x, y) ? true : super.hitTest(x, y);
	}

	private void onTouchBegan (PointerEvent e) {

		myTempPoint.setX(e.getX());
		myTempPoint.setY(e.getY());
		parent.globalToLocal(myTempPoint, myTempPoint);
		// Stores the offset between the balloon and the pointer in parent space, so dragging keeps
		// the grab point under the finger.
		myDragStart = new Point2(getScreenX() - myTempPoint.getX(), getScreenY() - myTempPoint.getY());

	}

	private void onTouchMoved (PointerEvent e) {
		// Moves without a preceding touch-began on this balloon are ignored.
		if (myDragStart == null) return;
		myTempPoint.setX(e.getX());
		myTempPoint.setY(e.getY());
		parent.globalToLocal(myTempPoint, myTempPoint);
		setScreenX(myTempPoint.getX() + myDragStart.getX());
		float h = getHeight();
		float s = getDobScale();
		float y = myTempPoint.getY() + myDragStart.getY();
		// Dragging can take the balloon down to at most one scaled height below the bottom of the
		// host bounds.
		float maxY = myHost.getBounds().getY() + myHost.getBounds().getHeight() + (1 * h * s);
		if (y > maxY) y = maxY;
		setScreenY(y);
	}

	private void onTouchEnd (PointerEvent e) {
		myDragStart = null;

	}

	public void done () {
		dispose();
	}

	@Override
	public void tick (float deltaTime) {
		super.tick(deltaTime);

		// deltaTime is divided by 1000, and per-second rates below are multiplied by t.
		float t = deltaTime / 1000f;
		float vectorScale = myLandscapeView.getVectorScale();
		myLastTime = System.currentTimeMillis();

		if (autoZFloat) {

			if (Float.isNaN(myTargetZ)) {
				myTargetZ = myHost.randomiseTargetZ();
			} else {
				float s = Math.abs(xSpeed);
				// zSpeed moves in steps of 5 per tick toward the absolute horizontal speed.
				if (zSpeed < s) zSpeed += 5;
				else if (zSpeed > s) zSpeed -= 5;
				if (getWorldZ() < myTargetZ) {
					setWorldZ(getWorldZ() + (zSpeed * t));
					if (getWorldZ() > myTargetZ) {
						// Once the target is overshot a new target is drawn, so the balloon keeps
						// wandering in depth.
						myTargetZ = myHost.randomiseTargetZ();
					}
				} else if (getWorldZ() > myTargetZ) {
					setWorldZ(getWorldZ() - (zSpeed * t));
					if (getWorldZ() < myTargetZ) {
						myTargetZ = myHost.randomiseTargetZ();
					}
				}
				// Relights only after drifting more than 100 from the depth of the last light
				// update.
				if (Math.abs(getWorldZ() - myAirZ) > 100) {
					myAirZ = getWorldZ();
					updateLight();
				}
			}
		}

		float dx = xSpeed * t * getZScale();
		setWorldX(getWorldX() + dx);



		Rectangle bounds = myHost.getBounds();
		if (fiestaLaunch) {
			myYAcceleration = 0;
		} else {
			if (getScreenY() < TOP_SCREEN_LIMIT_VECTOR * vectorScale && ySpeed < -0.1 * vectorScale) {
				// Near the top and rising: heat is set so net acceleration is -ySpeed/3.125; with
				// ySpeed -10 and scale 1, heat is 1.7 and acceleration +3.2, which slows the
				// climb.
				myHeatA = ySpeed / (2.5f * 2.5f / 2f) + vectorScale * GRAVITY_A_VECTOR;
			} else if (ySpeed > 0.1 * vectorScale) {
				// Sinking heats the balloon slowly; rising faster than one scaled unit cools it;
				// otherwise heat above COOLEST_HEAT decays.
				myHeatA += 0.1 * vectorScale * t;
			} else if (ySpeed < -1 * vectorScale) {
				myHeatA -= 0.1 * vectorScale * t;
			} else if (myHeatA > COOLEST_HEAT) {
				myHeatA -= 0.1 * vectorScale * t;
			}
			if (ySpeed < -40 * vectorScale) {
				// Rising faster than 40 scaled units sets heat equal to gravity, so the speed
				// stops growing.
				myHeatA = vectorScale * GRAVITY_A_VECTOR;
			}
			if (ySpeed > 0 && myHeatA < COOLEST_HEAT * vectorScale)
				myHeatA = COOLEST_HEAT * vectorScale;
			// Close to the bottom of the bounds and not climbing: heat of at least 5 leaves a net
			// upward acceleration of 0.1 per scale unit.
			if (bounds.getY() + bounds.getHeight() - getScreenY() < WARNING_SCREEN_ALTITUDE_VECTOR * vectorScale && ySpeed > -1 * vectorScale && myHeatA < 5 * vectorScale) {
				myHeatA = 5 * vectorScale;
			}
			myYAcceleration = -myHeatA + (vectorScale * GRAVITY_A_VECTOR);
		}

		// ySpeed grows by acceleration scaled with the Z scale; position then moves by ySpeed × t.
		ySpeed += myYAcceleration * t * getZScale();
		setWorldY(getWorldY() + (ySpeed * t));

		float w = getWidth() * getDobScale();
		// Disposed once its trailing edge passes the bound on the side it is moving toward.
		if (dx < 0 && getScreenX() + w / 2 < bounds.getX() ||
				(dx > 0 && getScreenX() - w / 2 > bounds.getX() + bounds.getWidth())) {
			onHorizontalOutScreen();
		} else if (fiestaLaunch && getScreenY() < bounds.getY()) {
			onVerticalOutScreen();
		} else {

			if (myFireLifeSec != 0) {
				myFireLifeSec -= t;
				// The fire timer counts down to zero, relighting each tick so the flash fades.
				if (myFireLifeSec < 0) myFireLifeSec = 0;
				updateLight();
			}
		}



	}

	private void onHorizontalOutScreen () {
		done();
	}

	private void onVerticalOutScreen () {
		DisplayObject parent = this.parent;
		if (parent == null) {
			// A missing parent is only logged; the balloon is disposed either way.
			AppLog.logSevere("parent is missing");
		}
		done();

	}

	private void reflectWindSpeed () {
		float w = getStageModel().getWindSpeed2d();

		// Wind below 2 in magnitude is forced to ±2, and zero becomes -2, so the balloon always
		// drifts.
		if (Math.abs(w) < 2) {
			if (w > 0) w = 2;
			else w = -2;
		}

		// Speed is |w| + w²: w = 5 gives 30, capped at 130 × vector scale, with the sign restored
		// afterwards.
		xSpeed = Math.abs(w) + w * w * 1;

		float max = myLandscapeView.getVectorScale() * 130;
		if (xSpeed > max) xSpeed = max;
		if (w < 0) xSpeed = -xSpeed;
		// Tilt in degrees is w²/100, capped at 10: w = 5 gives 0.25 degrees, converted to radians
		// below.
		float r = w * w / 100;
		float maxTilt = 10;
		if (r > maxTilt) r = maxTilt;
		if (w < 0) r = -r;

		setRotation((float) (r * Math.PI / 180));
	}

	private void updateLight () {

		// Records the depth used here so tick() measures its 100-unit relight threshold from it.
		myAirZ = getWorldZ();

		YoStageModel stageModel = getStageModel();
		DisplayObjectContainer container = getContainer();
		DisplayObject body = container.getChildByName("body_mc");
		DisplayObject sign = container.getChildByName("sign_mc");
		DisplayObject fire = container.getChildByName("fire_mc");
		DisplayObject fireGlow = container.getChildByName("fireGlow_mc");
		DisplayObject fireFlash = container.getChildByName("fireFlash_mc");

		fireFlash.setVisible(myFireLifeSec != 0);

		float[] ct = body.requestColorTransform();
		myLandscapeView.getStageModel().findColorTransform(ct, myAirZ);

		float alpha;
		if (myFireLifeSec != 0) {
			// Alpha ramps from 0 to 1 up to x = 0.2, holds 0.8 up to 0.4, then is mapped from the
			// 0.8–1 range down to 0.
			float x = FIRE_PERIOD - myFireLifeSec;
			if (x <= 0.2) {
				alpha = FloatFormatter.mapRange(x, 0, 0.2f, 0, 1);
			} else if (x <= 0.4) {
				alpha = 0.8f;
			} else {
				alpha = FloatFormatter.mapRange(x, 0.8f, 1, 1, 0);
			}
			float[] bct = this.colorTransform;
			ColorTransform.instance.setTint(bct, 0xF5BE4B, 0.1f * alpha);
			// The warm tint is folded into the body transform before this.colorTransform is reused
			// below.
			ColorTransform.concat(ct, bct);

		} else {
			alpha = 0;
		}

		float[] ct2 = this.colorTransform;
		// Overwrites the same array used as bct, so the concat above must run first.
		stageModel.findColorTransform(ct2, myAirZ, "light");

		float[] fct = fireFlash.requestColorTransform();
		ColorTransform.instance.copy(ct2, fct);
		// The flash copies the light transform but takes the fire alpha in element 3.
		fct[3] = alpha;
		fireFlash.applyColorTransform();

		fire.setColorTransform(ct2);
		if (fireGlow != null) {
			fireGlow.setColorTransform(ct2);
		}

		body.applyColorTransform();
		// The sign shares the body's transform, including any fire tint.
		if (sign != null) sign.setColorTransform(ct);
	}
}
