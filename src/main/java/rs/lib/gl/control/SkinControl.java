/*
 * Wraps an optional content Control and draws a state-dependent skin behind it. Layout pushes any
 * explicit size down to the content, validates it and adopts its size; without content,
 * doContentLayout is the hook. The skin is re-picked when flagged invalid (default, down when
 * pressed, focused when focused), kept at child index 0 and stretched across the width plus
 * padding. An attached SelectionModel toggles a dense look on a HighlightableButton default skin
 * from this control's world position.
 */
package rs.lib.gl.control;

import rs.lib.display.DisplayObject;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.display.Box;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.locale.LocaleManager;

public class SkinControl extends Control {
    public float paddingLeft;
    public float paddingRight;

    protected boolean myIsPressed;

    protected DisplayObject mySkin;
    protected DisplayObject myDefaultSkin;
    protected DisplayObject myDownSkin;
    protected DisplayObject myFocusedSkin;

    public boolean myIsInvalidSkin;
    private boolean myIsInLayout;

    /**
     * Invalidates on content resize, except while doLayout is sizing the content itself.
     */
    private Listener onContentResize;
    private Listener onConflictChange;

    private SelectionModel myHudReadConflict;

    private Control myContent;

    SkinControl() {
        this(null);
    }

    public SkinControl(Control content) {
        super();

        this.paddingLeft = 0.0f;
        this.paddingRight = 0.0f;
        this.myIsPressed = false;
        this.myIsInvalidSkin = false;
        this.myIsInLayout = false;
        this.onContentResize = new Listener() {
            @Override
            public void onEvent(Object event) {
                onContentResized((Event) event);
            }

            public void onContentResized(Event e) {
                if (!myIsInLayout) {
                    invalidate();
                }
            }
        };
        this.onConflictChange = new Listener<Event>() {
            @Override
            public void onEvent(Event e) {
                reflectHudConflict();
            }
        };
        if (content != null) {
            setContent(content);
        }
    }

    @Override
    protected void updateWorldTransform() {
        // Rechecks the HUD conflict whenever the world transform is recomputed, since the check
        // depends on position.
        super.updateWorldTransform();
        reflectHudConflict();
    }

    /**
     * Invalidation cascades into the content so both are laid out again together.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        Control c = getContent();
        if (c != null) {
            c.invalidate();
        }
    }

    @Override
    protected void doLayout() {
        float explicitContentWidth;
        float explicitContentHeight;
        float sw;
        this.myIsInLayout = true;
        if (!Float.isNaN(this.explicitWidth)) {
            explicitContentWidth = this.explicitWidth;
        } else {
            explicitContentWidth = Float.NaN;
        }
        if (!Float.isNaN(this.explicitHeight)) {
            explicitContentHeight = this.explicitHeight;
        } else {
            explicitContentHeight = Float.NaN;
        }
        // sw is the width used to mirror the skin; with content it becomes the content's width.
        sw = explicitContentWidth;
        if (this.myContent != null) {
            if (!Float.isNaN(explicitContentWidth)) {
                this.myContent.setWidth(explicitContentWidth);
            }
            if (!Float.isNaN(explicitContentHeight)) {
                this.myContent.setHeight(explicitContentHeight);
            }
            this.myContent.validate();
            sw = this.myContent.getWidth();
            // doInvalidate is false because resizing from inside layout must not queue this
            // control again.
            setSizeInternal(sw, this.myContent.getHeight(), false);
        } else {
            doContentLayout();
        }
        if (this.myIsInvalidSkin) {
            updateSkin();
        }
        boolean toMirror = this.supportsRtl && LocaleManager.mirrorLayout;
        // The skin starts paddingLeft to the left and spans the padding on both sides. Example:
        // paddingLeft 8, paddingRight 4 and width 100 give x -8 and skin width 112. When mirrored
        // for RTL, x is -sw instead.
        float sx = -this.paddingLeft;
        if (toMirror) {
            sx = -sw;
        }
        if (this.mySkin != null) {
            this.mySkin.setX(sx);
            DisplayUtil.INSTANCE.setSize2(this.mySkin, this.actualWidth + (this.paddingLeft + this.paddingRight), this.actualHeight);
            if (this.mySkin instanceof Box) {
                ((Box) this.mySkin).apply();
            }
        }
        this.myIsInLayout = false;
    }

    protected void doContentLayout() {
    }

    /**
     * Moves the resize listener from the old content to the new one along with the child, so only
     * the current content can invalidate this control.
     */
    public void setContent(Control value) {
        if (this.myContent != value) {
            if (this.myContent != null) {
                this.myContent.onResize.remove(this.onContentResize);
                removeChild(this.myContent);
            }
            this.myContent = value;
            if (value != null) {
                addChild(this.myContent);
                this.myContent.onResize.add(this.onContentResize);
            }
            invalidate();
        }
    }

