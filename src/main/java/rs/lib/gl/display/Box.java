/*
 * Gives a display container an explicit size and derives two flags down the Box tree: content
 * visible (own visibility, a parent, a stage, and a Box parent that is content visible) and
 * content play (content visible, own play flag, and a Box parent that is content play). Stage
 * add/remove, visibility and play changes recompute the flags, which then spread to Box children.
 * Changes that need layout call invalidate, which marks the box invalid and queues it on the stage
 * holder, taken to be a BoxManager. That manager later calls validate, which runs doValidate:
 * doLayout when content visible, then the clip rectangle.
 */
package rs.lib.gl.display;

import rs.lib.AppLog;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.event.EventDispatcher;

public class Box extends DisplayObjectContainer {
	/**
	 * Cleared by invalidate and set back by validate just before doValidate runs; while it is
	 * true, validate does nothing.
	 */
	private boolean myIsValid = true;
    /**
     * Starts as NaN, and NaN never equals anything, so the first setSize always passes its
     * equality check and applies.
     */
    protected float myWidth = Float.NaN;
    protected float myHeight = Float.NaN;
    /**
     * Set by every real size change and cleared right after doLayout in doValidate, so doLayout
     * can tell whether the size changed since the last layout.
     */
    protected boolean myWasResized = false;
    protected boolean myIsPlay = true; // it controls playing
    protected boolean myIsContentVisible = false; // whether visible up the display tree
    protected boolean myIsContentPlay = false; // whether parents are play=true
    /**
     * When true, a switch to content visible calls invalidate, so a box resized while hidden is
     * laid out once it shows.
     */
    protected boolean myInvalidateOnContentVisible = true;
    /**
     * an event triggered when size is changed
     */
    public EventDispatcher<Event> onResize = new EventDispatcher<Event>();
    private boolean myClipToBounds;
    private Rectangle myClipRectangle;
    private EventDispatcher<Event> myOnAfterLayout;
    
    /**
     * dispose content
     */
    @Override
    protected void doDispose() {
    	// Turning content visibility off here sends doContentVisible(false) to subclasses if the
    	// box was content visible.
    	setContentVisible(false);
    }
    
    @Override
    public void doStageAdded () {
		// Visibility is computed before play because validateContentPlay reads myIsContentVisible.
		validateContentVisible();
		validateContentPlay();
    }
    
    @Override
    public void doStageRemoved () {
		validateContentVisible();
		validateContentPlay();
    }
    
    @Override
    public void setVisible(boolean b)
    {
    	if (isVisible() == b) return;
        super.setVisible(b);
        validateContentVisible();
    }
    
    /**
     * Sets position and size for this box
     */
    public void setBounds(float x, float y, float width, float height) {
    	// Either NaN size rejects the whole call, so the position is not changed either.
    	if (Float.isNaN(width)){
    		AppLog.logSevere("width is NaN " + getClass().getName() + ", skipped");
    		return;
    	}
    	if(Float.isNaN(height)) {
    		AppLog.logSevere("height is NaN " + getClass().getName() + ", skipped");
    		return;
    	}
    	// When nothing changed, no resize event, hit-rect update or invalidation happens.
    	if (getX() == x && getY() == y && myWidth == width && myHeight == height) return;
    	setX(x);
    	setY(y);
    	setSize(width, height);
    }

    public void setBounds2(Rectangle r) {
    	setBounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }
    
    public void setSize (float width, float height) {
    	if (myWidth == width && myHeight == height) {
    		return;
    	}
		
		if (BuildFlags.profilingEnabled && height < 0)
		{
			AppLog.assertFailed("height is less than zero");
		}
		
		myWasResized = true;
		
		myWidth = width;
		myHeight = height;
		
    	// An interactive box gets a hit rectangle at its origin on first resize, and the rectangle
    	// then follows every later size, e.g. a resize to 120x40 makes it 0,0,120,40.
    	if (isInteractive() && getHitRect() == null) {
    		setHitRect(new Rectangle(0, 0, width, height));
    	}
    	if (getHitRect() != null) {
    		getHitRect().setWidth(width);
    		getHitRect().setHeight(height);
    	}
    	
    	// A hidden box is not queued here; it is laid out when it becomes content visible, through
    	// setContentVisible.
    	if (myIsContentVisible) {
    		invalidate();
    	}
    	
    	// onResize fires with a null event even when the box is hidden.
    	onResize.dispatch(null);
	}
    
    public void setWidth(float value) {
    	// Keeps the current height, which is still NaN if no size was ever set.
    	setSize(value, myHeight);
    }
    
    public void setHeight(float value) {
    	setSize(myWidth, value);
    }
    
    public float getWidth () {
        return myWidth;
    }

    public float getHeight () {
        return myHeight;
    }

    /**
     * This function must lay out view
     */
    protected void doLayout () {
    	
    }
    
	public void setPlay(boolean b) {
        if(myIsPlay == b) return;

        myIsPlay = b;
        validateContentPlay();
    }
	
	public boolean isPlay() {
		return myIsPlay;
	}
	
