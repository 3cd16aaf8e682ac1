/*
 * Wraps a TimeLabel for the given moment in a skin control and sets its width from the stage scale
 * and the time format each time it joins a stage. Transparency makes doPickSkin switch between the
 * default and transparent skins.
 */
package yo.lib.gl.ui;

import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.control.SkinControl;
import rs.lib.time.Moment;

public class TimeIndicator extends SkinControl 
{
	private boolean myIsTransparent;
	private DisplayObjectContainer myTransparentSkin;
	private Listener onTimeFormatChange = new Listener<Event>() {
		public void onEvent(Event event) {
			updateSize();
		}
	};
	
	public TimeIndicator (Moment moment) {
		super(new TimeLabel(moment));
		myIsTransparent = false;
		this.name = "timeIndicator";
	}
	
	public void setTransparent(boolean value) {
		if (myIsTransparent != value) {
			myIsTransparent = value;
			invalidateSkin();
		}
	}
	
	@Override
	protected void doStageAdded() 
	{
		super.doStageAdded();
		
		// Time-format changes resize the control only in debug builds; otherwise the width is
		// fixed when the control is added to the stage.
		if (BuildFlags.debugMode) {
			Engine.getInstance().onTimeFormatChange.add(onTimeFormatChange);
		}
		
		updateSize();
	}
	
	@Override
	protected void doStageRemoved() 
	{
		// The listener is removed before the base teardown, while the stage is still reachable.
		if (BuildFlags.debugMode) {
			Engine.getInstance().onTimeFormatChange.remove(onTimeFormatChange);
		}
		super.doStageRemoved();
	}
	
	@Override
	protected DisplayObject doPickSkin() {
		DisplayObject skin = myDefaultSkin;
		if (myIsTransparent) skin = myTransparentSkin;
		return skin;
	}

	public void setTransparentSkin(DisplayObjectContainer skinPart) {
		if (myTransparentSkin != skinPart) {
			myTransparentSkin = skinPart;
			invalidateSkin();
		}
	}
	
	public TimeLabel getTimeLabel() {
		return (TimeLabel)getContent();
	}
	
	private void updateSize() {
		float scale = getStage().getViewController().getScale();
		// For example, at scale 2 with a 12-hour format, w = 200 + 40 = 240, which becomes 360 on
		// non-phone displays.
		float w = 100*scale;
		if (!Engine.getInstance().getTimeFormat().is24Hour()) w += 20*scale;
		if (!DisplayConfig.isPhone) {
			if (DisplayConfig.isSpecialDevice) {
			}
			w *= 1.5f;
		}
		// Only the width is fixed here, truncated to whole pixels; NaN is passed for the height.
		setSize((int)(w), Float.NaN);
	}
}
