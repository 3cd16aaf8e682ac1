/*
 * Ticks only while attached, playing and either in flying weather or with birds still in the air.
 * Each tick moves the birds right, drops those past the view width, and counts down to the next
 * flock. A flock is 2 to 5 sprites from the shared tree, started left of the view at the set
 * height and tinted for the part's distance. Light changes retint birds already in flight.
 */
package yo.lib.gl.stage.landscape.parts;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Birds (crows, seagulls: birdType) that now and then fly across the landscape at vectorHeight,
 * in daylight and without precipitation. Sprites come from the landscape's shared sprite tree,
 * named after the bird type with a capital ("Crow").
 */
public class BirdsPart extends LandscapePart {
	/**
	 * 60 px/s at a 16 ms tick gives 0.96 pixels per tick.
	 */
	public static final float SPEED_PX_PER_S = 60;
	public String birdType = "crow";
	/**
	 * Vector units; it is multiplied by the vector scale only when a flock spawns.
	 */
	private float myVectorHeight = 100;
	private final ArrayList<DisplayObject> myBirds = new ArrayList<DisplayObject>();
	/**
	 * The first flock comes after 3 seconds of ticking.
	 */
	private float myNextFlockMs = 3000;
	private boolean myIsTicking = false;

	private Listener<Event> tick = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			onTick(stageModel.ticker.deltaTime);
		}
	};

	public BirdsPart(float distance, String path, String anchor) {
		super(path, anchor);
		setDistance(distance);
	}

	public void setVectorHeight(float value) {
		myVectorHeight = value;
	}

	public float getVectorHeight() {
		return myVectorHeight;
	}

	/**
	 * Birds fly in daylight, with no rain or snow falling.
	 */
	public boolean isFlyingWeather() {
		return !stageModel.light.isDarkForHuman() && !stageModel.getWeather().sky.precipitation.have();
	}

	@Override
	protected void doAttach() {
		updateTicking();
	}

	@Override
	protected void doDetach() {
		setTicking(false);
		DisplayObjectContainer c = getContentContainer();
		for (DisplayObject bird : myBirds) {
			// Birds are removed only if they are still children of the current content container.
			if (c != null && bird.parent == c) c.removeChild(bird);
		}
		myBirds.clear();
	}

	@Override
	protected void doPlay(boolean play) {
		updateTicking();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light || delta.weather) updateTicking();
		if (delta.all || delta.light) {
			// Only light changes retint birds; weather changes only affect whether ticking goes
			// on.
			for (DisplayObject bird : myBirds) setDistanceColorTransform(bird, myDistance);
		}
	}

	private void updateTicking() {
		// Birds already in the air keep ticking after the weather turns, so they finish their
		// flight before ticking stops.
		setTicking(isAttached() && isPlay() && (isFlyingWeather() || !myBirds.isEmpty()));
	}

	private void setTicking(boolean value) {
		if (myIsTicking == value) return;
		myIsTicking = value;
		if (value) stageModel.ticker.tickEvent.add(tick);
		else stageModel.ticker.tickEvent.remove(tick);
	}

	private void onTick(long deltaMs) {
		DisplayObjectContainer c = getContentContainer();
		if (c == null) return;
		float dx = SPEED_PX_PER_S * deltaMs / 1000f;
		float width = getLandscapeView().getWidth();
		// The loop goes backwards so removing index i does not skip the next bird.
		for (int i = myBirds.size() - 1; i >= 0; i--) {
			DisplayObject bird = myBirds.get(i);
			bird.setX(bird.getX() + dx);
			if (bird.getX() > width) {
				c.removeChild(bird);
				myBirds.remove(i);
			}
		}
		// The countdown keeps running in bad weather. It can go negative, so a flock spawns on the
		// first tick after flying weather returns.
		myNextFlockMs -= deltaMs;
		if (myNextFlockMs <= 0 && isFlyingWeather()) {
			// The next flock comes 20 to 60 seconds later.
			myNextFlockMs = 20000 + (float) Math.random() * 40000;
			spawnFlock(c);
		}
		// Ticking stops once the sky is empty and the weather is bad.
		updateTicking();
	}

	private void spawnFlock(DisplayObjectContainer c) {
		// "crow" becomes "Crow". An empty birdType throws here.
		String symbol = Character.toUpperCase(birdType.charAt(0)) + birdType.substring(1);
		// Between 2 and 5 birds.
		int n = 2 + (int) (Math.random() * 4);
		float vs = getVectorScale();
		for (int i = 0; i < n; i++) {
			DisplayObject bird = getYoStage().getTextureController().landscapeShareTask.getTree().buildDisplayObject(symbol);
			// A missing symbol ends the flock early, and birds already added stay.
			if (bird == null) return;
			// Birds are lined up off the left edge 40 vector units apart. With vs 2, bird 0 starts
			// at -80 and bird 2 at -240.
			bird.setX(-40 * vs * (i + 1));
			bird.setY((myVectorHeight + (float) Math.random() * 20) * vs);
			setDistanceColorTransform(bird, myDistance);
			c.addChild(bird);
			myBirds.add(bird);
		}
	}
}
