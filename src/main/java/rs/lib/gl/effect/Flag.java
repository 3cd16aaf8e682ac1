/*
 * Splits one texture into sixteen slices and moves their corners each frame. advance raises a
 * phase at a rate set by the strength, and updateShape samples waveY at every slice edge to place
 * the top and bottom vertices. A timer that runs only while the flag is on stage calls advance
 * with wall-clock milliseconds.
 */
package rs.lib.gl.effect;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TextureSprite2;
import rs.lib.timer.RsTimer;

/**
 * A flag waving in the wind: the texture cut into vertical strips whose edges follow a wave
 * that runs from the pole (left edge, fixed) to the free end. The wind strength sets how far the
 * cloth swings and how fast the wave runs; in calm it hangs still. It moves on its own 33 ms
 * timer while it is on a stage.
 */
public class Flag extends DisplayObjectContainer {
	private static final int STRIPS = 16;
	private static final long FRAME_MS = 33;

	private final TextureSprite2[] myStrips = new TextureSprite2[STRIPS];
	private float myWidth;
	private float myHeight;
	private float myStrength;
	private float myPhase;
	private RsTimer myTimer;
	private long myLastTime;

	private final Listener<Event> onTick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			long now = System.currentTimeMillis();
			// The first tick after the flag is put on stage gets dt 0, so time spent off stage
			// does not make the wave jump.
			float dt = myLastTime == 0 ? 0 : now - myLastTime;
			myLastTime = now;
			advance(dt);
		}
	};

	public Flag(Texture texture) {
		float tw = texture.getWidth();
		float th = texture.getHeight();
		for (int i = 0; i < STRIPS; i++) {
			// Each strip takes an equal share of the texture width, e.g. a 64 px texture gives 4
			// px slices at x 0, 4, 8 and so on.
			Rectangle frame = new Rectangle(i * tw / STRIPS, 0, tw / STRIPS, th);
			TextureSprite2 strip = new TextureSprite2(new TextureRegion(texture, frame), true);
			myStrips[i] = strip;
			addChild(strip);
		}
		setSize(tw, th);
	}

	public void setSize(float width, float height) {
		myWidth = width;
		myHeight = height;
		updateShape();
	}

	/**
	 * The wind speed (m/s, the sign is the direction); 0 is calm.
	 */
	public void setStrength(float windSpeed) {
		// A speed of 5 m/s gives 0.5; 10 m/s or more gives the maximum of 1.
		myStrength = Math.min(1, Math.abs(windSpeed) / 10f);
		updateShape();
	}

	/**
	 * Moves the wave by dt milliseconds.
	 */
	public void advance(float dt) {
		// The phase runs at 2 radians a second in calm and up to 8 at full strength; at strength
		// 0.5 a 33 ms step adds 0.165.
		myPhase += dt / 1000f * (2 + 6 * myStrength);
		myPhase %= (float) (Math.PI * 2 * 1000);
		updateShape();
	}

	private float waveY(float u) {
		// the swing grows from the pole to the free end
		float amplitude = myHeight * 0.12f * myStrength;
		// u runs from 0 at the pole to 1 at the free end, so the pole stays at y 0 and 1.5
		// wavelengths fit across the flag; at strength 0 the offset is always 0.
		return (float) (amplitude * u * Math.sin(myPhase - u * Math.PI * 3));
	}

	private void updateShape() {
		float stripWidth = myWidth / STRIPS;
		for (int i = 0; i < STRIPS; i++) {
			float x0 = i * stripWidth;
			float x1 = x0 + stripWidth;
			float y0 = waveY(x0 / myWidth);
			float y1 = waveY(x1 / myWidth);
			TextureSprite2 s = myStrips[i];
			// Neighbouring strips compute the same y for their shared edge, so the cloth shows no
			// gaps; the vertices go top-left, top-right, bottom-right, bottom-left.
			s.setVertexPosition(0, x0, y0);
			s.setVertexPosition(1, x1, y1);
			s.setVertexPosition(2, x1, myHeight + y1);
			s.setVertexPosition(3, x0, myHeight + y0);
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// The timer is created once and reused each time the flag is removed from the stage and
		// added again.
		if (myTimer == null) {
			myTimer = new RsTimer(FRAME_MS);
			myTimer.getTickSignal().add(onTick);
		}
		myLastTime = 0;
		myTimer.start();
	}

	@Override
	protected void doStageRemoved() {
		if (myTimer != null) myTimer.stop();
		super.doStageRemoved();
	}
}
