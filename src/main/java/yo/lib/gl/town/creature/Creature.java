/*
 * A town actor that turns a scalar speed and a direction code into signed x and z speeds and
 * scales its body animation to match. It recolours its body from the stage light for its depth
 * whenever the stage model reports a full, light or air change, and it listens for those changes
 * only while added. Taps play a random sound, and exit is signalled once through onExit,
 * optionally followed by removal and disposal. Subclasses create myBody, and until they do, speed
 * and light updates skip the body.
 */
package yo.lib.gl.town.creature;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.actor.ActorEvent;
import rs.lib.gl.display.TapListener;
import rs.lib.sound.DebugLabel;
import rs.lib.texture.PointerEvent;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.model.weather.model.MomentWeather;

/**
 * A living thing of the town (man, dog, cat): an actor of its street life with an armature body,
 * a speed along its direction (1: left, 2: right, 3: away, 4: towards the viewer), lit by the
 * stage light for its depth, answering taps with a sound.
 */
public class Creature extends LandscapeActor {
	/**
	 * A shared counter that subclasses use to give each creature a numbered name.
	 */
	protected static int ourNameCounter = 1;
	/**
	 * Depth speed for the same walking pace is this share of the sideways speed.
	 */
	public static final float Z_SPEED_FACTOR = 0.5f;

	public float vectorScale = 1;
	/**
	 * Body movement per second of animation (pixels at vector scale 1); NaN: the animation plays
	 * at its own pace.
	 */
	public float animationXSpeed = Float.NaN;
	public float animationZSpeed = Float.NaN;
	public float acceleration = 0;
	public boolean autoDisposeOnExit = false;
	public boolean profileProjection = false;
	public String[] tapSoundNames;
	public float tapVolumeFactor = 1;
	public EventDispatcher<Event> onExit = new EventDispatcher<Event>();

	protected CreatureContext myContext;
	protected StreetLife myStreetLife;
	protected ArmatureBody myBody;
	protected MomentWeather myTestWeather;
	private float mySpeed = 0;
	private float myPreferredSpeed = 0;
	private final TapListener myTapListener = new TapListener();
	/**
	 * A reused buffer that the stage model fills on each light update, so no array is allocated
	 * per change.
	 */
	private final float[] myColorTransform = new float[] {1, 1, 1, 1, 0, 0, 0, 0};
	private boolean myIsExited = false;

	private TapListener.Handler2 onTap = e -> doTap(e);

	/**
	 * Kept as a single instance so doRemoved can remove exactly the listener that doAdded added.
	 */
	private Listener<Event> onStageModelChangeListener = e -> onStageModelChange((DataEvent) e);

	public Creature(CreatureContext context) {
		super(context.streetLife.getLandscapeView(), new DisplayObjectContainer());
		myContext = context;
		myStreetLife = context.streetLife;
		if (myStreetLife.projector != null) setProjector(myStreetLife.projector);
		setInteractive(true);
		myTapListener.attach(this, onTap);
	}

	@Override
	protected void doDispose() {
		// Detaches taps and disposes the body before the base dispose, then nulls the body so
		// later light and speed updates skip it.
		myTapListener.detach();
		if (myBody != null) {
			myBody.dispose();
			myBody = null;
		}
		super.doDispose();
	}

	@Override
	protected void doAdded() {
		super.doAdded();
		// Subscribes only while on stage and lights the body at once rather than waiting for the
		// next change.
		if (myLandscapeView != null) myLandscapeView.getStageModel().onChange.add(onStageModelChangeListener);
		updateLight();
	}

	@Override
	protected void doRemoved() {
		if (myLandscapeView != null) myLandscapeView.getStageModel().onChange.remove(onStageModelChangeListener);
		super.doRemoved();
	}

	public void onStageModelChange(DataEvent event) {
		YoStageModelDelta delta = (YoStageModelDelta) event.data;
		if (delta.all || delta.light || delta.air) updateLight();
	}

	public CreatureContext getContext() {
		return myContext;
	}

	public StreetLife getStreetLife() {
		return myStreetLife;
	}

	public ArmatureBody getBody() {
		return myBody;
	}

	public float getIdentityScale() {
		return vectorScale;
	}

	public float getSpeed() {
		return mySpeed;
	}

	public void setSpeed(float value) {
		mySpeed = value;
		// Both components are recomputed because the direction decides which one is nonzero.
		updateXSpeed();
		updateZSpeed();
	}

