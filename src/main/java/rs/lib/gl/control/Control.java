/*
 * Base UI control for a display tree that keeps its own size, layout validity and focus state, and
 * defers layout until validation. Mutators such as setSize, setMinWidth, addChild or setFocused
 * mark the control invalid. While it is on a stage, they also flush the thread controller and
 * queue the control with the stage's ControlManager; validate() later runs doValidate/doLayout
 * once and clears the invalid flags. Attaching to a stage lazily calls init(), which applies the
 * theme before doInit and afterInit, then registers focusability and key listening with the stage.
 * Fading uses an alpha animator that hides the control when it reaches zero.
 */
package rs.lib.gl.control;

import android.view.KeyEvent;
import android.view.animation.Interpolator;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.animation.Animator;
import rs.lib.animation.AnimatorListenerAdapter;
import rs.lib.animation.ObjectAnimator;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.event.EventDispatcher;
import rs.lib.texture.KeyInput;
import rs.lib.texture.GameStage;

public class Control extends DisplayObjectContainer {

    private ObjectAnimator myAlphaAnimator;
    /**
     * Added to the stage key dispatcher only while the control is focused and on stage (see
     * updateFocusKeyListener). Every event that is not a confirm-key press, including the key-up
     * of a confirm key, goes to doKeyEvent.
     */
    private Listener onKey = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            KeyInput keyInput = (KeyInput) e;
            int eventType = keyInput.getKeyEvent().getAction();
            int keyCode = keyInput.getKeyEvent().getKeyCode();
            // key down of a confirm key (DPAD center, gamepad A, right thumbstick, Enter)
            if (eventType == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR || keyCode == KeyEvent.KEYCODE_ENTER)) {
                Control.this.doKeyAction(keyInput);
            } else {
                Control.this.doKeyEvent(keyInput);
            }
        }
    };
    /**
     * Hides the control once a fade finishes at alpha 0. A cancel sets ignoreEnd so the next end
     * notification is consumed without hiding, which keeps a fade interrupted by setTargetAlpha
     * from making the control invisible.
     */
    private AnimatorListenerAdapter onAlphaAnimator = new AnimatorListenerAdapter() {
        public boolean ignoreEnd;

        @Override
        public void onAnimationEnd(Animator animator) {
            if (this.ignoreEnd) {
                this.ignoreEnd = false;
            } else if (Control.this.getAlpha() == 0.0f) {
                Control.this.setVisible(false);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            this.ignoreEnd = true;
        }
    };
    /**
     * Dispatched with null at the end of init(), after the theme and doInit have run.
     */
    public EventDispatcher afterInit = new EventDispatcher();
    private long myAlphaAnimationDuration;
    protected float actualHeight;
    protected float actualWidth;
    public int focusedColor;
    /**
     * myIsAllInvalid and myIsSizeInvalid record what kind of invalidation happened; validate()
     * clears both only after doValidate, so overrides can read them during layout.
     */
    protected boolean myIsAllInvalid;
    protected boolean myIsFocusable;
    protected boolean myIsFocused;
    private boolean myIsFocusKeyListened;
    private boolean myIsInitialized;
    protected boolean myIsSizeInvalid;
    private boolean myIsValid;
    protected float myMaxHeight;
    protected float myMaxWidth;
    protected float myMinHeight;
    protected float myMinWidth;
    private Event myResizeEvent;
    private float myTargetAlpha;
    private Event myVisibleChangeEvent;
    public EventDispatcher onResize;
    public EventDispatcher onVisibleChange;
    public float minTouchHeight;
    public float minTouchWidth;

    public boolean supportsRtl;

    /**
     * NaN means no explicit size, and setSizeInternal then clamps the requested size to the
     * min/max range; any other value overrides both the request and the range.
     */
    protected float explicitWidth;
    protected float explicitHeight;

	/*
     * Subclasses override this for custom initialization, called after the theme is applied
	 */

    protected void doInit() {
    }

    public Control() {
        this.onResize = new EventDispatcher();
        this.onVisibleChange = new EventDispatcher();
        this.supportsRtl = false;
        this.explicitWidth = Float.NaN;
        this.explicitHeight = Float.NaN;
        this.actualWidth = 0.0f;
        this.actualHeight = 0.0f;
        this.myMinWidth = 0.0f;
        this.myMinHeight = 0.0f;
        this.myMaxWidth = Integer.MAX_VALUE;
        this.myMaxHeight = Integer.MAX_VALUE;
        this.minTouchWidth = 0.0f;
        this.minTouchHeight = 0.0f;
        this.myVisibleChangeEvent = new ControlEvent(this);
        this.myResizeEvent = new ControlEvent(this);
        this.focusedColor = 16777215;
        this.myIsInitialized = false;
        this.myIsValid = true;
        this.myIsAllInvalid = false;
        this.myIsSizeInvalid = false;
        this.myIsFocusable = false;
        this.myIsFocused = false;
        this.myIsFocusKeyListened = false;
        this.myTargetAlpha = 0.0f;
        this.myAlphaAnimationDuration = 500L;
        // Construction, like init(), requires a live thread controller and throws a
        // RuntimeException otherwise.
        if (!getThreadController().isAlive()) {
            throw new RuntimeException("RsControll was created on the main thread");
        }
    }

    /**
     * A second call only logs. The theme registry from the current stage's view controller is
     * dispatched to this control before myIsInitialized is set and doInit runs, so doInit sees
     * themed values; a missing theme is reported as an assertion but init still completes.
     */
    public void init() {
        if (!getThreadController().isAlive()) {
            throw new RuntimeException("RsControll was created on the main thread");
        } else if (this.myIsInitialized) {
            AppLog.logSevere("RsControl.init() control is already initialized(), skipped, control=" + this);
        } else {
            HandlerRegistry theme = (HandlerRegistry) GameStage.Companion.getCurrentStage().getViewController().getStageHolder();
            if (theme != null) {
                theme.dispatch(this);
            } else {
                AppLog.assertFailed("RsControl.init() theme missing");
            }
            this.myIsInitialized = true;
            doInit();
            this.afterInit.dispatch(null);
        }
    }

    @Override
    protected void doDispose() {
        // Detach the listener so the animator no longer calls back into a disposed control.
        if (this.myAlphaAnimator != null) {
            this.myAlphaAnimator.removeListener(this.onAlphaAnimator);
            this.myAlphaAnimator = null;
        }
        super.doDispose();
    }

    @Override
    protected void doStageAdded() {
        // Controls created off stage are initialized on first attach. invalidate() here queues the
        // control with the new stage's ControlManager, since earlier invalidations had no stage to
        // report to.
        if (!this.myIsInitialized) {
            init();
        }
        invalidate();
        if (this.myIsFocusable) {
            ((FocusManager) ((ControlManager) getStage().getViewController()).getDispatcher()).setFocusable(this, true);
        }
        updateFocusKeyListener();
    }

    @Override
    protected void doStageRemoved() {
        // Undo both stage registrations made in doStageAdded/updateFocusKeyListener while
        // getStage() is still available.
        if (this.myIsFocusKeyListened) {
            getStage().getKeyDispatcher().remove(this.onKey);
            this.myIsFocusKeyListened = false;
        }
        if (this.myIsFocusable) {
            ((FocusManager) ((ControlManager) getStage().getViewController()).getDispatcher()).setFocusable(this, false);
        }
    }

    /**
     * Does nothing when position and size are unchanged; otherwise setSize makes w and h the
     * explicit size.
     */
    public void setBounds(float x, float y, float w, float h) {
        if (getX() != x || getY() != y || this.actualWidth != w || this.actualHeight != h) {
            setX(x);
            setY(y);
            setSize(w, h);
        }
    }

    public void setBounds2(Rectangle b) {
        setBounds(b.getX(), b.getY(), b.getWidth(), b.getHeight());
    }

    /**
     * Both dimensions become explicit, so min/max limits do not apply to sizes set here.
     */
    public void setSize(float w, float h) {
        this.explicitWidth = w;
        this.explicitHeight = h;
        setSizeInternal(w, h, true);
    }

    /**
     * Takes actual size from the explicit size, or else from the request clamped to min/max, and
     * returns whether it changed. Example: explicitWidth NaN, min 10, max 100, w 150 gives
     * actualWidth 100. onResize is dispatched on any change even when doInvalidate is false, which
     * layout passes use to resize without re-invalidating themselves.
     */
    protected boolean setSizeInternal(float w, float h, boolean doInvalidate) {
        float prevWidth = this.actualWidth;
        float prevHeight = this.actualHeight;
        if (!Float.isNaN(this.explicitWidth)) {
            this.actualWidth = this.explicitWidth;
        } else {
            this.actualWidth = Math.min(this.myMaxWidth, Math.max(this.myMinWidth, w));
        }
        if (!Float.isNaN(this.explicitHeight)) {
            this.actualHeight = this.explicitHeight;
        } else {
            this.actualHeight = Math.min(this.myMaxHeight, Math.max(this.myMinHeight, h));
        }
        boolean res;
        if (prevWidth == this.actualWidth && prevHeight == this.actualHeight) {
            res = false;
        } else {
            res = true;
        }
        if (res) {
            if (doInvalidate) {
                invalidate();
            }
            if (doInvalidate) {
                invalidateSize();
            }
            this.onResize.dispatch(this.myResizeEvent);
        }
        return res;
    }

    public void setWidth(float w) {
        // The NaN checks make the call a no-op when both values are NaN, since NaN != NaN alone
        // would pass; passing NaN clears the explicit width.
        if (this.explicitWidth != w && (!Float.isNaN(w) || !Float.isNaN(this.explicitWidth))) {
            this.explicitWidth = w;
            setSizeInternal(this.explicitWidth, this.actualHeight, true);
        }
    }

    public void setHeight(float h) {
        if (this.explicitHeight != h && (!Float.isNaN(h) || !Float.isNaN(this.explicitHeight))) {
            this.explicitHeight = h;
            setSizeInternal(this.actualWidth, this.explicitHeight, true);
        }
    }

    public float getWidth() {
        return this.actualWidth;
    }

    public float getHeight() {
        return this.actualHeight;
    }

    protected void doLayout() {
    }

    /**
     * Off stage only the flag changes; on stage the thread controller is flushed and the control
     * is queued with the ControlManager.
     */
    public void invalidate() {
        this.myIsValid = false;
        if (getStage() != null) {
            getThreadController().flush();
            ((ControlManager) getStage().getViewController()).invalidateControl(this);
        }
    }

    /**
     * Lays out only when invalid, not disposed and on stage. myIsValid is set before doValidate,
     * so an invalidate() raised during layout leaves the control dirty for another pass.
     */
    public void validate() {
        if (getThreadController() == null) {
            AppLog.recordNonFatal("RsControl.validate(), threadController==null", "this=" + this);
        }
        getThreadController().flush();
        if (!this.myIsValid && !isDisposed() && getStage() != null) {
            this.myIsValid = true;
            doValidate();
            this.myIsAllInvalid = false;
            this.myIsSizeInvalid = false;
        }
    }

    protected void doValidate() {
        doLayout();
    }

    public void apply() {
        validate();
    }

    @Override
    public void addChild(DisplayObject d) {
        super.addChild(d);
        // Adding or removing children flags a full invalidation, which SkinControl's invalidateAll
        // extends to refresh its skin.
        invalidateAll();
    }

    @Override
    public void removeChild(DisplayObject d) {
        super.removeChild(d);
        invalidateAll();
    }

    public boolean isInitialized() {
        return this.myIsInitialized;
    }

    public void invalidateAll() {
        this.myIsAllInvalid = true;
        invalidate();
    }

    public void invalidateSize() {
        this.myIsSizeInvalid = true;
        invalidate();
    }

    /**
     * Min/max changes only invalidate. The new limits take effect at the next setSizeInternal call
     * and have no effect while that dimension is explicit.
     */
    public void setMinWidth(float w) {
        if (this.myMinWidth != w) {
            this.myMinWidth = w;
            invalidate();
        }
    }

    public void setMinHeight(float h) {
        if (this.myMinHeight != h) {
            this.myMinHeight = h;
            invalidate();
        }
    }

    public void setMaxWidth(float w) {
        if (this.myMaxWidth != w) {
            this.myMaxWidth = w;
            invalidate();
        }
    }

    public void setMaxHeight(float h) {
        if (this.myMaxHeight != h) {
            this.myMaxHeight = h;
            invalidate();
        }
    }

    @Override
    public void setVisible(boolean b) {
        // onVisibleChange fires only on an actual change.
        if (isVisible() != b) {
            super.setVisible(b);
            this.onVisibleChange.dispatch(this.myVisibleChangeEvent);
        }
    }

    @Override
    public boolean wantHitTest() {
        return true;
    }

    /**
     * Extends the hit area to at least minTouchWidth by minTouchHeight, centered on the control.
     * Example: width 20 and minTouchWidth 48 give x0 = min(0, 10 - 24) = -14 and w2 = 48, so x in
     * (-14, 34) hits. Sizes already at or above the minimum keep x0 = 0.
     */
    @Override
    public boolean hitTest(float x, float y) {
        float w = getWidth();
        float h = getHeight();
        float x0 = Math.min(0.0f, (0.0f + (getWidth() / 2.0f)) - (this.minTouchWidth / 2.0f));
        float y0 = Math.min(0.0f, (0.0f + (getHeight() / 2.0f)) - (this.minTouchHeight / 2.0f));
        float w2 = Math.max(w, this.minTouchWidth);
        float h2 = Math.max(h, this.minTouchHeight);
        return super.hitTest(x, y) || (x > x0 && x < x0 + w2 && y > y0 && y < y0 + h2);
    }

    /**
     * The FocusManager is only told while on stage; doStageAdded registers focusable controls on
     * attach.
     */
    public void setFocusable(boolean b) {
        if (this.myIsFocusable != b) {
            this.myIsFocusable = b;
            if (getStage() != null) {
                ((FocusManager) ((ControlManager) getStage().getViewController()).getDispatcher()).setFocusable(this, b);
            }
        }
    }

    public boolean isFocusable() {
        return this.myIsFocusable;
    }

    /**
     * Updates the FocusManager's focused control (null when unfocusing), invalidates everything so
     * skins can reflect focus, and starts or stops key listening.
     */
    public void setFocused(boolean b) {
        if (this.myIsFocused != b) {
            this.myIsFocused = b;
            if (getStage() != null) {
                FocusManager manager = (FocusManager) ((ControlManager) getStage().getViewController()).getDispatcher();
                if (b) {
                    manager.setFocusedControl(this);
                } else {
                    manager.setFocusedControl(null);
                }
            }
            invalidateAll();
            updateFocusKeyListener();
        }
    }

    public boolean isFocused() {
        return this.myIsFocused;
    }

    public boolean isFocusPartOfMe() {
        Control focused = ((FocusManager) ((ControlManager) getStage().getViewController()).getDispatcher()).getFocusedControl();
        return DisplayUtil.INSTANCE.isDescendant(this, focused);
    }

    /**
     * Keeps key-dispatcher registration equal to the focus state; the flag prevents adding onKey
     * twice or removing it when absent. Off stage nothing changes, and doStageAdded calls this
     * again on attach.
     */
    private void updateFocusKeyListener() {
        if (getStage() != null && this.myIsFocusKeyListened != this.myIsFocused) {
            this.myIsFocusKeyListened = this.myIsFocused;
            if (this.myIsFocusKeyListened) {
                getStage().getKeyDispatcher().add(this.onKey);
            } else {
                getStage().getKeyDispatcher().remove(this.onKey);
            }
        }
    }

	/*
     * override it
	 */

    protected void doKeyAction(KeyInput e) {
    }

	/*
     * override it
	 */

    protected void doKeyEvent(KeyInput e) {
    }

    /**
     * Fades toward targetAlpha with one lazily created animator on the alpha property. A running
     * fade is cancelled first, and the control is made visible before fading. Nothing starts when
     * the current alpha already equals the target. A fade to 0 ends with setVisible(false) via
     * onAlphaAnimator.
     */
    public void setTargetAlpha(float targetAlpha) {
        if (this.myAlphaAnimator != null && this.myAlphaAnimator.isRunning()) {
            this.myAlphaAnimator.cancel();
        }
        if (this.myTargetAlpha != targetAlpha) {
            this.myTargetAlpha = targetAlpha;
        }
        if (this.myTargetAlpha != this.myAlpha) {
            if (!isVisible()) {
                setVisible(true);
            }
            if (this.myAlphaAnimator == null) {
                Interpolator interpolator = DeviceInfo.getDefaultInterpolator(Engine.getInstance().getContext());
                this.myAlphaAnimator = ObjectAnimator.ofFloat(this, "alpha", new float[0]);
                this.myAlphaAnimator.addListener(this.onAlphaAnimator);
                this.myAlphaAnimator.setInterpolator(interpolator);
                this.myAlphaAnimator.setDuration(this.myAlphaAnimationDuration);
            }
            this.myAlphaAnimator.setFloatValues(new float[]{this.myTargetAlpha});
            this.myAlphaAnimator.start();
        }
    }

    /**
     * Also updates an existing animator so later fades use the new duration.
     */
    public void setAlphaAnimationDuration(long duration) {
        if (this.myAlphaAnimationDuration != duration) {
            this.myAlphaAnimationDuration = duration;
            if (this.myAlphaAnimator != null) {
                this.myAlphaAnimator.setDuration(this.myAlphaAnimationDuration);
            }
        }
    }
}
