/*
 * Shows a Smoke effect at parallax distance 7000 that plays only while the part plays and a
 * local-time schedule is in its ok state. doStart builds the schedule and the Smoke, so it must
 * run before attach. Attach adds the effect, listens for schedule changes and applies the wind.
 * Schedule changes start or stop smoothly when the moment is live, while weather changes reset
 * smoothing so play switches at once.
 */
package yo.lib.gl.a.c.scenery;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.texture.TextureRegion;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.effects.smoke.Smoke;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class SmokePart extends LandscapePart {

	private Smoke smoke;
	private LocalTimeMonitor schedule;
	private Listener momentListener = new Listener() {

		@Override
		public void onEvent(Object event_) {
			handleMoment((Event) event_);
		}
		
		public void handleMoment(Event e) {
			smooth = stageModel.moment.isLive();
			updateSmokePlay();
		}

	};
	
	private boolean smooth = false;
	
	/**
	 * Always play smoke part regardless of schedule.
	 */
	private static boolean alwaysPlay = false;
	
	public static float distance = 7000;
	public SmokePart() {
		
		super("smoke_mc");
		setParallaxDistance(distance);
	}
	
	@Override
	protected void doStart() {
		schedule = new LocalTimeMonitor();
		ArrayList<LocalTimeMonitorEvent> list = new ArrayList<LocalTimeMonitorEvent>();
		// Entries alternate between the ok and empty state names, and updateSmokePlay plays only
		// when the current name is ok.
		list.add(new LocalTimeMonitorEvent(0.5f, "ok"));
		list.add(new LocalTimeMonitorEvent(3, ""));
		list.add(new LocalTimeMonitorEvent(6, "ok"));
		list.add(new LocalTimeMonitorEvent(7, ""));
		list.add(new LocalTimeMonitorEvent(8, "ok"));
		list.add(new LocalTimeMonitorEvent(9, ""));
		list.add(new LocalTimeMonitorEvent(14, "ok"));
		list.add(new LocalTimeMonitorEvent(15.083333f, ""));
		list.add(new LocalTimeMonitorEvent(19, "ok"));
		list.add(new LocalTimeMonitorEvent(20, ""));
		schedule.setStates(list);
		schedule.setMoment(stageModel.momentModel.moment);
		
		
		TextureRegion[] puffs = getYoStage().getTextureController().landscapeShareTask.getTree().buildTextures("Puff2");
		
		float scale = getVectorScale();

		Smoke smoke = new Smoke();
		smoke.setPuffTextures(puffs);
		smoke.setX(1095 * getVectorScale());
		smoke.setY(35 * getVectorScale());
		smoke.setScaleX(0.75f * scale);
		smoke.setScaleY(0.75f * scale);

		// smoke tuning
		smoke.setTemperature(0);

		this.smoke = smoke;
	}
	
	@Override
	protected void doDispose() {
		// schedule is null only when doStart never ran, and in that case no smoke exists either.
		if (schedule == null) return;
		schedule.dispose();
		smoke.dispose();
		smoke = null;
	}
	
	@Override
	protected void doAttach() {
		getContentContainer().addChild(smoke);
		schedule.onStateChange.add(momentListener);
		updateWind();
	}
	
	@Override
	protected void doDetach() {
		getContentContainer().removeChild(smoke);
		schedule.onStateChange.remove(momentListener);
	}
	
	@Override
	protected void doPlay(boolean value) {
		updateSmokePlay();
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather) {
			smooth = false;
			updateWind();
		} else if (delta.light) {
			applyColor();
		}
	}
	
	private void updateWind() {
		float windSpeed = stageModel.getWindSpeed2d();
		
		// NaN is treated as calm because NaN never equals itself, which would make the check below
		// always true.
		if (Float.isNaN(windSpeed)) windSpeed = 0;
		
		if (smoke.getWindSpeed() != windSpeed)
		{
			smoke.setWindSpeed(windSpeed);
			
			// Smoke that is already playing is cleared and saturated again under the new speed.
			if (smoke.isPlay())
			{
				smoke.clearPuffs();
				smoke.saturate();
			}
		}	
		
		updateSmokePlay();
		applyColor();
	}
	
	private void applyColor() {
		// The color matrix is taken from the smoke, filled in place for distance 7000, then
		// applied.
		float[] m = smoke.requestColorTransform();
		stageModel.findColorTransform(m, distance);
		smoke.applyColorTransform();
	}
	
	private void updateSmokePlay() {
		boolean value = false;
		// alwaysPlay overrides only the schedule; the part itself must still be playing.
		if (isPlay() && (ObjectUtils.equal(schedule.getCurrentStateName(), "ok") || alwaysPlay)) {
			value = true;
		}
		// Nothing changes when the play state already matches. smooth is set only by a schedule
		// change during a live moment; every other path saturates or clears the puffs at once.
		if (smoke.isPlay() != value) {
			if (smooth) {
				if (value) smoke.smoothPlay(); else smoke.smoothStop();
 			} else {
				if (value) smoke.saturate(); else smoke.clearPuffs();
				smoke.setPlay(value);
			}
		}
	}
	
}
