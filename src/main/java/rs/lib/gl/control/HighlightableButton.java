package rs.lib.gl.control;

import rs.lib.AppLog;
import android.animation.ArgbEvaluator;
import rs.lib.tween.Tween;
import rs.lib.color.ColorUtils;
import rs.lib.defer.ControllerRegistry;
import rs.lib.display.DisplayObject;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.l.c.host.ViewController;
import rs.lib.gl.display.Box;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.texture.ColorRect;
import rs.lib.util.ObjectUtils;

/**
 * A box whose content fades its alpha and colour toward values for the pressed or normal state,
 * and can also pulse with a highlight.
 */
public class HighlightableButton extends Box implements Pressable {
    private Listener<Event> highlightStepListener = event -> updateHighlight();
    private Listener<Event> redrawListener = event -> {
        updateAppearance();
    };
    private DisplayObject displayObject;
    private boolean pressed = false;
    private boolean dense = false;
    private Tween alphaTween;
    private Tween colorTween;
    private int tweenDuration = 250;
    private String normalAlphaStyle;
    private String normalColorStyle;
    private String pressedAlphaStyle;
    private String pressedColorStyle;
    /**
     * A value of -1 (or NaN for alpha) means there is no override, so the value is taken from the
     * style.
     */
    private int pressedColorOverride = -1;
    private float pressedAlphaOverride = Float.NaN;
    private int normalColorOverride = -1;
    private float normalAlphaOverride = Float.NaN;
    private int highlightColorBase = 0xffffff;
    private float alpha = 0;
    /**
     * Counts the style names that are set; the change listener is attached while this count is
     * non-zero.
     */
    private int styleRefCount = 0;
    private int currentColor;
    private float currentAlpha;
    private long highlightStopTime = 0;
    private long highlightStartTime = 0;
    private long highlightPeriod = 1500;
    private RsTimer highlightTimer;
    private boolean highlighting;

    public HighlightableButton() {
        this(new ColorRect());
    }

    public HighlightableButton(DisplayObject displayObject) {
        this.displayObject = displayObject;
        this.addChild(displayObject);
    }

    @Override
    protected void doDispose() {
        if (highlightTimer != null) {
            highlightTimer.stop();
            highlightTimer = null;
        }

        this.displayObject = null;
        super.doDispose();
    }

    /**
     * Stretches the content over the size of this control.
     * Mirrored content (scaleX == -1) is shifted right by its width.
     */
    @Override
    protected void doLayout() {
        DisplayUtil.INSTANCE.setSize2(this.displayObject, this.myWidth, this.myHeight);
        // Content mirrored with scaleX -1 draws to the left of its x, so it is moved right by its
        // width.
        if (this.displayObject.getScaleX() == -1f) {
            this.displayObject.setX(DisplayUtil.INSTANCE.getWidth2(displayObject));
        }
    }

    /**
     * This methode updates the highlight/pressed state of controls that "highlightable", like buttons or list items.
     *
     * @param p_Value Indicates to control if it is in pressed state or not.
     */
    @Override
    public void setPressed(boolean p_Value) {
        if (pressed != p_Value) {
            pressed = p_Value;

            // Off stage there is no view controller to resolve styles from; the resolved values
            // are applied when the button is added to the stage.
            if (getStage() != null) {
                int nextColor = this.resolveColor();
                float nextAlpha = this.resolveAlpha();
                this.currentColor = nextColor;
                this.currentAlpha = nextAlpha;
                if (colorTween != null && colorTween.isRunning()) {
                    colorTween.cancel();
                }
                if (alphaTween != null && alphaTween.isRunning()) {
                    alphaTween.cancel();
                }
                this.setAlpha2(nextAlpha);
                this.setColor2(nextColor);
            }
        }
    }

    @Override
    public void doStageAdded() {
        super.doStageAdded();
        ViewController viewController = getStage().getViewController();
        if (styleRefCount != 0) {
            // Reattaches the style listener that was removed when the button left the stage.
            viewController.getChanged().add(redrawListener);
        }

        if (highlighting) {
            // The highlight timer was stopped on removal and is restarted here, with the wave
            // reset from the current time.
            highlightTimer.start();
            highlightStartTime = System.currentTimeMillis();
        }

        updateAppearance();
    }

    @Override
    public void doStageRemoved() {
        ViewController viewController = getStage().getViewController();
        if (styleRefCount != 0) {
            viewController.getChanged().remove(redrawListener);
        }

        if (highlighting) {
            highlightTimer.stop();
        }

        super.doStageRemoved();
    }

