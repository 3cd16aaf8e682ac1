/*
 * A tappable folder that shows the closed-state temperature indicator or the open-state full
 * inspector on top of a highlightable button skin, and animates between the two. setOpen swaps the
 * active view at once, while startExpanding or startShrinking (directly or through
 * startManualMorph) sets up transitions that setMorphingPhase drives and finishManualMorph
 * settles. During a morph, unless the inspector is past its first page, the inspector's
 * temperature text is moved into the folder and slid between its own spot and the indicator's text
 * spot. Layout places the active view and skin only when idle. The skin also turns dense when the
 * folder's bottom reaches a line chosen in a selection model.
 */
package yo.lib.gl.ui.inspector;

import android.view.MotionEvent;

import rs.lib.DisplayConfig;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.HighlightableButton;
import rs.lib.gl.control.SelectionModel;
import rs.lib.gl.display.Box;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.Point2;
import rs.lib.texture.text.TextField;
import rs.lib.transition.PointTransition;
import rs.lib.transition.PropertyTransition;
import rs.lib.transition.SkinRectangleTransition;
import rs.lib.texture.PointerEvent;

import yo.lib.gl.ui.TemperatureIndicator;

public class InspectorFolder extends Control {
	
	public HighlightableButton skin;
	public EventDispatcher onAction = new EventDispatcher();
	public EventDispatcher onOpenStateChange = new EventDispatcher();
	
	private static int STATE_IDLE = 1;
	private static int STATE_MORPHING = 2;

	private int myStageHorizontalGap;
	
	private Control myView;
	private Inspector myFullView;
	private Control myFullTxtParent;
	private TemperatureIndicator myMiniView;
	
	/**
	 * Both alpha transitions run from 0 to 1, so their progress equals the resulting alpha.
	 */
	private PropertyTransition myFullAlphaTransition;
	private PropertyTransition myMiniAlphaTransition;
	
	private boolean myIsOpen = false;
	private int myState = STATE_IDLE;
	private boolean myIsPressed = false;
	/**
	 * Set during doLayout so that size changes caused by layout itself do not invalidate again.
	 */
	private boolean myIsLayingOut = false;
	private Point2 myTempPoint = new Point2();
	private boolean myWasRotated = false;
	
	private PointTransition myTemperatureTransition;
	private SkinRectangleTransition mySkinRectangleTransition;
	
	private SelectionModel myHudReadConflict;
	
	/**
	 * The folder owns both views and disposes them in doDispose.
	 */
	public InspectorFolder(Inspector fullView, TemperatureIndicator miniView) {
		myFullView = fullView;
		myMiniView = miniView;
		
		myFullAlphaTransition = new PropertyTransition(myFullView, "alpha");
		myFullAlphaTransition.setStart(0);
		myFullAlphaTransition.setEnd(1);
		
		myMiniAlphaTransition = new PropertyTransition(myMiniView, "alpha");
		myMiniAlphaTransition.setStart(0);
		myMiniAlphaTransition.setEnd(1);
		
		setInteractive(true);
	}
	
	@Override
	protected void doInit() {
		if (skin != null) {
			addChildAt(skin, 0);
			mySkinRectangleTransition  = new SkinRectangleTransition(skin);
		}
		
		getOnMotion().add(handleMotion);
	}
	
	@Override
	protected void doDispose() {
		getOnMotion().remove(handleMotion);
		if (!myFullView.isDisposed()) myFullView.dispose();
		if (!myMiniView.isDisposed()) myMiniView.dispose();
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		
		// Unsubscribes from any earlier view before choosing one by the open state, so the resize
		// listener is never registered twice.
		if (myView != null) myView.onResize.remove(onResizeView);
		myView = myIsOpen ? myFullView : myMiniView;
		addChild(myView);
		myView.onResize.add(onResizeView);
	}
	
	@Override
	protected void doStageRemoved() {
		myView.onResize.remove(onResizeView);
		if (myView.parent == this) {
			removeChild(myView);
		}
		myView = null;
		super.doStageRemoved();
	}
	
	@Override
	protected void updateWorldTransform() {
		super.updateWorldTransform();
		reflectHudConflict();
	}
	
	/**
	 * Touches are tested only against the active view, shifted into its local space; the rest of
	 * the folder's area does not react. Requires myView, which is set only while on stage.
	 */
	@Override
	public boolean hitTest(float localX, float localY) {
		return myView.hitTest(localX - myView.getX(), localY - myView.getY());
	}
	