    public Control getContent() {
        return this.myContent;
    }

    public void setDefaultSkin(DisplayObject value) {
        if (this.myDefaultSkin != value) {
            this.myDefaultSkin = value;
            this.myIsInvalidSkin = true;
            invalidate();
        }
    }

    public DisplayObject getDefaultSkin() {
        return this.myDefaultSkin;
    }

    public void setDownSkin(DisplayObject value) {
        this.myDownSkin = value;
        this.myIsInvalidSkin = true;
        invalidate();
    }

    public void setFocusedSkin(DisplayObject value) {
        this.myFocusedSkin = value;
        this.myIsInvalidSkin = true;
        invalidate();
    }

    /**
     * Clears the flag first, then swaps the skin child only when the pick differs. The new skin
     * receives the current pressed state and goes in at index 0 so it draws below the content.
     */
    protected void updateSkin() {
        this.myIsInvalidSkin = false;
        DisplayObject pick = doPickSkin();
        if (this.mySkin != pick) {
            if (this.mySkin != null) {
                removeChild(this.mySkin);
            }
            this.mySkin = pick;
            if (pick instanceof Pressable) {
                ((Pressable) pick).setPressed(this.myIsPressed);
            }
            if (this.mySkin != null) {
                addChildAt(this.mySkin, 0);
            }
        }
    }

    /**
     * Priority: the focused skin when focused, else the down skin when pressed, else the default;
     * a missing skin falls through to the next.
     */
    protected DisplayObject doPickSkin() {
        DisplayObject pick = this.myDefaultSkin;
        if (this.myIsPressed && this.myDownSkin != null) {
            pick = this.myDownSkin;
        }
        if (!this.myIsFocused || this.myFocusedSkin == null) {
            return pick;
        }
        return this.myFocusedSkin;
    }

    public boolean isPressed() {
        return this.myIsPressed;
    }

    /**
     * A Pressable skin is updated directly; invalidateSkin also lets a different down skin be
     * picked.
     */
    public void setPressed(boolean value) {
        if (this.myIsPressed != value) {
            this.myIsPressed = value;
            if (this.mySkin instanceof Pressable) {
                ((Pressable) this.mySkin).setPressed(value);
            }
            invalidateSkin();
        }
    }

    /**
     * Resolves a pending skin change before returning.
     */
    public DisplayObject getSkin() {
        if (this.myIsInvalidSkin) {
            updateSkin();
        }
        return this.mySkin;
    }

    @Override
    public void invalidateAll() {
        super.invalidateAll();
        invalidateSkin();
    }

    public void invalidateSkin() {
        this.myIsInvalidSkin = true;
        invalidate();
    }

    /**
     * Moves onConflictChange from the previous model to the new one and applies the current state
     * at once; clearing the model leaves the skin's dense setting as it was.
     */
    public void setHudReadConflict(SelectionModel value) {
        if (this.myHudReadConflict != value) {
            if (this.myHudReadConflict != null) {
                this.myHudReadConflict.changeSignal.remove(this.onConflictChange);
            }
            this.myHudReadConflict = value;
            if (this.myHudReadConflict != null) {
                this.myHudReadConflict.changeSignal.add(this.onConflictChange);
                reflectHudConflict();
            }
        }
    }

    /**
     * Acts only with a model and a HighlightableButton default skin whose normal alpha is nonzero.
     * dense is true when a selection exists (index not -1) and myWorldTransform[5] plus this
     * control's height exceeds the selected index; otherwise the skin is set back to not dense.
     */
    private void reflectHudConflict() {
        boolean dense = false;
        if (this.myHudReadConflict != null && (this.myDefaultSkin instanceof HighlightableButton)) {
            HighlightableButton b = (HighlightableButton) this.myDefaultSkin;
            if (b.getNormalAlpha() != 0.0f) {
                if (this.myHudReadConflict.getSelectedIndex() != -1 && this.myWorldTransform[5] + getHeight() > this.myHudReadConflict.getSelectedIndex()) {
                    dense = true;
                }
                b.setDense(dense);
            }
        }
    }
}