    public void setAlpha2(float value) {
        // Each change restarts the tween from the current alpha toward the new target over
        // tweenDuration ms.
        if (alpha != value) {
            alpha = value;
            if (alphaTween == null) {
                alphaTween = Tween.create(displayObject, "alpha");
                alphaTween.setTarget(displayObject);
                alphaTween.setDuration(this.tweenDuration);
            }

            alphaTween.setTo(value);
            if (alphaTween.isRunning()) {
                alphaTween.cancel();
            }

            alphaTween.start();
        }
    }


    /**
     * This method can be used for overriding the default values specified in the styles for the "pressed" state.
     *
     * @param p_AlphaValue The alpha value to be used when pressed state is active.
     */
    public void setPressedAlpha(float p_AlphaValue) {
        pressedAlphaOverride = p_AlphaValue;
    }

    /**
     * This method can be used for overriding the default values specified in the styles for the "not-pressed" state.
     *
     * @param p_AlphaValue The alpha value to be used when pressed state is inactive.
     */
    public void setNormalAlpha(float p_AlphaValue) {
        normalAlphaOverride = p_AlphaValue;
    }

    public float getNormalAlpha() {
        return normalAlphaOverride;
    }

    public void setColor2(int value) {
        // Colour tweens are created only while the current controller has a context.
        if (ControllerRegistry.instance.currentController() != null && highlightColorBase != value) {
            highlightColorBase = value;
            if (colorTween == null) {
                colorTween = Tween.create(displayObject, "color", new ArgbEvaluator());
                colorTween.setTarget(displayObject);
                colorTween.setDuration(tweenDuration);
            }

            colorTween.setTo(Integer.valueOf(value));
            if (colorTween.isRunning()) {
                colorTween.cancel();
            }

            colorTween.start();
        }
    }

    /**
     * This method can be used for overriding the default values specified in the styles for the "pressed" state.
     *
     * @param p_Color The color value to be used when pressed state is active.
     */
    public void setPressedColor(int p_Color) {
        pressedColorOverride = p_Color;
    }

    /**
     * This method can be used for overriding the default values specified in the styles for the "not-pressed" state.
     * This is the normal state of the button.
     *
     * @param p_Color The color value to be used when pressed state is inactive.
     */
    public void setNormalColor(int p_Color) {
        normalColorOverride = p_Color;
    }

    /**
     * This method allows setting the style that provides the Alpha value for the inactive (i.e. not pressed) state of this button.
     * Once the style is set it can be changed dynamically
     *
     * @param p_StyleName The name of the style to override alpha for the normal state.
     */
    public void setNormalAlphaStyle(String p_StyleName) {
        if (!ObjectUtils.equal(normalAlphaStyle, p_StyleName)) {
            normalAlphaStyle = p_StyleName;
            updateStyleListener(p_StyleName);
        }
    }

    /**
     * This method allows setting the style that provides the color value for the inactive (i.e. not pressed) state of this button.
     * Once the style is set it can be changed dynamically
     *
     * @param p_StyleName The name of the style to override color for the normal state.
     */
    public void setNormalColorStyle(String p_StyleName) {
        if (!ObjectUtils.equal(normalColorStyle, p_StyleName)) {
            normalColorStyle = p_StyleName;
            updateStyleListener(p_StyleName);
        }
    }

    /**
     * This method allows setting the style that provides the Alpha value for the active (i.e. pressed) state of this button.
     * Once the style is set it can be changed dynamically
     *
     * @param p_StyleName The name of the style to override alpha for the pressed state.
     */
    public void setPressedAlphaStyle(String p_StyleName) {
        if (!ObjectUtils.equal(pressedAlphaStyle, p_StyleName)) {
            pressedAlphaStyle = p_StyleName;
            updateStyleListener(p_StyleName);
        }
    }

    /**
     * This method allows setting the style that provides the color value for the active (i.e. pressed) state of this button.
     * Once the style is set it can be changed dynamically
     *
     * @param p_StyleName The name of the style to override color for the pressed state.
     */
    public void setPressedColorStyle(String p_StyleName) {
        if (!ObjectUtils.equal(pressedColorStyle, p_StyleName)) {
            pressedColorStyle = p_StyleName;
            updateStyleListener(p_StyleName);
        }
    }

