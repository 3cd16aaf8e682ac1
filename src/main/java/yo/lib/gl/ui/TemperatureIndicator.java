/*
 * Shows the current weather temperature as a centred text field, with an optional expand mark in
 * the bottom-left corner that can pulse. Listeners are attached in doStageAdded and removed in
 * doStageRemoved. They refresh the text when the moment model's weather or the unit system
 * changes, and the colour when the view controller changes. update and updateColor read the
 * stage's view controller, so they need the control on a stage and the text field already built by
 * doInit. setTransparent and setTransparentSkin decide which skin doPickSkin returns.
 */
package yo.lib.gl.ui;

import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.display.font.FontStyle;
import rs.lib.event.EventDispatcher;
import rs.lib.event.DataEvent;
import rs.lib.gl.control.SkinControl;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.l.c.host.ViewController;
import rs.lib.texture.text.TextField;
import rs.lib.texture.AnimatedSprite;
import rs.lib.timer.RsTimer;
import rs.lib.unit.UnitFormatter;

import yo.lib.gl.GlResources;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherUtil;

public class TemperatureIndicator extends SkinControl {
	public FontStyle fontStyle;
	private TextField myTxt;
	/**
	 * Reacts only when the delta flags all or weather as changed; other moment changes leave the
	 * text alone.
	 */
	private Listener onMomentModelChange = new Listener<Event>() {
		public void onEvent(Event event) {
			MomentModelDelta delta = (MomentModelDelta)((DataEvent)event).data;
			if (delta.all || delta.weather) {
				update();
			}
		}
	};
	
	private Listener onUnitSystemChange = new Listener<Event>() {
		public void onEvent(Event event) {
			// The refresh is queued through the thread controller's callSoon instead of running
			// inside the dispatch.
			getThreadController().callSoon(() -> {
				update(); return null; });
		}
	};
	
	private Listener onSchemeChange = new Listener<Event>() {
		public void onEvent(Event event) {
			updateColor();
		}
	};
	private DisplayObject myExpandMark;

