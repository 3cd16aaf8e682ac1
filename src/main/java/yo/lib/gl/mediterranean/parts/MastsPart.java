/*
 * Sways every child of masts_mc with the wind. Attaching gives each mast a random phase and speed,
 * then reads the wind. Each timer tick advances every phase, rotating the mast and moving it up
 * and down around its original y. Amplitude follows the wind, the timer runs only while playing
 * with wind above 2, and light-only changes just recolor the masts.
 */
package yo.lib.gl.mediterranean.parts;

import rs.lib.core.color.ColorTransform;
import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.texture.ColorTransformer;
import rs.lib.timer.RsTimer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class MastsPart extends LandscapePart {
	private Listener onTick = new Listener() {
		public void onEvent(Object event) {
			tick((Event)event);
		}
		
		public void tick(Event e) {
			for (int i = 0; i < masts.length; i++) {
				MastSwayState state = masts[i];
				// The phase wraps to 0 after a full turn; amplitude is in degrees and is converted
				// to radians, and y moves up to 2 units either side of baseY.
				state.phase += state.speed / AppLog.logScale;
				if (state.phase > Math.PI * 2) {
					state.phase = 0;
				}
				DisplayObject mast = state.mast;
				mast.setRotation((float) (state.amplitude * Math.sin(state.phase) / 180 * Math.PI));
				mast.setY((float) (state.baseY + 2 * Math.sin(state.phase)));
			}
		}

	};
	private float maxAngle = 1;
	private RsTimer timer = new RsTimer(33);
	private MastSwayState[] masts;

	public MastsPart() {
		super("masts_mc");
		// maxAngle is 2 degrees in radians, about 0.035, and serves as the base phase speed.
		maxAngle = 2 * 1 / 180f * (float) Math.PI;
		masts = new MastSwayState[0];
	}

	protected void doAttach() {
		DisplayObjectContainer c = getContentContainer();
		int n = c.getChildren().size();
		masts = new MastSwayState[n];
		for (int i = 0; i < n; i++) {
			DisplayObject child = c.getChildAt(i);
			MastSwayState state = new MastSwayState(child);
			state.baseY = child.getY();
			state.phase = (float) (Math.PI * 2 * Math.random());
			// Speeds run up to 25% above the base, so the masts drift out of step.
			state.speed = (float) (maxAngle * (1 + Math.random() / 4));
			masts[i] = state;
		}
		updateWind();
		timer.getTickSignal().add(onTick);
	}

	protected void doDetach() {
		// An empty array keeps later wind and colour updates working with no masts.
		masts = new MastSwayState[0];
		timer.getTickSignal().remove(onTick);
	}

	protected void doPlay(boolean value) {
		updateTimer();
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather) {
			updateWind();
		} else if (delta.light) {
			updateColor();
		}
	}

	private void updateWind() {
		// Amplitude is half the wind magnitude: wind of 6 or -6 gives a sway of ±3 degrees.
		float windSpeed = Math.abs(stageModel.getWindSpeed2d()) / 2;
		int i = -1;
		int n = masts.length;
		while (++i < n) {
			MastSwayState o = masts[i];
			o.amplitude = windSpeed;
		}
		updateColor();
		updateTimer();
	}

	private void updateColor() {
		float[] v = ColorTransform.instance.identity();
		stageModel.findColorTransform(v, SeaPart.colorTransforms[0]);
		for (int i = 0; i < masts.length; i++) {
			MastSwayState o = masts[i];
			ColorTransformer.applyColorTransform(o.mast, v);
		}
	}

	private void updateTimer() {
		boolean checkOn = true;
		boolean enabled = isPlay();
		checkOn = checkOn && enabled;
		float windSpeed = stageModel.getWindSpeed2d();
		// Wind of 2 or less stops the timer, leaving each mast at its last pose.
		enabled = Math.abs(windSpeed) > 2;
		checkOn = checkOn && enabled;
		timer.setRunning(checkOn);
	}
}
