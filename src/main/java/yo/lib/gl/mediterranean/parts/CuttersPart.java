/*
 * Spawns boats on the sea. Attaching adds up to two at random points on their paths, then a
 * one-shot timer fires after a random 5 to 30 seconds to send one more in from an edge and re-arm
 * itself. Scheduling happens only while playing and above zero temperature, and the special event
 * "w" spawns a boat at once. Detaching removes every boat and stops the timer.
 */
package yo.lib.gl.mediterranean.parts;

import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.util.ObjectUtils;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapePart;

public class CuttersPart extends LandscapePart {
	private Listener onTick = new Listener() {
		public void onEvent(Object event) {
			if (!myIsAttached) throw new RuntimeException("not attached");
			CutterPart c = spawnCutter();
			if (c != null) c.startFromEdge();
			scheduleNext();
		}
	};
	private RsTimer timer = new RsTimer(1000L, 1);

	public CuttersPart() {
		super();
	}

	protected void doAttach() {
		spawnInitial();
		scheduleNext();
		timer.getTickSignal().add(onTick);
	}

	protected void doDetach() {
		removeAll();
		timer.getTickSignal().remove( onTick );
		timer.stop();
	}

	protected void doPlay(boolean value) {
		timer.setRunning(value);
		scheduleNext();
	}

	private void scheduleNext() {
		timer.stop();
		float temperature = stageModel.getWeather().temperature.getValue();
		// NaN, zero and below stop scheduling, since NaN > 0 is false; at exactly 0 the initial
		// boats still spawn but none follow.
		boolean isSchedule = isPlay() && temperature > 0;
		if (isSchedule) {
			float low = 5;
			float high = 30;
			float delayS = RandomUtil.random(low, high);
			long delay = (long)(delayS * 1000);
			timer.setDelay(delay);
			timer.dispose();
			if (isPlay()) timer.start();
		}
	}

	void removeCutter(CutterPart cutterPart) {
		cutterPart.dispose();
	}

	private CutterPart spawnCutter() {
		return spawnCutterOf(-1);
	}

	private CutterPart spawnCutterOf(int spawnOfSide) {
		int side = (spawnOfSide == -1) ? randomSide() : spawnOfSide;
		CutterPart cutterPart = new CutterPart(side);
		add(cutterPart);
		// A boat without a sprite is taken back out, so callers get null and skip it.
		if (cutterPart.getDob() == null) {
			remove(cutterPart);
			cutterPart = null;
		}
		return cutterPart;
	}

	private void spawnInitial() {
		float temperature = stageModel.getWeather().temperature.getValue();
		if (Float.isNaN(temperature)) return;
		if (temperature < 0) return;
		int n = 2;
		for (int i = 0; i < n; i++) {
			CutterPart c = spawnCutterOf(-1);
			if (c == null) continue;
			c.startAt(true);
		}
	}

	private int randomSide() {
		float r = (float) Math.random();
		// Side 2 is picked 20% of the time, side 1 10% and side 0 the remaining 70%.
		if (r < 0.2) return 2;
		if (r < 0.3) return 1;
		return 0;
	}

	protected boolean doSpecialEvent(String name) {
		boolean handled = false;
		if (ObjectUtils.equal(name, "w")) {
			handled = true;
			CutterPart c = spawnCutterOf(-1);
			if (c != null) c.startFromEdge();
		}
		return handled;
	}

	public SeaPart getSeaPart() {
		// The parent must be the SeaPart, whose side containers and projector the boats use.
		return (SeaPart) myParent;
	}

}
