/*
 * Creates an actor from a symbol of the street life's sprite tree, or an empty container if there
 * is none. The first time it is added, it adds headlight sprites, applies its colour and sets its
 * scale. Placement puts it on a lane of a car street and adds it to the street life. After start,
 * subclasses' ticks call tickSpeed and tickMotion, which ease xSpeed towards the preferred speed,
 * move the actor, spin its wheels and call exit once it has passed the far end of its street. exit
 * leaves the street, dispatches onExit, removes the actor and disposes it. updateLight colours the
 * body by its depth and shows headlights only in the dark.
 */
package yo.lib.gl.town;

import java.util.ArrayList;

import rs.lib.FloatRange;
import rs.lib.core.event.Event;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.actor.ActorEvent;
import rs.lib.gl.display.TapListener;
import rs.lib.sound.DebugLabel;
import rs.lib.texture.PointerEvent;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.CarsController;
import yo.lib.gl.town.street.StreetLane;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

/**
 * Something that drives along a lane of a car street (car, bus, motorbike): built from a symbol of
 * the actors' sprite tree ("body", wheels "wheel1".., "headlight"s), accelerating towards its
 * preferred speed, lit by the stage light for its depth with headlights on in the dark, and
 * leaving the town past the street's end. States: 0 waiting, 1 driving, 2 stopped, 3 gone.
 */
public class Vehicle extends LandscapeActor {
	public static final int STATE_IDLE = 0;
	public static final int STATE_DRIVE = 1;
	public static final int STATE_STOP = 2;
	public static final int STATE_EXITED = 3;

	public EventDispatcher<Event> onStart = new EventDispatcher<Event>();
	public EventDispatcher<Event> onExit = new EventDispatcher<Event>();
	public String[] honkSoundNames = new String[] {"honk-1"};
	/**
	 * When set, a tap plays one of these instead of a honk sound.
	 */
	public String[] tapSoundNames;

	protected final StreetLife myStreetLife;
	protected final float mySymbolScale;
	protected int myState = STATE_IDLE;
	/**
	 * NaN until set or randomised. start() fills it from the speed range when it is still NaN.
	 */
	protected float myPreferredSpeed = Float.NaN;
	/**
	 * Speed change per ms, in pixels per ms.
	 */
	protected float myPreferredAcceleration = 0.0002f;
	protected StreetLane myLane;
	protected int myColor = -1;
	/**
	 * Eight-value colour transforms that findColorTransform fills for the body and the headlights.
	 */
	protected float[] myLight = new float[] {1, 1, 1, 1, 0, 0, 0, 0};
	protected float[] myAirLight = new float[] {1, 1, 1, 1, 0, 0, 0, 0};
	protected float[] v = new float[] {1, 1, 1, 1, 0, 0, 0, 0};

	/**
	 * Speeds at vector scale 1, multiplied by the vector scale in randomise.
	 */
	private final FloatRange mySpeedRange = new FloatRange(0.1f, 0.2f);
	/**
	 * Width in symbol units, before the vector and symbol scales are applied.
	 */
	private float myIdentityWidth = 150;
	private float myWheelRadius = 15;
	private float myGroundLightX = 0;
	private float myGroundLightY = 0;
	private final ArrayList<float[]> myHeadlights = new ArrayList<float[]>();
	private final ArrayList<DisplayObject> myHeadlightSprites = new ArrayList<DisplayObject>();
	private final TapListener myTapListener = new TapListener();
	/**
	 * Makes doInitVehicle run only once, even if the vehicle is removed and added again.
	 */
	private boolean myIsInitialised = false;

	public Vehicle(StreetLife streetLife, String symbolName, float symbolScale) {
		super(streetLife.getLandscapeView(), buildSymbol(streetLife, symbolName));
		myStreetLife = streetLife;
		mySymbolScale = symbolScale;
		name = symbolName;
		// A street life without a projector leaves the actor's own projector as it is.
		if (streetLife.projector != null) setProjector(streetLife.projector);
		setInteractive(true);
		myTapListener.attach(this, e -> onTap(e));
	}

