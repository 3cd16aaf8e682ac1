/*
 * Runs a chain of Thunderbolt objects, one at a time, while both play and storm are on. Each
 * bolt's callbacks mark the stage delta, make light and air recompute through
 * YoStageModel.onThunderChange, and forward a ThunderboltEvent. When a bolt finishes, update()
 * starts the next one. setPlay and onWeatherChange flip the two conditions, and turning either off
 * disposes the current bolt.
 */
package yo.lib.gl.stage.model.thunder;

import rs.lib.core.event.Event;
import rs.lib.event.EventDispatcher;

import yo.lib.gl.stage.model.YoStageModel;

/**
 * Thunder of the stage: while the weather has a thunderstorm and the stage plays, bolts follow one
 * another at random intervals. Each bolt's flash lights the overcast sheet and the air; onBolt
 * carries a ThunderboltEvent for every stage of a bolt.
 */
public class ThunderModel {
	/**
	 * The pause before a bolt's flash is drawn uniformly between these two values, in ms.
	 */
	private static final long MIN_INTERVAL_MS = 3000;
	private static final long MAX_INTERVAL_MS = 15000;

	public EventDispatcher<Event> onBolt = new EventDispatcher<Event>();

	private YoStageModel myModel;
	private Thunderbolt myBolt;
	private boolean myIsPlay = false;
	private boolean myIsStorm = false;

	private Thunderbolt.Callback onFlashStart = new Thunderbolt.Callback() {
		@Override
		public void run(Thunderbolt bolt) {
			// The thunder flag is set directly and again through notifyModel, which also makes
			// light and air recompute for the flash.
			myModel.requestDelta().thunder = true;
			notifyModel();
			onBolt.dispatch(new ThunderboltEvent(ThunderboltEvent.FLASH_START, bolt));
		}
	};

	private Thunderbolt.Callback onFlashEnd = new Thunderbolt.Callback() {
		@Override
		public void run(Thunderbolt bolt) {
			notifyModel();
			onBolt.dispatch(new ThunderboltEvent(ThunderboltEvent.FLASH_END, bolt));
		}
	};

	private Thunderbolt.Callback onFinish = new Thunderbolt.Callback() {
		@Override
		public void run(Thunderbolt bolt) {
			// A finish from a bolt that is no longer current is ignored, so it cannot start a
			// second chain.
			if (myBolt != bolt) return;
			myBolt = null;
			onBolt.dispatch(new ThunderboltEvent(ThunderboltEvent.FINISH, bolt));
			// Starts the next bolt if play and storm still hold; otherwise update does nothing
			// more.
			update();
		}
	};

	public ThunderModel(YoStageModel model) {
		myModel = model;
	}

	public void dispose() {
		myIsPlay = false;
		stopBolt();
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		update();
	}

	/**
	 * Reads the thunderstorm from the moment weather again.
	 */
	public void onWeatherChange() {
		// Only a change in the storm state restarts or stops the chain.
		boolean storm = myModel.momentModel.weather.sky.thunderstorm.have();
		if (myIsStorm == storm) return;
		myIsStorm = storm;
		update();
	}

	public boolean isStorm() {
		return myIsStorm;
	}

	public boolean isFlash() {
		return myBolt != null && myBolt.isFlash();
	}

	/**
	 * The extra light of the current flash, from 0 (no flash) to 0.5 for the strongest bolt.
	 */
	public float findFlashCoverAlpha() {
		if (!isFlash()) return 0;
		// The power is clamped to 0..1 and halved. A bolt of power 0.6 gives 0.3.
		return Math.max(0, Math.min(1, myBolt.getPower())) * 0.5f;
	}

	private void update() {
		// At most one bolt exists at a time. A running bolt is left as it is when update is called
		// again.
		if (myIsPlay && myIsStorm) {
			if (myBolt == null) startBolt();
		} else {
			stopBolt();
		}
	}

	private void startBolt() {
		// Power is uniform in [0.3, 1).
		float power = 0.3f + (float) Math.random() * 0.7f;
		long delay = MIN_INTERVAL_MS + (long) (Math.random() * (MAX_INTERVAL_MS - MIN_INTERVAL_MS));
		// The flash lasts 100 to 250 ms.
		long flash = 100 + (long) (Math.random() * 150);
		// Sound travels about 340 m/s, so a weaker (farther) bolt is heard later.
		long soundDelay = (long) ((1 - power) * 6000);
		Thunderbolt bolt = new Thunderbolt(power, delay, flash, soundDelay);
		bolt.onFlashStart = onFlashStart;
		bolt.onFlashEnd = onFlashEnd;
		bolt.onFinish = onFinish;
		myBolt = bolt;
		// START goes out before start(), so listeners see the bolt before any of its callbacks.
		onBolt.dispatch(new ThunderboltEvent(ThunderboltEvent.START, bolt));
		bolt.start();
	}

	private void stopBolt() {
		Thunderbolt bolt = myBolt;
		if (bolt == null) return;
		myBolt = null;
		// Detached first, so the disposed bolt cannot reach onFinish and chain a new bolt.
		bolt.onFinish = null;
		boolean wasFlash = bolt.isFlash();
		bolt.dispose();
		// If the flash was still lit, light and air must recompute now that isFlash() has turned
		// false.
		if (wasFlash) notifyModel();
	}

	private void notifyModel() {
		myModel.onThunderChange();
	}
}
