/*
 * Sizes a control from a LayoutAlgorithm. doLayout validates each child Control, then hands the
 * chosen children and the explicit size to the algorithm and adopts the result size. Child
 * Controls' onResize is subscribed on add and dropped on remove, so a child resizing outside
 * layout re-invalidates this control.
 */
package rs.lib.gl.control;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.scroll.layout.LayoutAlgorithm;
import rs.lib.gl.scroll.layout.LayoutConstraints;
import rs.lib.gl.scroll.layout.LayoutResult;

/**
 * Control that sizes itself from a LayoutAlgorithm applied to its children, and relayouts when a
 * child Control resizes.
 */
public class LayoutControl extends Control {
    private ArrayList<DisplayObject> childList;
    /**
     * True during doLayout, so child resizes caused by validating them there do not invalidate
     * this control again.
     */
    private boolean inLayout;
    protected LayoutAlgorithm layoutAlgorithm;
    private LayoutConstraints layoutParams;
    private LayoutResult layoutResult;
    public boolean skipInvisible;
    private Listener<Event> childResizeListener;

    public LayoutControl(LayoutAlgorithm alg) {
        this.skipInvisible = true;
        this.inLayout = false;
        this.childResizeListener = new Listener() {
            @Override
            public void onEvent(Object event) {
                onChildResized((Event) event);
            }

            public void onChildResized(Event e) {
                if (!inLayout) {
                    invalidate();
                }
            }
        };
        this.layoutResult = new LayoutResult();
        this.layoutParams = new LayoutConstraints();
        this.layoutAlgorithm = alg;
        this.childList = new ArrayList<DisplayObject>();
    }

    @Override
    public void addChild(DisplayObject d) {
        super.addChild(d);
        if (d instanceof Control) {
            ((Control) d).onResize.add(this.childResizeListener);
        }
        invalidate();
    }

    @Override
    public void addChildAt(DisplayObject d, int childIndex) {
        super.addChildAt(d, childIndex);
        if (d instanceof Control) {
            ((Control) d).onResize.add(this.childResizeListener);
        }
        invalidate();
    }

    @Override
    public void removeChild(DisplayObject d) {
        super.removeChild(d);
        if (d instanceof Control) {
            ((Control) d).onResize.remove(this.childResizeListener);
        }
        invalidate();
    }

    @Override
    protected void doLayout() {
        this.inLayout = true;
        this.childList.clear();
        // Children are validated before layout so the algorithm sees their current sizes; with
        // skipInvisible, hidden children are left out entirely.
        for (int i = 0; i < getChildren().size(); i++) {
            DisplayObject child = getChildAt(i);
            if (!this.skipInvisible || child.isVisible()) {
                if (child instanceof Control) {
                    ((Control) child).validate();
                }
                this.childList.add(child);
            }
        }
        // The explicit size (NaN when unset) is passed as constraints. setSizeInternal is told not
        // to invalidate, and an explicit size still overrides the algorithm's result.
        this.layoutParams.width = this.explicitWidth;
        this.layoutParams.height = this.explicitHeight;
        this.layoutAlgorithm.layout(this.childList, this.layoutParams, this.layoutResult);
        setSizeInternal(this.layoutResult.width, this.layoutResult.height, false);
        this.inLayout = false;
    }

    /**
     * Changing this invalidates because it alters which children are laid out.
     */
    public void setSkipInvisible(boolean value) {
        if (this.skipInvisible != value) {
            this.skipInvisible = value;
            invalidate();
        }
    }

    public LayoutAlgorithm getLayoutAlgorithm() {
        return this.layoutAlgorithm;
    }
}
