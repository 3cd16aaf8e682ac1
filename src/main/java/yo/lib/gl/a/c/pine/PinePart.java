/*
 * Animates a pine tree's branches in the wind with a timer ticking about 30 times per second. On
 * attach it builds one PineWindSway for each child container other than trunk_mc, and each tick
 * updates all of them. The timer runs only while the part plays, sways exist and the 2D wind speed
 * is nonzero. This is rechecked on play changes and weather updates. Detach stops the timer and
 * disposes the sways; dispose removes the listener and drops the timer.
 */
package yo.lib.gl.a.c.pine;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class PinePart extends LandscapePart {
	private ArrayList<PineWindSway> swayers;
	
	private Listener changeListener = new Listener() {

		@Override
		public void onEvent(Object event_) {
			handleChange((Event) event_);
		}
		
		public void handleChange(Event e) {
			for (int i = 0; i < swayers.size(); i++) {
				PineWindSway swayer = swayers.get(i);
				swayer.update();
			}
		}
		
	};
	private RsTimer timer;
	
	public PinePart() {
		super("pine_mc");
		
		// The period is 1000/30 ms, about 33 ms, multiplied by AppLog.logScale.
		timer = new RsTimer((long)(1000/30f * AppLog.logScale));
		
		timer.getTickSignal().add(changeListener);
		
		add(new StaticObjectPart("trunk_mc", 400));
	}
	
	@Override
	protected void doDispose() {
		timer.getTickSignal().remove(changeListener);
		timer.stop();
		timer = null;
	}

	@Override
	protected void doAttach() {
		
		// With no display object no sways are built, so swayers stays null and the timer stays
		// off.
		if (getDob() == null) return;
				
		swayers = new ArrayList<PineWindSway>();
		
		int count;
		ArrayList<DisplayObjectContainer> branches = new ArrayList<DisplayObjectContainer>();
		
		count = getContentContainer().getChildren().size();
		
		for (int i=0; i<count; i++) {
			// Every child other than trunk_mc is cast to a container; null children are skipped.
			DisplayObjectContainer dobc = (DisplayObjectContainer)getContentContainer().getChildAt(i);
			if (dobc == null) continue;
			if (ObjectUtils.equal(dobc.name, "trunk_mc")) continue;
			branches.add(dobc);
		}
		
		count = branches.size();
		
		for (int i=0; i<count; i++) {
			DisplayObjectContainer dob = branches.get(i);
			PineWindSway swayer = new PineWindSway(stageModel, dob, getVectorScale());
			swayers.add(swayer);
		}
		
		refresh();
	}
	
	@Override
	protected void doDetach() {
		timer.stop();
		if (swayers != null) {
			for (int i = 0; i < swayers.size(); i++) {
				PineWindSway swayer = swayers.get(i);
				swayer.dispose();
			}
			swayers = null;
		}
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Sways exist only between attach and detach, so model changes outside that window are
		// ignored.
		if (swayers != null) {
			for (int i = 0; i < swayers.size(); i++) {
				PineWindSway swayer = swayers.get(i);
				swayer.onModelChange(delta);
			}
			
			if (delta.all || delta.weather) refresh();
		}
	}
	
	@Override
	protected void doPlay(boolean value) {
		updateTimer();
	}
	
	private void refresh () {
		updateTimer();
	}
	
	private void updateTimer () {
		float windSpeed = stageModel.getWindSpeed2d();
		boolean value = isPlay() && swayers != null && windSpeed != 0;
		timer.setRunning(value);
	}
}