	private static DisplayObject buildSymbol(StreetLife streetLife, String symbolName) {
		DisplayObject dob = streetLife.getActorsSpriteTree() == null ? null : streetLife.getActorsSpriteTree().buildDisplayObject(symbolName);
		return dob instanceof DisplayObjectContainer ? dob : new DisplayObjectContainer();
	}

	@Override
	protected void doDispose() {
		myTapListener.detach();
		// Leaves the street, so the street stops counting this vehicle.
		if (myLane != null && myLane.street != null) myLane.street.remove(this);
		super.doDispose();
	}

	@Override
	protected void doAdded() {
		super.doAdded();
		if (!myIsInitialised) {
			myIsInitialised = true;
			doInitVehicle();
		}
		// Only Car instances are reported to the cars controller, on every add and remove.
		CarsController controller = myStreetLife.getCarsController();
		if (controller != null && this instanceof Car) controller.afterAdded((Car) this);
		// Refreshes the light on every add, since depth and time may have changed while away.
		updateLight();
	}

	@Override
	protected void doRemoved() {
		CarsController controller = myStreetLife.getCarsController();
		if (controller != null && this instanceof Car) controller.afterRemoved((Car) this);
		super.doRemoved();
	}

	/**
	 * Builds what the symbol lacks (headlights) and applies the colour; subclasses add their own.
	 */
	protected void doInitVehicle() {
		// Headlight points are in symbol units and are placed at vs times their values.
		float vs = getVectorScale() * mySymbolScale;
		for (float[] p : myHeadlights) {
			// One "HeadLight" symbol per point added with addHeadlight before the first add. A
			// missing tree or symbol skips that light.
			DisplayObject light = myStreetLife.getActorsSpriteTree() == null ? null : myStreetLife.getActorsSpriteTree().buildDisplayObject("HeadLight");
			if (light == null) continue;
			light.setX(p[0] * vs);
			light.setY(p[1] * vs);
			getContainer().addChild(light);
			myHeadlightSprites.add(light);
		}
		// A colour set before initialisation is applied here.
		if (myColor != -1) applyColor();
		setScale(vs);
	}

	public void setIdentityWidth(float value) {
		myIdentityWidth = value;
	}

	public void setWheelRadius(float value) {
		myWheelRadius = value;
	}

	public void setSpeedRange(float min, float max) {
		mySpeedRange.set(min, max);
	}

	public FloatRange getSpeedRange() {
		return mySpeedRange;
	}

	public void addHeadlight(float x, float y) {
		myHeadlights.add(new float[] {x, y});
	}

	public void setGroundLightPoint(float x, float y) {
		myGroundLightX = x;
		myGroundLightY = y;
	}

	public float getVectorScale() {
		return myStreetLife.getVectorScale();
	}

	/**
	 * Width on the street (pixels).
	 */
	public float getBoundsWidth() {
		// For example, 150 × vector scale 2 × symbol scale 0.5 gives 150 pixels.
		return myIdentityWidth * getVectorScale() * mySymbolScale;
	}

	@Override
	public void setColor(int value) {
		myColor = value;
		// Before the first add the colour is only stored, because the symbol's children are not
		// set up yet.
		if (myIsInitialised) applyColor();
	}

	private void applyColor() {
		// Tints body/color if present, else body/colorLayer, else the body itself. Without a body
		// nothing is tinted.
		DisplayObject body = getContainer().getChildByName("body");
		DisplayObject target = null;
		if (body instanceof DisplayObjectContainer) {
			target = ((DisplayObjectContainer) body).getChildByName("color");
			if (target == null) target = ((DisplayObjectContainer) body).getChildByName("colorLayer");
		}
		if (target == null) target = body;
		if (target != null) target.setColorLight(myColor);
	}

	public void setPreferredSpeed(float value) {
		myPreferredSpeed = value;
	}

