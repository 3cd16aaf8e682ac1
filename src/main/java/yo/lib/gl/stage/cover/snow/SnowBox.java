/*
 * Keeps a pool of small square flakes and moves them every ticker tick while the box is visible,
 * playing and the cover is snow. update reads the stage weather, grows or shrinks the pool to the
 * intensity count, and tints every flake by the ambient light. Flakes and their speeds live in two
 * parallel lists that must stay the same length and order. The tick listener is added and removed
 * only through updateTicking.
 */
package yo.lib.gl.stage.cover.snow;

import java.util.ArrayList;

import rs.lib.color.ColorUtils;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.texture.ColorRect;

import yo.lib.gl.stage.StagePartBox;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.cover.PrecipiBox;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Falling snow: flakes drifting down with the wind across the box, as many as the snow intensity
 * asks, lit by the ambient light. The box stays visible (it hears the weather only while it is)
 * and shows its flakes only when the weather cover is snow.
 */
public class SnowBox extends StagePartBox {
	/**
	 * The heavy-snow count; the other counts in flakeCount are fractions of it.
	 */
	public static final int MAX_FLAKES = 200;

	private final ArrayList<ColorRect> myFlakes = new ArrayList<ColorRect>();
	/**
	 * Entry i holds {downward px/s, wind factor} for flake i in myFlakes.
	 */
	private final ArrayList<float[]> mySpeeds = new ArrayList<float[]>();
	private boolean myIsSnow = false;
	/**
	 * Tracks whether the tick listener is registered, so it is never added twice or removed when
	 * absent.
	 */
	private boolean myIsListening = false;

	private Listener<Event> tick = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			// The ticker gives milliseconds, and move expects seconds: 16 ms becomes 0.016.
			float dt = getModel().ticker.deltaTime / 1000f;
			move(dt);
		}
	};

	public SnowBox(YoStage stage) {
		super(stage);
		name = "snow";
	}

	@Override
	protected void doDispose() {
		updateTicking(false);
		super.doDispose();
	}

	@Override
	protected void doContentVisible(boolean value) {
		// The weather is re-read on becoming visible, because changes are not heard while hidden.
		if (value) update();
		// Ticking needs visible, playing and snowing all at once.
		updateTicking(value && myIsContentPlay && myIsSnow);
	}

	@Override
	protected void doContentPlay(boolean value) {
		updateTicking(value && myIsContentVisible && myIsSnow);
	}

	@Override
	protected void doLayout() {
		// flakes made before the box had its size are spread over it now
		for (ColorRect flake : myFlakes) place(flake);
	}

	@Override
	protected void doStageChange(DataEvent e) {
		YoStageModelDelta delta = (YoStageModelDelta) e.data;
		// Light changes matter too, because the flake color is derived from the ambient light.
		if (delta.all || delta.weather || delta.light) update();
	}

	/**
	 * Flakes for an intensity: light 40, regular 100, heavy 200.
	 */
	public static int flakeCount(String intensity) {
		// Any other value, null included, falls through to the regular count of 100.
		if ("light".equals(intensity)) return MAX_FLAKES / 5;
		if ("heavy".equals(intensity)) return MAX_FLAKES;
		return MAX_FLAKES / 2;
	}

	private void update() {
		String cover = PrecipiBox.selectCover(getModel().momentModel.weather.sky.precipitation);
		myIsSnow = PrecipiBox.COVER_SNOW.equals(cover);
		// Flakes are hidden before the early return, so when snow stops they are kept for reuse
		// rather than disposed.
		for (ColorRect flake : myFlakes) flake.setVisible(myIsSnow);
		updateTicking(myIsSnow && myIsContentPlay && myIsContentVisible);
		if (!myIsSnow) return;
		// Reached only when snowing, so the precipitation here is known to be non-null.
		int n = flakeCount(getModel().momentModel.weather.sky.precipitation.intensity);
		while (myFlakes.size() < n) addFlake();
		// Extra flakes are removed from the end, and the speed list is trimmed the same way so the
		// index pairing holds.
		while (myFlakes.size() > n) {
			ColorRect flake = myFlakes.remove(myFlakes.size() - 1);
			mySpeeds.remove(mySpeeds.size() - 1);
			removeChild(flake);
			flake.dispose();
		}
		// White multiplied by the ambient color gives the ambient color itself as the flake tint.
		int color = ColorUtils.multiply(0xffffff, getModel().light.getAmbientLightColor());
		for (ColorRect flake : myFlakes) {
			// A ColorRect has four vertices; all of them get the same color.
			for (int i = 0; i < 4; i++) flake.setVertexColor24(i, color);
		}
	}

	private void addFlake() {
		ColorRect flake = new ColorRect();
		// Side length between 2 and 5 pixels.
		float size = 2 + (float) Math.random() * 3;
		flake.setWidth(size);
		flake.setHeight(size);
		place(flake);
		addChild(flake);
		myFlakes.add(flake);
		// pixels per second down, and a share of the wind sideways
		mySpeeds.add(new float[] {40 + (float) Math.random() * 60, 0.5f + (float) Math.random()});
	}

	/** Puts the flake at a random place in the box. */
	private void place(ColorRect flake) {
		// Math.max(1, …) keeps the range at least 1 pixel when the size is zero or negative, so
		// flakes then sit near the origin until doLayout places them again.
		flake.setX((float) Math.random() * Math.max(1, getWidth()));
		flake.setY((float) Math.random() * Math.max(1, getHeight()));
	}

	private void move(float dt) {
		float w = getWidth();
		float h = getHeight();
		// Nothing moves until the box has a real positive size, since the wrap-around below needs
		// one.
		if (Float.isNaN(w) || Float.isNaN(h) || w <= 0 || h <= 0) return;
		// Wind is scaled by 10 to pixels per second. A wind of 2 with factor 1.0 moves a flake 20
		// px/s sideways.
		float wind = getModel().getWindSpeed2d() * 10;
		for (int i = 0; i < myFlakes.size(); i++) {
			ColorRect flake = myFlakes.get(i);
			float[] v = mySpeeds.get(i);
			// A negative wind moves flakes left, which is why wrapping is done on both sides.
			float x = flake.getX() + wind * v[1] * dt;
			float y = flake.getY() + v[0] * dt;
			// Wraps from the bottom to the top: with h 800, a flake at y 805 goes to 5.
			if (y > h) y -= h;
			if (x > w) x -= w;
			if (x < 0) x += w;
			flake.setX(x);
			flake.setY(y);
		}
	}

	private void updateTicking(boolean value) {
		if (myIsListening == value) return;
		myIsListening = value;
		// Registers the same listener instance, so removal finds it.
		if (value) getModel().ticker.tickEvent.add(tick);
		else getModel().ticker.tickEvent.remove(tick);
	}
}