    /**
     * check if visible=true up the display tree
     */
    protected void validateContentVisible () {
        // descendant is visible only if ancestors are visible too
        boolean isVisible_ = true;
        
        // A non-Box parent adds no condition beyond existing; only a Box parent's own content
        // visibility is checked below.
        isVisible_ = isVisible() && parent != null && getStage() != null;
        
        if (parent instanceof Box) {
        	Box parentBw = (Box)parent;
        	isVisible_ = isVisible_ && parentBw.isContentVisible();
        }
        
        // Children and play are re-derived only when this box's flag actually changes, so an
        // unchanged subtree is not walked.
        if(myIsContentVisible != isVisible_) {
            setContentVisible(isVisible_);
            validateChildrenContentVisible();
            validateContentPlay();
        }
    }
    
	protected void setContentVisible(boolean flag) {
		if (myIsContentVisible == flag) {
			return;
		}
		
		myIsContentVisible = flag;
		
		doContentVisible(flag);
		
		// Invalidation happens only on the switch to visible, after doContentVisible has run.
		if(flag && myInvalidateOnContentVisible) {
			invalidate();
		}
	}
	
    protected void doContentVisible (boolean b) {
    }

    private void validateChildrenContentVisible () {
        int count = getChildren().size();
        for(int i = 0; i < count; i++) {
            DisplayObject child = getChildAt(i);
            if(!(child instanceof Box)) {
                continue;
            }
            
            Box widget = (Box)child;
            if(widget.isDisposed()) return;
            widget.validateContentVisible();
        }

    }
    
    public boolean isContentVisible() {
    	return myIsContentVisible;
    }
      
    private void validateContentPlay () {
        // descendant is play only if ancestor are play too
        boolean isPlay = true;
        
        // Play can never be on while the content is hidden, whatever myIsPlay says.
        isPlay = myIsContentVisible && myIsPlay;
        
        if (parent instanceof Box) {
        	Box parentBw = (Box)parent;
        	isPlay = isPlay && parentBw.myIsContentPlay;
        }
        
        // As with visibility, the walk to Box children happens only when this box's flag flips.
        if(myIsContentPlay != isPlay) {
            setContentPlay(isPlay);
            validateChildrenContentPlay();
        }
    }
    
	protected void setContentPlay(boolean flag) {
		if (myIsContentPlay == flag) {
			return;
		}
		
		myIsContentPlay = flag;
		
		doContentPlay(flag);
	}
    
    private void validateChildrenContentPlay () {
        int count = getChildren().size();
        for(int i = 0; i < count; i++) {
            DisplayObject child = getChildAt(i);
            if(!(child instanceof Box)) {
                continue;
            }
            
            Box widget = (Box)child;
            if(widget.isDisposed()) return;
            widget.validateContentPlay();
        }

    }
    
    protected void doContentPlay (boolean b) {
    }

    public void setScale (float value) {
    	// Only scaleX is compared, so if scaleY alone differs from value, the call leaves both
    	// unchanged.
    	if (getScaleX() == value) return;
        setScaleX(value);
        setScaleY(value);
    }
    
    public float getScale () {
        return getScaleX();
    }
    
	public void invalidate() {
		myIsValid = false;
		
		// Off stage the box just stays invalid; doStageAdded later recomputes visibility, and the
		// switch to visible calls invalidate again, which queues it.
		if (getStage() != null)
		{
			((BoxManager)getStage().getStageHolder()).scheduleValidate(this);
		}
		
	}
	
	void validate() {
		if (getStage() == null) return;
		getThreadController().flush();
		
		if (myIsValid) {
			// nothing to apply
			return;
		}
		
		if (isDisposed())
		{
			return;
		}

		// The flag is set before doValidate, so an invalidate raised during layout (for example a
		// setSize from doLayout) marks the box invalid again and queues it once more.
		myIsValid = true;
		
		doValidate();
	}
	
    protected void doValidate() {
		// Layout and the after-layout event need content visibility, but the clip below is
		// refreshed either way.
		if (myIsContentVisible) {
			// do layout only of widget is visible on display
			doLayout();
			myWasResized = false;
			if (myOnAfterLayout != null)
			{
				myOnAfterLayout.dispatch(null);
			}
		}
		
		if (myClipToBounds)
		{
			if (myClipRectangle == null)
			{
				myClipRectangle = new Rectangle();
			}
			// One Rectangle is reused and reset to the box's local bounds on each validation, so
			// clipping follows the current size.
			myClipRectangle.setBounds(0, 0, getWidth(), getHeight());
			setClipRect(myClipRectangle);
		}
    }
    
    public void apply () {
    	// Validates at once instead of waiting for the queued pass; it still does nothing off
    	// stage or when already valid.
    	validate();
    }

	public EventDispatcher getOnAfterLayout() {
		// The dispatcher is created on first request, so doValidate skips the after-layout event
		// until someone asks for it.
		if (myOnAfterLayout == null)
		{
			myOnAfterLayout = new EventDispatcher();
		}
		return myOnAfterLayout;
	}
    
    public void setClipToBounds(boolean b)
    {
    	if (myClipToBounds == b) return;
    	myClipToBounds = b;
    	invalidate();
    }
}