	public float getPreferredSpeed() {
		return myPreferredSpeed;
	}

	/**
	 * A speed from the speed range (pixels per ms at vector scale 1).
	 */
	public void randomise() {
		float min = mySpeedRange.getMin();
		float max = mySpeedRange.getMax();
		// For example, range 0.1 to 0.2 with a random value of 0.5 and vector scale 2 gives 0.3
		// pixels per ms.
		myPreferredSpeed = (min + (float) Math.random() * (max - min)) * getVectorScale();
	}

	public StreetLane getLane() {
		return myLane;
	}

	public int getState() {
		return myState;
	}

	public StreetLane randomiseLane() {
		// Returns null when there are no car streets or the picked street has no lanes.
		// randomiseLocation then does nothing.
		if (myStreetLife.carStreetIndices.isEmpty()) return null;
		int index = myStreetLife.carStreetIndices.get((int) (Math.random() * myStreetLife.carStreetIndices.size()));
		CarStreet street = (CarStreet) myStreetLife.streets.get(index);
		if (street.lanes.length == 0) return null;
		return street.lanes[(int) (Math.random() * street.lanes.length)];
	}

	public void randomiseLocation(boolean lowSide) {
		randomiseLocation(lowSide, randomiseLane());
	}

	/**
	 * Puts the vehicle on the lane: entering from the end it drives from (lowSide), or somewhere
	 * along the street where there is room.
	 */
	public void randomiseLocation(boolean lowSide, StreetLane lane) {
		if (lane == null) return;
		StreetLocation location = new StreetLocation();
		location.lane = lane;
		CarStreet street = lane.street;
		float w = getBoundsWidth();
		if (lowSide) {
			// Direction 2 starts half a width left of x1 and drives towards x2. Any other
			// direction starts half a width right of x2.
			location.x = lane.direction == 2 ? street.x1 - w / 2 : street.x2 + w / 2;
		} else {
			// Lane and direction are set before doFindVacantX, so subclasses can use them when
			// choosing x.
			myLane = lane;
			setDirection(lane.direction);
			location.x = doFindVacantX(street.randomiseX());
		}
		setStreetLocation(location);
	}

	/**
	 * Where to stand near x without touching the others; the vehicle kind decides.
	 */
	protected float doFindVacantX(float x) {
		// By default any x is accepted as it is.
		return x;
	}

	public void setStreetLocation(StreetLocation location) {
		StreetLane lane = location.lane;
		if (lane != null) {
			// Moving to another street removes the vehicle from the old one first. The same street
			// is kept without a remove.
			if (myLane != null && myLane.street != lane.street) myLane.street.remove(this);
			myLane = lane;
			setDirection(lane.direction);
			setWorldZ(lane.getZ());
			lane.street.add(this);
		}
		// A z from the location counts only when no lane gives the depth.
		if (!Float.isNaN(location.z) && lane == null) setWorldZ(location.z);
		if (!Float.isNaN(location.x)) setWorldX(location.x);
		// Adds the vehicle to the street life the first time it is placed.
		if (!myStreetLife.isChild(this)) myStreetLife.addActor(this);
	}

	public void start() {
		if (Float.isNaN(myPreferredSpeed)) randomise();
		myState = STATE_DRIVE;
		onStart.dispatch(new ActorEvent("start", this));
	}

	protected void stop() {
		myState = STATE_STOP;
		// Stopping sets the speed to zero at once, without easing.
		xSpeed = 0;
	}

	/**
	 * Speed towards preferredSpeed, changing by at most preferredAcceleration per ms.
	 */
	public static float approachSpeed(float speed, float preferredSpeed, float acceleration, float deltaMs) {
		float step = acceleration * deltaMs;
		// For example, speed 0.1, target 0.3, acceleration 0.0002 and 16 ms give 0.1032. A step
		// past the target ends exactly on it.
		if (speed < preferredSpeed) return Math.min(preferredSpeed, speed + step);
		return Math.max(preferredSpeed, speed - step);
	}

