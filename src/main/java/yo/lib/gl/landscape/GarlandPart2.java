/*
 * Switches this landscape part between a garland, sweeper and angel display, depending on the day
 * and the new-year monitor, and tints its snow and ground by the stage light. Attaching runs
 * updateAngel and subscribes to garland visibility changes; detaching unsubscribes. Day changes
 * re-run updateAngel, while light-only changes just recolor. updateAngel must run before
 * updateSnowColors, since it caches the sweeper that recoloring reads.
 */
package yo.lib.gl.landscape;

import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.ObjectUtils;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class GarlandPart2 extends LandscapePart {
	private DisplayObject sweeper;
	private LandscapePart angelPart;
	/**
	 * Kept in a field so the same instance can be removed in doDetach.
	 */
	private Listener garlandsListener = (event) -> updateAngel();

	private String currentHoliday = null;

	public GarlandPart2 (String name) {
		super(name);
	}
	
	@Override
	protected void doInit () {
		setDistance(270);
	}
	
	@Override
	protected void doAttach () {
		updateAngel();
		stageModel.newYearMonitor.onGarlandsVisibleChange.add(garlandsListener);
	}
	
	@Override
	protected void doDetach () {
		stageModel.newYearMonitor.onGarlandsVisibleChange.remove(garlandsListener);
	}
	
	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		// updateAngel ends by recoloring, so the else branch only handles light-only changes.
		if (delta.all || delta.day) {
			updateAngel();
		} else
		if (delta.light) {
			updateSnowColors();
		}
	}
	
	private void updateAngel () {
		getDob().setVisible(!stageModel.newYearMonitor.toShowGarlands());

		boolean isAngel =  stageModel.getDay().isNotableDate(2);


		final String angel = "angel";
		String holiday = isAngel ? angel : null;
		// The child is rebuilt only when the holiday key changes, so repeated calls on the same
		// day keep the existing AngelPart.
		if (!ObjectUtils.equal(currentHoliday, holiday)) {
			currentHoliday = holiday;
			AngelPart child = null;
			if (ObjectUtils.equal(holiday, angel)) {
				child = new AngelPart(angel);
			}
			if (angelPart != child) {
				// The previous angel is disposed before the new one, or none, takes its place.
				if (angelPart != null) angelPart.dispose();
				angelPart = child;
				if (child != null) add(child);
			}
		}

		DisplayObject sweeper = getContentContainer().getChildByName("sweeper");
		// The sweeper shows only while garlands are hidden and no angel is present.
		sweeper.setVisible(!stageModel.newYearMonitor.toShowGarlands() && angelPart == null);
		
		this.sweeper = sweeper;
		updateSnowColors();
	}
	
	private void updateSnowColors () {
		// A hidden sweeper is skipped, but the base is recolored every time.
		if (sweeper.isVisible()) applyGroundColors(sweeper);
		applyGroundColors(getContentContainer().getChildByName("base"));
	}
	
	private void applyGroundColors (DisplayObject dob) {
		// A container with a snow child gets the snow tint on that child and the ground tint on
		// its body child; anything else gets the ground tint directly.
		DisplayObject snow = dob instanceof DisplayObjectContainer ? ((DisplayObjectContainer)dob).getChildByName("snow") : null;
		if (snow != null) {
			float[] cs = snow.requestColorTransform();
			stageModel.findColorTransform(cs, 225f, "snow");
			snow.applyColorTransform();

			dob = ((DisplayObjectContainer)dob).getChildByName("body");
		}
		float[] cs = dob.requestColorTransform();
		stageModel.findColorTransform(cs, 225f, "ground");
		dob.applyColorTransform();
	}
}
