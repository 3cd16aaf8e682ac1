/*
 * Airplane actor that flies across the landscape and can be tapped once to make it loop one to
 * three times. Each tick turns the plane while a loop is running, eases speed toward targetSpeed,
 * and moves it along its rotation. The step is scaled by identityDistance/distance, so farther
 * planes cover less ground. Outside a loop it disposes itself once it leaves the view on the side
 * it is heading to. Adding it to the stage subscribes the stage-model listener and the tap
 * listener, and removing it unsubscribes both.
 */
package yo.lib.gl.stage.landscape.parts.airplane;

import rs.lib.DirectionMath;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.display.TapListener;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.texture.PointerEvent;
import rs.lib.util.FloatFormatter;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class Airplane extends LandscapeActor {
	public static final String EVENT_EXIT = "exit";
	/**
	 * Incremented by each constructor call, so every plane gets a distinct name.
	 */
	private static int ourCounter = 0;
	public static int IDLE = 0;
	public static int LOOP = 1;
	private float myStartRotation;
	private TapListener.Handler2 onTap = new TapListener.Handler2() {
		@Override
		public void handle (PointerEvent event) {
			// myLoopSeen is never reset, so each plane runs at most one loop sequence in its
			// lifetime.
			if (myLoopSeen) return;
			myLoopSeen = true;
			rotationTargetSpeed = 0.0026179939F;
			rotationAcceleration = 1.7453293e-06F;
			// New target is 3.5 to 5 times the current speed; tick() eases speed toward it by
			// acceleration per time unit.
			targetSpeed = speed * RandomUtil.random(3.5f, 5f);
			myState = LOOP;
			// Adding 2π before the modulo maps rotations from -2π up into [0, 2π); tick() detects
			// the end of a loop by crossing this angle.
			myStartRotation = (float) ((getRotation() + Math.PI * 2) % (Math.PI * 2));
			myLoopCount = 1;
			// r < 0.05 gives three loops, 0.05 ≤ r < 0.2 gives two, and any other r keeps one.
			float r = (float) Math.random();
			if (r < 0.05) {
				myLoopCount = 3;
			} else if (r < 0.2) {
				myLoopCount = 2;
			}


		}
	};

	/**
	 * Re-tints only when the delta covers everything or light, and does nothing once the plane is
	 * disposed.
	 */
	private Listener onStageModelChange = (Listener<Event>) event -> {
		DataEvent e = (DataEvent)event;
		if (isDisposed()) return;
		YoStageModelDelta delta = (YoStageModelDelta)e.data;
		if (delta.all || delta.light) updateLight();

	};

	public EventDispatcher onExit = new EventDispatcher();
	protected int myState = IDLE;
	public float speed = 0.05f;
	public float preferredSpeed = 0.05f;
	public float targetSpeed = 0.05f;
	public float acceleration = 0.0002f;
	public float manualRotationSpeed = 5f;
	public float rotationSpeed = 0;
	public float rotationTargetSpeed = 0;
	public float rotationAcceleration = 1.7453293e-06F;
	/**
	 * Per-tick movement is multiplied by identityDistance / distance; at 1000/2000 a plane moves
	 * half as far as one at distance 1000.
	 */
	public float identityDistance = 1000;
	public float identityScale = 0.5f;
	private boolean myLoopSeen = false;
	private int myLoopCount = 0;
	private TapListener myTapListener = new TapListener();

	public Airplane (LandscapeView landscapeView, DisplayObjectContainer mc) {
		super(landscapeView, mc);
		this.name = "airplane-" + (ourCounter++);
		setMcDirection(1);
		// With the default identityDistance of 1000 this gives a movement scale of 1 until the
		// spawner sets a distance.
		this.distance = 1000;
		this.setInteractive(true);
	}

	@Override
	protected void doDispose () {
		super.doDispose();
	}

	@Override
	protected void doAdded () {
		super.doAdded();
		if (myLandscapeView != null) {
			myLandscapeView.getStageModel().onChange.add(this.onStageModelChange);
		}
		myTapListener.attach(this, onTap);
		// Applies the current light at once instead of waiting for the next stage-model change.
		updateLight();
	}

	@Override
	protected void doRemoved () {
		if (myLandscapeView != null) {
			myLandscapeView.getStageModel().onChange.remove(this.onStageModelChange);
		}
		myTapListener.detach();
		super.doRemoved();
	}

	@Override
	public void tick (float deltaTime) {
		boolean rotated = false;
		super.tick(deltaTime);
		if (rotationSpeed != 0) {
			// The step's sign follows the facing direction, so left- and right-facing planes turn
			// opposite ways.
			float d = -rotationSpeed * DirectionMath.sign(getDirection()) * deltaTime;
			float prev = (float) ((getRotation() + Math.PI * 2) % (Math.PI * 2));
			float r = (float) ((prev + d + Math.PI * 2) % (Math.PI * 2));
			float min = myStartRotation;
			// a loop is complete once the start rotation is reached or passed
			boolean loopDone = FloatFormatter.isAngleCrossed(prev, r, min, d < 0) || (r == min);
			// Passing π marks the half turn used below to slow the final loop.
			boolean halfTurnPassed = FloatFormatter.isAngleCrossed(prev, r, (float) Math.PI, d < 0) || (r == (float) Math.PI);
			// slow the rotation down after the half turn of the last loop
			if (halfTurnPassed && myLoopCount == 1) {
				rotationTargetSpeed = 0.0006981317F;
				rotationAcceleration = 1.0471975e-06F;
			}
			setRotation(r);
			// Set only on the tick that completes a loop, so myLoopCount drops once per loop.
			rotated = loopDone;
		}
		if (myState == LOOP) {
			// update rotation speed.
			if (rotationSpeed != rotationTargetSpeed) {

				boolean b_up = (rotationSpeed < rotationTargetSpeed);
				float a = b_up ? rotationAcceleration * deltaTime : -rotationAcceleration * deltaTime;
				float r = (rotationSpeed + a);
				// Steps toward the target unless the step would reach or pass it, then snaps to
				// the target: rotationSpeed 0, target 0.0026, step 0.001 gives 0.001.
				if ((rotationTargetSpeed - r) * a > 0) rotationSpeed = rotationSpeed + a;
				else rotationSpeed = rotationTargetSpeed;
			}
			if (rotated) {
				myLoopCount--;

				// After the last loop both rotation speeds are zeroed, so the rotation check at
				// the top of tick() stops turning the plane.
				if (myLoopCount == 0) {
					myState = IDLE;
					rotationSpeed = 0;
					rotationTargetSpeed = 0;
				} else if (Math.random() < 0.5 && myLoopCount == 1) {
					targetSpeed = (float) (targetSpeed * 1.2);
				}
			}
		}

		// update speed.
		if (speed != targetSpeed) {

			boolean b_up = (speed < targetSpeed);
			float a = b_up ? acceleration * deltaTime : -acceleration * deltaTime;
			float r = (speed + a);
			// Same easing as rotation: speed 0.05, target 0.2, acceleration 0.0002, deltaTime 16
			// gives a step of 0.0032 and speed 0.0532.
			if ((targetSpeed - r) * a > 0) speed = speed + a;
			else speed = targetSpeed;
		}

		// update location

		float scale = identityDistance / distance;
		float ropw = getRotation();
		// Adding π reverses the heading: at rotation 0 a LEFT plane gets sx = -1 and moves left,
		// and a RIGHT plane gets sx = 1 and moves right.
		if (getDirection() == DirectionMath.RIGHT) ropw = (float) (ropw + Math.PI);

		float sy = (float) -Math.sin(ropw);
		float sx = (float) -Math.cos(ropw);
		float dx = sx * speed * deltaTime * scale;
		float dy = sy * speed * deltaTime * scale;
		setWorldX(getWorldX() + dx);
		setWorldY(getWorldY() + dy);
		// check out of bounds

		if (dx < 0) {
			if (getWorldX() + getWidth() < 0 && myState != LOOP) {
				exited();
			}

		} else {
			if (getWorldX() - getWidth() > myLandscapeView.getWidth() && myState != LOOP) {
				exited();
			}

		}


	}

	protected void updateLight () {
		if (myLandscapeView != null) {
			// Light is looked up at a depth 1000 beyond the plane's distance.
			float z = distance + 1000;
			float[] ct = this.requestColorTransform();
			myLandscapeView.getStageModel().findColorTransform(ct, z);
			applyColorTransform();
		}
	}

	public void up () {

		// Manual turns use manualRotationSpeed with the same direction sign as the loop, so the
		// meaning of up holds for both facings.
		setRotation(getRotation() + (-manualRotationSpeed * DirectionMath.sign(getDirection())));
	}

	public void down () {
		setRotation(getRotation() + (manualRotationSpeed * DirectionMath.sign(getDirection())));
	}

	@Override
	public void setColor (int color) {
		// The child named "color" is tinted, not the whole container.
		getContainer().getChildByName("color").setColorLight(color);
	}

	public void exited () {
		// Leaving the view simply disposes the plane; owners learn of it through onDisposed.
		dispose();
	}
}