	protected void tickSpeed(float deltaMs, float preferredSpeed, float preferredAcceleration) {
		// Eases the absolute speed, then applies the direction's sign again, so direction changes
		// flip the motion at once.
		float speed = Math.abs(xSpeed);
		speed = approachSpeed(speed, preferredSpeed, preferredAcceleration, deltaMs);
		xSpeed = speed * getDirectionSign();
	}

	protected void tickMotion(float deltaMs) {
		float x = getWorldX() + xSpeed * deltaMs;
		setWorldX(x);
		if (myWheelRadius > 0) {
			// Angle is distance moved over the scaled wheel radius. For example, speed 0.2 over 16
			// ms with radius 15 at scales 1 gives 3.2/15, about 0.213.
			float angle = xSpeed * deltaMs / (myWheelRadius * getVectorScale() * mySymbolScale);
			// Turns up to four children named "wheel1" to "wheel4". Missing ones are skipped.
			for (int i = 1; i <= 4; i++) {
				DisplayObject wheel = getContainer().getChildByName("wheel" + i);
				if (wheel != null) wheel.setRotation(wheel.getRotation() + angle);
			}
		}
		if (myLane != null) {
			CarStreet street = myLane.street;
			float w = getBoundsWidth();
			// The vehicle counts as gone only when a full width past the end it drives towards, so
			// it is off the street before it is removed.
			boolean gone = getDirection() == 2 ? x > street.x2 + w : x < street.x1 - w;
			if (gone) exit();
		}
	}

	/**
	 * The vehicle drove out of the town: it leaves its street, tells onExit and is disposed.
	 */
	public void exit() {
		// Makes exit run once, even if motion keeps reporting the vehicle as gone.
		if (myState == STATE_EXITED) return;
		myState = STATE_EXITED;
		if (myLane != null) myLane.street.remove(this);
		onExit.dispatch(new ActorEvent("exit", this));
		if (myStreetLife.isChild(this)) myStreetLife.removeActor(this);
		// Disposes only if onExit listeners have not already done so.
		if (!isDisposed()) dispose();
	}

	protected void updateLight() {
		if (myLandscapeView == null) return;
		YoStageModel model = myLandscapeView.getStageModel();
		// Depth in meters is the world z divided by the landscape's pixels per meter.
		float distance = getWorldZ() / myLandscapeView.getPixelsPerMeter();
		model.findColorTransform(myLight, distance);
		model.findColorTransform(myAirLight, distance, "light");
		DisplayObject body = getContainer().getChildByName("body");
		if (body != null) body.setColorTransform(myLight);
		// Headlights show only when the light model reports darkness for humans, and then take the
		// self-lit "light" transform.
		boolean dark = model.light.isDarkForHuman();
		for (DisplayObject light : myHeadlightSprites) {
			light.setVisible(dark);
			if (dark) light.setColorTransform(myAirLight);
		}
	}

	protected void onTap(PointerEvent e) {
		doTapSound();
	}

	protected void doTapSound() {
		// Tap sounds take priority. Without any, a tap falls back to a random honk.
		if (tapSoundNames != null && tapSoundNames.length != 0) {
			honk(tapSoundNames[(int) (Math.random() * tapSoundNames.length)]);
			return;
		}
		honk();
	}

	public void honk() {
		if (honkSoundNames == null || honkSoundNames.length == 0) return;
		honk(honkSoundNames[(int) (Math.random() * honkSoundNames.length)]);
	}

	public void honk(String soundName) {
		honk(soundName, 1);
	}

	public void honk(String soundName, float volume) {
		if (myLandscapeView == null) return;
		DebugLabel pool = myLandscapeView.getYoStage().getSoundPool();
		if (pool == null) return;
		// Plays the sound from the stage's pool under the "yolib/" prefix. Without a landscape
		// view or a pool nothing plays.
		pool.play("yolib/" + soundName);
	}
}
