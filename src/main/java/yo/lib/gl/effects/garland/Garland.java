/*
 * Drives the blinking of a garland's lamps, which are all the children of one container. It shows
 * the container only while the New Year monitor allows garlands, or always when there is no
 * monitor. A tick listener on the FrameClock adds deltaTime to an internal clock and recolours the
 * lamps. That listener is attached only while the garland is visible, playing, at night and not
 * STYLE_STEADY. The static isLampOn decides each lamp from the style, the clock and the period.
 */
package yo.lib.gl.effects.garland;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.time.FrameClock;

import yo.lib.gl.stage.landscape.monitors.NewYearMonitor;

/**
 * A New Year garland: the lamps are the children of its container (each may hold a "glow" child).
 * Shown while the New Year monitor puts garlands up; at night the lamps blink by the style's
 * pattern over period ms, and a lamp is dark for the offPhase share of its own cycle.
 */
public class Garland {
	public static final int STYLE_STEADY = 1;
	public static final int STYLE_ALTERNATE = 2;
	public static final int STYLE_RUNNING = 3;
	public static final int STYLE_TWINKLE = 4;

	public float lampScale = 1;
	public float glowAlpha = 1;
	/**
	 * Blink cycle length in ms. At 0 or below every lamp stays lit.
	 */
	public long period = 3000;
	/**
	 * Share of each lamp's cycle spent dark (0: never off).
	 */
	public float offPhase = 0.5f;
	/**
	 * Share of the period a running light moves from one lamp to the next.
	 */
	public float frameFraction = 0.1f;

	private final DisplayObjectContainer myContainer;
	private final FrameClock myTicker;
	private NewYearMonitor myMonitor;
	private int myStyle = STYLE_STEADY;
	private boolean myIsPlay = false;
	private boolean myIsNight = false;
	/**
	 * Colour transform from updateLight. While null, the lamps keep their own transforms.
	 */
	private float[] myLampCt;
	/**
	 * Milliseconds accumulated from tick deltas. It only grows while ticking, so a paused garland
	 * freezes its pattern where it stopped.
	 */
	private long myTime = 0;
	private boolean myIsTicking = false;

	private Listener<Event> onTick = e -> {
		myTime += Garland.this.myTicker.deltaTime;
		updateLamps();
	};

	private Listener<Event> onGarlandsVisibleChange = e -> update();

	public Garland(DisplayObjectContainer container, FrameClock ticker) {
		myContainer = container;
		myTicker = ticker;
	}

	public void dispose() {
		setTicking(false);
		if (myMonitor != null) myMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
		myMonitor = null;
	}

	public void setNewYearMonitor(NewYearMonitor monitor) {
		// Moves the listener from the old monitor to the new one, so only the current monitor can
		// toggle visibility.
		if (myMonitor != null) myMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
		myMonitor = monitor;
		if (monitor != null) monitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
		update();
	}

	public void setStyle(int style) {
		myStyle = style;
		updateLamps();
	}

	public int getStyle() {
		return myStyle;
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
		update();
	}

	/**
	 * ctv is the lamps' transform (their light seen through the air); at night the lamps glow.
	 */
	public void updateLight(float[] ctv, boolean isNight) {
		myLampCt = ctv;
		myIsNight = isNight;
		update();
	}

	public boolean isVisible() {
		// With no monitor the garland counts as visible.
		return myMonitor == null || myMonitor.toShowGarlands();
	}

	/**
	 * Whether lamp index of count is lit at time (ms) for the style.
	 */
	public static boolean isLampOn(int style, int index, int count, long time, long period, float offPhase, float frameFraction) {
		// Works on the fraction of the period elapsed. Example: period 3000 and time 4000 give
		// phase 1000/3000, about 0.333.
		if (style == STYLE_STEADY || period <= 0) return true;
		float phase = (time % period) / (float) period;
		if (style == STYLE_ALTERNATE) {
			// Even lamps are lit in the first half of the cycle and odd lamps in the second.
			boolean firstHalf = phase < 0.5f;
			return (index % 2 == 0) == firstHalf;
		}
		if (style == STYLE_RUNNING) {
			// The step is floored at 0.001 so the division stays finite. One lamp at a time goes
			// dark. Example: phase 0.333 and step 0.1 give 3, so with 5 lamps lamp 3 is off. The
			// count is floored at 1 so the modulo never divides by zero.
			float step = Math.max(1e-3f, frameFraction);
			int lit = (int) (phase / step) % Math.max(1, count);
			return index != lit;
		}
		// twinkle: each lamp has its own shifted cycle
		float own = (phase + index * 0.618034f) % 1f;
		// Example: index 1 at phase 0.5 gives own 1.118 % 1, about 0.118, which is below an
		// offPhase of 0.5, so that lamp is off.
		return own >= offPhase;
	}

	private void update() {
		boolean visible = isVisible();
		if (myContainer != null) myContainer.setVisible(visible);
		// Steady lamps and daytime never need the clock, so ticking stops and the pattern holds.
		setTicking(visible && myIsPlay && myIsNight && myStyle != STYLE_STEADY);
		updateLamps();
	}

	private void setTicking(boolean value) {
		// The flag keeps the tick listener from being added twice. A null ticker leaves the
		// garland static.
		if (myIsTicking == value || myTicker == null) return;
		myIsTicking = value;
		if (value) myTicker.tickEvent.add(onTick);
		else myTicker.tickEvent.remove(onTick);
	}

	private void updateLamps() {
		if (myContainer == null) return;
		int n = myContainer.getChildren().size();
		for (int i = 0; i < n; i++) {
			DisplayObject lamp = myContainer.getChildAt(i);
			lamp.setScaleX(lampScale);
			lamp.setScaleY(lampScale);
			if (myLampCt != null) lamp.setColorTransform(myLampCt);
			// By day every lamp counts as off, whatever the style.
			boolean on = myIsNight && isLampOn(myStyle, i, n, myTime, period, offPhase, frameFraction);
			DisplayObject glow = lamp instanceof DisplayObjectContainer ? ((DisplayObjectContainer) lamp).getChildByName("glow") : null;
			if (glow != null) {
				glow.setVisible(on);
				glow.setAlpha(glowAlpha);
			} else {
				// A lamp with no "glow" child is dimmed to 0.4 when off at night and shows at full
				// alpha otherwise.
				lamp.setAlpha(on || !myIsNight ? 1 : 0.4f);
			}
		}
	}
}