	public float getPreferredSpeed() {
		return myPreferredSpeed;
	}

	public void setPreferredSpeed(float value) {
		myPreferredSpeed = value;
	}

	@Override
	public void setDirection(int value) {
		super.setDirection(value);
		updateXSpeed();
		updateZSpeed();
	}

	/**
	 * Sideways speed (per ms) for a direction: to the right positive, to the left negative, none
	 * for depth directions.
	 */
	public static float computeXSpeed(int direction, float speed) {
		if (direction == 2) return speed;
		if (direction == 1) return -speed;
		// Depth directions 3 and 4 give 0 here, so a depth walk never drifts sideways.
		return 0;
	}

	/**
	 * Depth speed (per ms): away from the viewer (3) the world z grows.
	 */
	public static float computeZSpeed(int direction, float speed) {
		// Depth moves at half pace: a speed of 0.1 gives a zSpeed of 0.05 going away and -0.05
		// coming towards the viewer.
		if (direction == 3) return speed * Z_SPEED_FACTOR;
		if (direction == 4) return -speed * Z_SPEED_FACTOR;
		return 0;
	}

	public void updateXSpeed() {
		xSpeed = computeXSpeed(getDirection(), mySpeed);
		updateAnimationSpeed();
	}

	public void updateZSpeed() {
		zSpeed = computeZSpeed(getDirection(), mySpeed);
		updateAnimationSpeed();
	}

	private void updateAnimationSpeed() {
		if (myBody == null) return;
		int d = getDirection();
		float animationSpeed = d == 3 || d == 4 ? animationZSpeed : animationXSpeed;
		// Leaves the time scale unchanged when no reference speed is set or the creature is
		// standing still.
		if (Float.isNaN(animationSpeed) || animationSpeed <= 0 || mySpeed <= 0) return;
		// Converts the per-ms speed to pixels per second at scale 1 and clamps the ratio to
		// 0.1..5; e.g. speed 0.06, vectorScale 2 and animation speed 30 give 30 px/s and a time
		// scale of 1.
		float pxPerSecond = mySpeed * 1000 / Math.max(1e-6f, vectorScale);
		myBody.setTimeScale(Math.max(0.1f, Math.min(5, pxPerSecond / animationSpeed)));
	}

	/**
	 * The creature has left the town: listeners are told, and one that disposes on exit is taken
	 * off the street life and disposed.
	 */
	public void exited() {
		// Guards against a second call, so onExit fires only once.
		if (myIsExited) return;
		myIsExited = true;
		onExit.dispatch(new ActorEvent("exit", this));
		if (autoDisposeOnExit && !isDisposed()) {
			// Removes the creature from the street life only if it is still a child there, then
			// disposes it.
			if (myStreetLife != null && myStreetLife.isChild(this)) myStreetLife.removeActor(this);
			dispose();
		}
	}

	public boolean isExited() {
		return myIsExited;
	}

	protected void doTap(PointerEvent e) {
		makeTapSound();
	}

	protected void makeTapSound() {
		// Stays silent when there are no names, no view or no sound pool; the names are relative
		// to the yolib/ folder.
		if (tapSoundNames == null || tapSoundNames.length == 0 || myLandscapeView == null) return;
		DebugLabel pool = myLandscapeView.getYoStage().getSoundPool();
		if (pool == null) return;
		String name = tapSoundNames[(int) (Math.random() * tapSoundNames.length)];
		pool.play("yolib/" + name);
	}

	/**
	 * The distance (meters) the creature is lit for: its world depth in meters.
	 */
	public float findLightDistance() {
		// A set distance overrides the depth derived from world z; otherwise a world z of 300 at
		// 100 pixels per meter gives 3 m.
		if (!Float.isNaN(distance)) return distance;
		if (myLandscapeView == null) return 0;
		return getWorldZ() / myLandscapeView.getPixelsPerMeter();
	}

	public void updateLight() {
		if (myLandscapeView == null || myBody == null) return;
		myLandscapeView.getStageModel().findColorTransform(myColorTransform, findLightDistance());
		myBody.setColorTransform(myColorTransform);
	}

	@Override
	public MomentWeather getWeather() {
		MomentWeather w = super.getWeather();
		// Falls back to the test weather when the base returns none.
		return w == null ? myTestWeather : w;
	}
}