    private void updateStyleListener(String p_StyleName) {
        // Setting a name adds 1 and setting null subtracts 1, so the listener is added at the 0→1
        // transition and removed at 1→0.
        styleRefCount += p_StyleName != null ? 1 : -1;
        if (getStage() != null) {
            ViewController viewController = getStage().getViewController();
            if (styleRefCount == 1) {
                viewController.getChanged().add(redrawListener);
            } else if (styleRefCount == 0) {
                viewController.getChanged().remove(redrawListener);
            }
        }
    }

    public void updateAppearance() {
        if (getStage() != null) {
            int nextColor = this.resolveColor();
            float nextAlpha = this.resolveAlpha();
            this.currentColor = nextColor;
            this.currentAlpha = nextAlpha;

            if (highlighting) {
                updateHighlight();
            } else {
                if (colorTween != null && colorTween.isRunning()) {
                    colorTween.cancel();
                }
                if (alphaTween != null && alphaTween.isRunning()) {
                    alphaTween.cancel();
                }
                // The values are set directly first so the display jumps at once; the tween
                // targets are then updated to match.
                displayObject.setAlpha(nextAlpha);
                displayObject.setColor(nextColor);
                setAlpha2(nextAlpha);
                setColor2(nextColor);
            }
        }
    }

    /**
     * Resolution order is the override, then the style, then white 0xffffff; -1 marks a missing
     * value at each step.
     */
    private int resolveColor() {
        ViewController viewController = getStage().getViewController();
        int color = 0xffffff;
        if (pressed) {
            color = pressedColorOverride;
            if (color == -1) {
                color = viewController.getIntValue(pressedColorStyle);
                if (color == -1) {
                    color = 0xffffff;
                }
            }
        } else {
            color = normalColorOverride;
            if (color == -1) {
                color = viewController.getIntValue(normalColorStyle);
                if (color == -1) {
                    color = 0xffffff;
                }
            }
        }

        return color;
    }

    private float resolveAlpha() {
        ViewController viewController = getStage().getViewController();
        float floatValue;
        float alpha;
        if (pressed) {
            alpha = pressedAlphaOverride;
            if (Float.isNaN(alpha)) {
                // In dense mode the dense background alpha replaces the per-state alpha style.
                if (dense) {
                    floatValue = viewController.getFloatValue("denseBackgroundAlpha");
                } else {
                    floatValue = viewController.getFloatValue(pressedAlphaStyle);
                }
                alpha = floatValue;
                if (Float.isNaN(alpha)) {
                    alpha = 1f;
                }
            }
        } else {
            alpha = normalAlphaOverride;
            if (Float.isNaN(alpha)) {
                if (dense) {
                    floatValue = viewController.getFloatValue("denseBackgroundAlpha");
                } else {
                    floatValue = viewController.getFloatValue(normalAlphaStyle);
                }
                alpha = floatValue;

                if (Float.isNaN(alpha)) {
                    alpha = 1f;
                }
            }
        }
        return alpha;
    }

    public void setDense(boolean p_IsDense) {
        if (dense != p_IsDense) {
            dense = p_IsDense;
            updateAppearance();
        }
    }

    public void startHighlight() {
        if (highlighting) {
            AppLog.logSevere("already highlighting");
            return;
        }

        highlighting = true;

        if (highlightTimer == null) {
            // Ticks every 16 ms, which is about 60 frames per second.
            highlightTimer = new RsTimer(16);
            highlightTimer.getTickSignal().add(highlightStepListener);
        }

        // Off stage the timer is started when the button is added to the stage.
        if (getStage() != null) {
            highlightTimer.start();
        }

        highlightStartTime = System.currentTimeMillis();
        updateAppearance();
    }

    public void stopHighlight() {
        if (!highlighting) {
            AppLog.logSevere("Not highlighting yet");
            return;
        }
        highlighting = false;
        highlightTimer.stop();
        updateAppearance();
    }

    public boolean isHighlighting() {
        return highlighting;
    }

    private void updateHighlight() {
        ViewController viewController = getStage().getViewController();

        int color = viewController.getIntValue("highlightColor");
        // triangle wave 1 -> 0 -> 1 over one highlight period
        float pos = (System.currentTimeMillis() - highlightStartTime) % highlightPeriod;
        pos = Math.abs(pos / highlightPeriod - 0.5f) * 2;
        float a = this.currentAlpha;
        // Alpha moves toward 0.8 and colour toward highlightColor as pos goes to 1.
        a = a + (0.8f - this.currentAlpha) * pos;
        int clr = ColorUtils.lerp(this.currentColor, color, pos);
        displayObject.setAlpha(a);
        displayObject.setColor(clr);
    }
}