	private Listener tickHighlight = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			DataEvent event = (DataEvent)e;
			// Ignores ticks while the hint is hidden or before doInit has created the mark.
			if (!myIsExpandHintVisible) return;
			if (myExpandMark == null) return;
			// Maps the phase within the period to a triangle wave: at 0 ms alpha is 1, at 750 ms
			// it is 0, at 1125 ms it is 0.5, and it returns to 1 at 1500 ms.
			float duration = (float)(myHighlightTimer.getElapsedTime() % myHighlightPeriod);
			float alpha = Math.abs(duration/myHighlightPeriod - 0.5f)*2;
			float range = 1;
			alpha *= range;
			myExpandMark.setAlpha(alpha);
		}
	};

	private RsTimer myHighlightTimer;
	private DisplayObjectContainer myTransparentSkin;
	private boolean myIsExpandHintVisible;
	
	public EventDispatcher onExpandableChange = new EventDispatcher();
	private boolean myIsExpandable = false;
	private MomentModel myMomentModel;
	private boolean myIsTransparent = false;
	/**
	 * Length in milliseconds of one fade cycle of the expand mark.
	 */
	private int myHighlightPeriod = 1500;
	
	public TemperatureIndicator(MomentModel momentModel) {
		// Passes no content; the indicator adds its own text field and mark in doInit.
		super(null);
		myMomentModel = momentModel;
		name = "TemperatureIndicator";
	}
	
	@Override
	protected void doDispose () {
		super.doDispose();
		// Stops the highlight timer, if one was ever created, so its ticks no longer reach the
		// disposed control.
		if (myHighlightTimer != null) {
			myHighlightTimer.stop();
			myHighlightTimer = null;
		}
	}
	
	@Override
	protected void doInit () 
	{
		TextField txt = new TextField(fontStyle);
		addChild(txt);
		myTxt = txt;
		AnimatedSprite sprite = new AnimatedSprite(GlResources.getInstance().uiAtlas.getRegions("expand-mark"));
		myExpandMark = sprite;
		myExpandMark.setColor(0xffffff);
		myExpandMark.setVisible(false);
		addChild(myExpandMark);
		
		if (BuildFlags.debugMode) {
		}
	}
	
	@Override
	protected void doStageAdded() 
	{
		super.doStageAdded();
		getStage().getViewController().getChanged().add(onSchemeChange);
		myMomentModel.onChange.add(onMomentModelChange);
		UnitFormatter.getInstance().onChange.add(onUnitSystemChange);
		// Refreshes at once, so the text shows the model and units as they are at attach time, not
		// only after the next change.
		update();
	}
	
	@Override
	protected void doStageRemoved() 
	{
		super.doStageRemoved();
		getStage().getViewController().getChanged().remove(onSchemeChange);
		myMomentModel.onChange.remove(onMomentModelChange);
		UnitFormatter.getInstance().onChange.remove(onUnitSystemChange);
	}
	
	public void setTransparent(boolean value) {
		if (myIsTransparent != value) {
			myIsTransparent = value;
			invalidateSkin();
		}
	}
	
	private void update() {
		String txt = WeatherUtil.formatTemperature(myMomentModel.weather, false);
		myTxt.setText(txt);
		updateColor();
		if (myExpandMark != null) {
			// Brings the mark's visibility in line with the expandable flag, which setExpandable
			// may have changed before doInit created the mark.
			myExpandMark.setVisible(myIsExpandable);
		}
		invalidate();
	}	
	
	@Override
	protected void doLayout () {
		// Off-stage layout is skipped because the scale comes from the stage's view controller.
		if (getStage() == null) return;
		if (myIsInvalidSkin) updateSkin();
		// Centres the text: a width of 100 and a text width of 37 give x = floor(50 - 18.5) = 31.
		myTxt.setX((float)Math.floor(getWidth() / 2 - myTxt.getTextWidth() / 2));
		myTxt.setY((float)Math.floor(getHeight() / 2 - myTxt.getTextHeight() / 2));
		{
			float scale = getStage().getViewController().getScale();
			// The mark sits 4 scaled pixels from the left and bottom edges, so at scale 2 it is 8
			// pixels in.
			myExpandMark.setX((int)(4 * scale));
			myExpandMark.setY((int)(actualHeight - DisplayUtil.INSTANCE.getHeight2(myExpandMark) - 4*scale));
		}
		DisplayUtil.INSTANCE.setSize2(mySkin, actualWidth, actualHeight);
	}
	
	private void updateColor() {
		ViewController ct = getStage().getViewController();
		int color = ct.getIntValue("color");
		float alpha = ct.getFloatValue("alpha");
		myTxt.setColor(color);
		myTxt.setAlpha(alpha);

		myExpandMark.setColor(0xffffff);
		// While the hint pulses, tickHighlight owns the mark's alpha, so the scheme alpha is not
		// written over it.
		if (!myIsExpandHintVisible) {
			myExpandMark.setAlpha(alpha);
		}
	}
	
	public void setExpandable(boolean val) {
		if (myIsExpandable != val) {
			myIsExpandable = val;
			if (myExpandMark != null) {
				myExpandMark.setVisible(myIsExpandable);
			}
			// The skin is invalidated and listeners are notified only on a real change; the
			// dispatch carries no data.
			invalidateSkin();
			onExpandableChange.dispatch(null);
		}
	}

	public boolean isExpandable() {
		return myIsExpandable;
	}

	@Override
	protected DisplayObject doPickSkin() {
		DisplayObject skin = myDefaultSkin;
		// When transparency is on, the transparent skin is returned as set, including null if
		// setTransparentSkin was never called.
		if (myIsTransparent) skin = myTransparentSkin;
		return skin;
	}

	public void setTransparentSkin(DisplayObjectContainer skinPart) {
		if (myTransparentSkin != skinPart) {
			myTransparentSkin = skinPart;
			invalidateSkin();
		}
	}

	public void setExpandHintVisible(boolean expandHintVisible) {
		if (myIsExpandHintVisible != expandHintVisible) {
			myIsExpandHintVisible = expandHintVisible;
			if (myHighlightTimer == null) {
				// Timer is created once at 16 ms and reused; it is stopped when the hint is hidden and
				// on dispose.
				myHighlightTimer = new RsTimer(16);
				myHighlightTimer.getTickSignal().add(tickHighlight);
			}
			if (expandHintVisible) {
				myHighlightTimer.start();
			} else {
				myHighlightTimer.stop();
				// Restores the scheme alpha that the pulse overrode; this is skipped off-stage
				// because updateColor needs the view controller.
				if (getStage() != null) updateColor();
			}
		}
	}

	public TextField getTxt() {
		return myTxt;
	}
}
