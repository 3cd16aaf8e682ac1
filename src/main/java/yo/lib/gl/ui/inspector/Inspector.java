/*
 * An abstract inspector control that builds a horizontally laid-out scrolled container, a cell
 * scroller for swiping and, optionally, a crumb bar in doInit. Because doInit creates the swipe
 * controller, it must run before the stage-added and stage-removed hooks that attach and detach
 * it. While on stage, the control reads its text color and alpha from the stage's view controller
 * and reloads them whenever that controller signals a change, then calls the doSchemeChange hook.
 * Subclasses supply the time label and the temperature text field.
 */
package yo.lib.gl.ui.inspector;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.EventDispatcher;
import rs.lib.gl.control.CellScroller;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.LayoutControl;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.scroll.layout.HorizontalLayout;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.l.c.host.ViewController;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.texture.text.TextField;

import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.crumbBar.CrumbBar;
import yo.lib.model.location.moment.MomentModel;

public abstract class Inspector extends Control {
	public DisplayObjectContainer skin;
	protected LayoutControl myScrolledContainer;
	protected List<Control> myPages;
	protected Rectangle myHelperRect;
	protected int myFlowRowCount;
	protected CellScroller mySwipeController;
	protected CrumbBar myCrumbBar;
	protected MomentModel myMomentModel;
	protected boolean myIsProviderOnFrontPage;
	private boolean myIsCrumbBarVisible;
	private int myTextColor;
	private float myTextAlpha;
	public boolean allowClip;
	
	
	public Inspector(MomentModel momentModel) {
		myPages = new ArrayList<Control>();
		myHelperRect = new Rectangle();
		myFlowRowCount = 5;
		myIsProviderOnFrontPage = false;
		// Only the value held when doInit runs decides whether a crumb bar is created at all.
		myIsCrumbBarVisible = true;
		myTextColor = 0xffffff;
		// Stays 0 until updateColor reads the real value when the control joins a stage.
		myTextAlpha = 0;
		allowClip = true;
		
		myMomentModel = momentModel;
	}
	
	@Override
	protected void doInit() {
		// The skin is added before the container and crumb bar, so it comes first in the child
		// list.
		if (skin != null) addChild(skin);
			
		myScrolledContainer = new LayoutControl(new HorizontalLayout());
		myScrolledContainer.name = "container";
		myScrolledContainer.setSkipInvisible(false);
		addChild(myScrolledContainer);
			
		mySwipeController = new CellScroller();
		mySwipeController.consumed = true;
		
		if (myIsCrumbBarVisible) {
			myCrumbBar = new CrumbBar();
			addChild(myCrumbBar);
		}
	}
	
	@Override
	protected void doDispose() {
		if (mySwipeController != null) {
			mySwipeController.stop();
		}
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		updateColor();
		// Subscribed here and removed in doStageRemoved, so scheme changes are only followed while
		// on stage.
		getStage().getViewController().getChanged().add(onSchemeChange);
		mySwipeController.attach(this);
	}
	
	@Override
	protected void doStageRemoved() {
		// Runs before super.doStageRemoved, while getStage still returns the stage that was
		// subscribed.
		getStage().getViewController().getChanged().remove(onSchemeChange);
		mySwipeController.detach();
		super.doStageRemoved();
	}
	
	protected void doSchemeChange() {
	}
	
	/**
	 * Colors are refreshed before the hook runs, so subclasses see the new values in
	 * doSchemeChange.
	 */
	private Listener onSchemeChange = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			updateColor();
			doSchemeChange();
		}
		
	};
	
	public MomentModel getMomentModel() {
		return myMomentModel;
	}
	
	public CrumbBar getCrumbBar() {
		return myCrumbBar;
	}
	
	public CellScroller getSwipeController() {
		return mySwipeController;
	}
	
	abstract protected TimeLabel doGetTimeLabel();
	
	public TimeLabel getTimeLabel() {
		return doGetTimeLabel();
	}
	
	abstract protected TextField doGetTemperatureTxt();
	
	public TextField getTemperatureTxt() {
		return doGetTemperatureTxt();
	}
	
	/**
	 * Delegates to the swipe controller, so it is usable only after doInit.
	 */
	public int getSelectedPageIndex() {
		return mySwipeController.getSelectedIndex();
	}
	
	public EventDispatcher onAction = new EventDispatcher();
	public EventDispatcher onPageChange = new EventDispatcher();
	
	/**
	 * Needs a stage, so it is called only from stage-added and scheme-change paths.
	 */
	private void updateColor() {
		ViewController c = getStage().getViewController();
		myTextColor = c.getIntValue("color");
		myTextAlpha = c.getFloatValue("alpha");
	}
	
	public int getTextColor() {
		return myTextColor;
	}
	
	public float getTextAlpha() {
		return myTextAlpha;
	}
	
	public void setCrumbBarVisible(boolean value) {
		// Repeated calls with the same value do nothing.
		if(myIsCrumbBarVisible != value) {
			myIsCrumbBarVisible = value;
			DisplayUtil.nest(this, myCrumbBar, value);
		}
	}
}