	@Override
	protected void doLayout() {
		myIsLayingOut = true;
		
		int w, x;
		// Open on a phone, the view is stretched between the two gaps: width 400 and gap 10 give w
		// = 380 at x = 10. Elsewhere the view keeps its own width and is right-aligned: a 300-wide
		// view gives x = 400 - 300 - 10 = 90.
		if (myIsOpen) {
			x = myStageHorizontalGap;
			
			if (!DisplayConfig.isPhone) {
				myView.validate();
								
				w = (int)myView.getWidth();
				x = (int)(getWidth() - w - myStageHorizontalGap);
			}
			else {
				w = (int)getWidth() - myStageHorizontalGap * 2;
				myView.validate();
			}
			
			myView.setWidth(w);
		}
		else {
			// Closed, the mini view keeps its measured size and is right-aligned the same way.
			myView.validate();
			
			x = (int)(getWidth() - myView.getWidth() - myStageHorizontalGap);
			w = (int)myView.getWidth();
		}
		
		int h = (int)myView.getHeight();
		
		// While morphing, the transitions own the view and skin positions, so layout leaves them
		// alone.
		if (myState == STATE_IDLE) {
			myView.setX(x);
			myView.setY(0);
			
			DisplayUtil.INSTANCE.setPositionAndSize(skin, x, 0, w, h);
			if (skin instanceof Box) {
				skin.apply();
			}	
		}
		
		// The folder takes the active view's height but keeps its own width.
		setSizeInternal(getWidth(), h, false);
		
		myIsLayingOut = false;
		myWasRotated = false;
		
		reflectHudConflict();
	}
	
	private Listener onResizeView = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			// Ignored while our own layout resizes the view, which would otherwise loop back into
			// invalidate.
			if (!myIsLayingOut) invalidate();
		}
		
	};
	
	@Override
	public void dragged() {
		super.dragged();
		cancelPress();
	}
	
	private Listener handleMotion = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			PointerEvent event = (PointerEvent)e;
			
			if(event.isDown())
				onTouchBegan(event);
			else if(event.isMove())
				onTouchMove(event);
			else if(event.isUp())
				onTouchEnd(event);
			
			// Every pointer event is marked consumed, whichever phase it is.
			event.consumed = true;
		}
		
	};
	
	private void onTouchBegan(PointerEvent e) {
		if(!e.cancelled) setPressed(true);
	}
	
	private void onTouchMove(PointerEvent e) {
		reflectPress();
	}
	
	private void onTouchEnd(PointerEvent e) {
		// Fires only if the press began here, the pointer still hits, and neither the event nor
		// the underlying motion event was cancelled.
		if(myIsPressed && isHit() && !e.cancelled) {			
			if (e.getMotionEvent().getAction() != MotionEvent.ACTION_CANCEL) onAction.dispatch(null);
		}
		setPressed(false);
	}
	
	public void setPressed(boolean value) {
		if(myIsPressed != value) {
			myIsPressed = value;
			reflectPress();
		}
	}
	
	public void cancelPress() {
		setPressed(false);
	}

	private void reflectPress() {
		// The skin looks pressed only while the press is held and the pointer is still over the
		// folder.
		boolean isDown = myIsPressed && isHit();
		skin.setPressed(isDown);
	}
	
	public void setOpen(boolean value) {
		if(myIsOpen != value) {
			myIsOpen = value;
			
			Control view = myIsOpen ? myFullView : myMiniView;
			if (myView != view) {
				if (myView != null) {
					myView.onResize.remove(onResizeView);
					// The old view is hidden, not removed, so a later morph can reuse it.
					myView.setVisible(false);
				}
				
				if (view != null && view.parent != this) addChild(view);
				view.setVisible(true);
				// Alpha is reset because a morph may have left it at 0.
				view.setAlpha(1);
				
				myView = view;	
				myView.onResize.add(onResizeView);
			}
			
			invalidate();
			apply();
			onOpenStateChange.dispatch(null);
		}
	}
	
	public void startExpanding() {
		myState = STATE_MORPHING;
		
		if (myFullView.parent != this) {
			addChild(myFullView);
		}
		myFullView.setVisible(true);
		
		// Target rectangle is computed the same way as in doLayout for the open state, so the
		// morph ends where idle layout will place the view.
		int x = myStageHorizontalGap;
		int w;
		
		if (!DisplayConfig.isPhone) {
			myFullView.validate();
			
			w = (int)myFullView.getWidth();
			x = (int)(getWidth() - w - myStageHorizontalGap);
		}
		else {
			w = (int)getWidth() - myStageHorizontalGap * 2;
			myFullView.validate();
		}
		
		myFullView.setX(x);
		myFullView.setWidth(w);
		myFullView.validate();
		
		int h = (int)myFullView.getHeight();
		
		mySkinRectangleTransition.setStart(skin.getX(), skin.getY(), skin.getWidth(), skin.getHeight());
		mySkinRectangleTransition.setEnd(x, 0, w, h);
		
		TextField fullTemperatureTxt = myFullView.getTemperatureTxt();
		TextField miniTemperatureTxt = myMiniView.getTxt();
		
		// The text slides only when the inspector shows its first page; on any later page the
		// temperature is not in view, so no transition is made.
		boolean flag = !isInstantTemperatureMotion();
		
		if (flag) {
			myTempPoint.setX(0);
			myTempPoint.setY(0);
			// The text's origin is converted to folder coordinates before it is reparented, so
			// startX and startY hold its resting place inside the full view.
			fullTemperatureTxt.localToGlobal(myTempPoint, myTempPoint);
			this.globalToLocal(myTempPoint, myTempPoint);
			
			float startX = myTempPoint.getX();
			float startY = myTempPoint.getY();
			
			myFullTxtParent = (Control)fullTemperatureTxt.parent;
			myFullTxtParent.removeChild(fullTemperatureTxt);
			this.addChild(fullTemperatureTxt);
			
			myTempPoint.setX(0);
			myTempPoint.setY(0);
			miniTemperatureTxt.localToGlobal(myTempPoint, myTempPoint);
			this.globalToLocal(myTempPoint, myTempPoint);
			
			// The text is then placed over the indicator's text, and the transition runs from
			// there back to its resting place.
			fullTemperatureTxt.setX(myTempPoint.getX());
			fullTemperatureTxt.setY(myTempPoint.getY());
			
			if (myTemperatureTransition == null) {
				myTemperatureTransition = new PointTransition(fullTemperatureTxt);
			}
			
			myTemperatureTransition.setStart(fullTemperatureTxt.getX(), fullTemperatureTxt.getY());
			myTemperatureTransition.setEnd(startX, startY);
			
			miniTemperatureTxt.setVisible(false);
		}
		else {
			myTemperatureTransition = null;
		}
		
		// The full view starts transparent; setMorphingPhase fades it in.
		myFullView.setAlpha(0);
		
		invalidate();
	}
	
	public void startShrinking() {
		myState = STATE_MORPHING;
		
		if (myMiniView.parent != this) {
			addChild(myMiniView);
		}
		myMiniView.setVisible(true);
		myMiniView.validate();
		
		int x = (int)(getWidth() - myMiniView.getWidth() - myStageHorizontalGap);
		int w = (int)myMiniView.getWidth();
		int h = (int)myMiniView.getHeight();
		
		myMiniView.setX(x);
		myMiniView.setY(0);
		
		mySkinRectangleTransition.setStart(skin.getX(), skin.getY(), skin.getWidth(), skin.getHeight());
		mySkinRectangleTransition.setEnd(x, 0, w, h);
								
		boolean flag = !isInstantTemperatureMotion();
		
		if(flag) {		
			TextField fullTemperatureTxt = myFullView.getTemperatureTxt();
			TextField miniTemperatureTxt = myMiniView.getTxt();
			
			// The indicator's own text is hidden while the moved inspector text stands in for it.
			miniTemperatureTxt.setVisible(false);
						
			myTempPoint.setX(0);
			myTempPoint.setY(0);
			fullTemperatureTxt.localToGlobal(myTempPoint, myTempPoint);
			this.globalToLocal(myTempPoint, myTempPoint);
			
			// Here the text starts where it sits in the full view and ends over the indicator's
			// text.
			fullTemperatureTxt.setX(myTempPoint.getX());
			fullTemperatureTxt.setY(myTempPoint.getY());
			
			myFullTxtParent = (Control)fullTemperatureTxt.parent;
			myFullTxtParent.removeChild(fullTemperatureTxt);
			this.addChild(fullTemperatureTxt);
			
			myTempPoint.setX(0);
			myTempPoint.setY(0);
			miniTemperatureTxt.localToGlobal(myTempPoint, myTempPoint);
			this.globalToLocal(myTempPoint, myTempPoint);
			
			if (myTemperatureTransition == null) {
				myTemperatureTransition = new PointTransition(fullTemperatureTxt);
			}
			
			myTemperatureTransition.setStart(fullTemperatureTxt.getX(), fullTemperatureTxt.getY());
			myTemperatureTransition.setEnd(myTempPoint.getX(), myTempPoint.getY());		
		}
		else {
			myTemperatureTransition = null;
		}
		
		myFullView.setVisible(true);
		
		myFullView.setAlpha(1);
		// The mini view starts transparent and the full view fully shown; setMorphingPhase fades
		// them.
		myMiniView.setAlpha(0);
		
		invalidate();
	}
	
	public void startManualMorph(boolean open) {
		// Interaction with the inspector stays off until onMorphFinish turns it back on.
		myFullView.setInteractive(false);
		
		if (open) {
			startExpanding();
		}
		else {
			startShrinking();
		}
	}
	
	public void finishManualMorph() {
		onMorphFinish();
	}
	
	private void onMorphFinish() {
		// A non-null transition means the text was reparented, so it goes back to its old parent
		// at (0, 0) and that parent is laid out again to place it.
		if (myTemperatureTransition != null) {
			TextField fullTemperatureTxt = myFullView.getTemperatureTxt();
			TextField miniTemperatureTxt = myMiniView.getTxt();
			
			miniTemperatureTxt.setVisible(true);
			
			fullTemperatureTxt.setX(0);
			fullTemperatureTxt.setY(0);
			
			myFullTxtParent.addChild(fullTemperatureTxt);
			myFullTxtParent.invalidate();
			myFullTxtParent.validate();
		}
		
		myFullView.setInteractive(true);
		
		myFullView.invalidate();
		myFullView.validate();
		
		// Whichever view is not active is hidden, and returning to idle lets doLayout position the
		// skin again.
		if (myIsOpen) {
			myFullView.setAlpha(1);
			myMiniView.setVisible(false);
		}
		else {
			myMiniView.setAlpha(1);
			myFullView.setVisible(false);
		}
		
		myState = STATE_IDLE;
	}
	
	public boolean isOpen() {
		return myIsOpen;
	}
	
	public void setStageHorizontalMargin(int value) {
		if (myStageHorizontalGap != value) {
			myStageHorizontalGap = value;
			invalidate();
		}
	}
	
	public Control getView() {
		return myView;
	}
	
	public void wasRotated() {
		myWasRotated = true;
	}	
	
	private boolean isInstantTemperatureMotion() {
		// True on any page after the first, which skips the temperature slide.
		return (myFullView.getSelectedPageIndex() > 0);
	}
	
	public void setMorphingPhase(float phase) {
		// full view fades in only at the very end of the morph, mini view fades out at the very start
		myFullAlphaTransition.setProgress(Math.max(0, (phase - (1 - 0.25f * 0.25f)) * 1 / (0.25f * 0.25f) ) );
		myMiniAlphaTransition.setProgress(Math.min(1, Math.max(0, (-phase + 0.25f * 0.5f) * 1 / (0.25f * 0.5f))));
		
		// When open the progress is 1 - phase, otherwise phase itself.
		mySkinRectangleTransition.setProgress(myIsOpen ? 1 - phase : phase);
		
		if (myTemperatureTransition != null) {
			myTemperatureTransition.setProgress(myIsOpen ? 1 - phase : phase);
		}
	}
	
	public Inspector getFullView() {
		return myFullView;
	}
	
	public void setHudReadConflict(SelectionModel value) {
		if (myHudReadConflict != value) {
			// The listener moves to the new model, and the density is rechecked at once when a
			// model is attached.
			if (myHudReadConflict != null) myHudReadConflict.changeSignal.remove(onConflictChange);
			myHudReadConflict = value;
			
			if (myHudReadConflict != null) {
				myHudReadConflict.changeSignal.add(onConflictChange);
				reflectHudConflict();
			}
		}
	}
	
	private void reflectHudConflict() {
		// the folder's bottom edge in world space reaches past the conflict line
		boolean flag = (myHudReadConflict != null) && (myHudReadConflict.getSelectedIndex() != -1) && (myWorldTransform[5] + getHeight() > myHudReadConflict.getSelectedIndex());
		skin.setDense(flag);
	}
	
	private Listener onConflictChange = new Listener<Event>() {
		
		@Override
		public void onEvent(Event e) {
			reflectHudConflict();
		}
		
	};
	
}
