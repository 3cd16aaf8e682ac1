/*
 * Shows a draggable slider whose value is clamped to a minimum..maximum range and mapped linearly
 * onto a horizontal track, with an optional text label under it. The track, the thumb and the
 * pointer listener are set up when the control joins a stage, and the listener is removed when it
 * leaves. Pointer-down jumps the value to the pressed point, pointer-moves shift it by the
 * horizontal distance dragged, and pointer-up ends the drag and fires onRelease. Each effective
 * value change made while on stage moves the thumb, refreshes the label and fires onChange.
 */
package rs.lib.gl.control;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.Point2;
import rs.lib.core.display.font.FontStyle;
import rs.lib.event.EventDispatcher;
import rs.lib.texture.text.TextField;
import rs.lib.texture.ColorRect;
import rs.lib.texture.PointerEvent;
import rs.lib.util.ObjectUtils;

public class Slider extends Control {
    private static int markerHeight = 4;
    private static int thumbSize = 8;

    public static int IDLE = 1;
    public static int DRAGGING = 2;

    private ColorRect track;
    private ColorRect thumb;
    private FontStyle labelStyle;
    private TextField label;

    /**
     * Ignores every pointer event while disabled; down and up events are consumed, moves are not,
     * and moves only count while a drag is in progress.
     */
    private Listener motionListener = new Listener() {
        @Override
        public void onEvent(Object e) {
            handleEvent((Event)e);
        }

        public void handleEvent(Event event) {
            if (!enabled) return;

            PointerEvent pev = (PointerEvent)event;
            if (pev.isDown()) {
                pev.consumed = true;
                startDrag(pev);
            }
            else if (pev.isMove()) {
                if (state == DRAGGING) handleDrag(pev);
            }
            else if (pev.isUp()) {
                pev.consumed = true;
                endDrag(pev);
            }
        }
    };
    public EventDispatcher onChange = new EventDispatcher();

    public EventDispatcher onRelease = new EventDispatcher();

    private Point2 tmpPoint = new Point2();
    private boolean enabled = true;
    private float value = 0.0F;
    private float minimum = 0.0F;
    private float maximum = 1.0F;
    private int state = IDLE;
    private Point2 dragPoint;
    private float dragStartValue;
    private ValueFormatter valueFormatter;
    private String prefix;


    public Slider() {
        setSize(200,20);
        setInteractive(true);
    }

    @Override
    public void doStageAdded() {
        super.doStageAdded();
        float s = getStage().getViewController().getScale();
        // Children are created only on the first stage add; later adds reuse them and only resize
        // them to the current scale.
        if (this.track == null) {
            this.track = new ColorRect();
            this.track.setColor(0xeeeeee);
            addChild(this.track);
            this.thumb = new ColorRect();
            addChild(this.thumb);
        }
        this.track.setSize(4, markerHeight * s);
        updateThumbColor();
        this.thumb.setSize(thumbSize * s, thumbSize * s);
        updateLabel();
        updateThumbPosition();
        getOnMotion().add(this.motionListener);
    }

    @Override
    public void doStageRemoved() {
        getOnMotion().remove(motionListener);
        super.doStageRemoved();
    }

    public void setPrefix(String v) {
        this.prefix = v;
        updateLabel();
    }

    /**
     * Defaults to the float's string form, replaced by the formatter's output when one is set,
     * with the prefix in front; nothing is shown until the control is on a stage.
     */
    private void updateLabel() {
        String s = "" + value;
        if (valueFormatter != null) s = valueFormatter.format(this.value);
        if (this.prefix != null) s = this.prefix + s;
        if (getStage() != null) setText(s);
    }

    public void setEnabled(boolean v) {
        if(this.enabled != v) {
            this.enabled = v;
            updateThumbColor();
            invalidate();
        }
    }

    private void updateThumbColor() {
        if (this.thumb == null) return;
        this.thumb.setColor(this.enabled?0x5479af:0x555555);
    }

    public void setLabelStyle(FontStyle v) {
        this.labelStyle = v;
    }

    // Jumps the value to the pressed point and remembers it as the drag origin
    private void startDrag(PointerEvent pev) {
        state = DRAGGING;
        dragPoint = new Point2(pev.getX(), pev.getY());
        globalToLocal(dragPoint, dragPoint);
        // Maps the local x onto the range: with minimum 0, maximum 1, the track at x 0 and width
        // 200, a press at x 50 gives 0.25. The raw value may lie outside the range and is clamped
        // only inside setValue.
        float p = (dragPoint.getX() - this.track.getX())/ this.track.getWidth();
        dragStartValue = p * (this.maximum - minimum) + minimum;
        setValue(dragStartValue);
    }

    private void handleDrag(PointerEvent pev) {
        moveToPointer(pev);
    }

    private void endDrag(PointerEvent pev) {
        if (ObjectUtils.equal(state, DRAGGING)) {
            state = IDLE;
            onRelease.dispatch(null);
        }
    }

    private void moveToPointer(PointerEvent pev) {
        tmpPoint.setX(pev.getX());
        tmpPoint.setY(pev.getY());
        globalToLocal(tmpPoint, tmpPoint);
        // Moves are relative to the press point, not absolute: dragging from x 50 to x 90 on a
        // 200-wide track over 0..1 adds 40/200 = 0.2 to the start value 0.25, giving 0.45.
        float dx = tmpPoint.getX() - this.dragPoint.getX();
        float w = this.track.getWidth();
        float p = dx/w;
        float v = (p * (this.maximum - this.minimum)) + dragStartValue;
        setValue(v);
    }

    public void setValue(float v) {
        // An unchanged value is a no-op; off stage the value is stored without touching children
        // or firing onChange, and doStageAdded later syncs the thumb and label.
        if(this.value != v) {
            if(Float.isNaN(v)) {
                AppLog.logSevere("RsSlider.setValue(), value is Float.NaN");
            } else {
                if(v < this.minimum) {
                    v = this.minimum;
                }
                this.value = v > this.maximum?this.maximum:v;
                if (getStage() != null) {
                    updateThumbPosition();
                    updateLabel();
                    onChange.dispatch(null);
                }
            }
        }
    }

    public float getValue() {
        return this.value;
    }

    @Override
    protected void doLayout() {
        float s = getStage().getViewController().getScale();
        this.track.setY(s * 8.0F);
        this.track.setWidth(getWidth());
        updateThumbPosition();
        if(label != null) {
            this.label.setX(0.0F);
            this.label.setY(this.track.getY() + this.track.getHeight() + 2.0F * s);
        }

        float y = this.track.getY() + this.track.getHeight();
        // Height is derived, not set: at scale 1 the track sits at y 8 and is 4 high, so without a
        // label the height is 12 + 16 = 28.
        this.setHeight(label != null?(this.label.getTextHeight() + y):y + 16.0F * s);
    }

    private void updateThumbPosition() {
        // The thumb's left edge, not its centre, sits at the value's fraction of the track width,
        // and the thumb is centred vertically on the track.
        float p = (this.value - minimum)/(this.maximum - minimum);
        this.thumb.setX(track.getX() + p * this.track.getWidth());
        this.thumb.setY(track.getY() + this.track.getHeight() / 2.0F - this.thumb.getHeight() / 2.0F);
    }

    public void setText(String v) {
        // Without a label style no label is ever created and the text is dropped; otherwise the
        // label is created once, on the first text.
        if(labelStyle != null) {
            if(label == null) {
                label = new TextField(labelStyle);
                addChild(label);
            }

            label.setText(v);
            invalidate();
        }
    }

    /**
     * These store the bound only; the current value is not clamped again until the next setValue.
     */
    public void setMinimum(float v) {
        minimum = v;
    }

    public void setMaximum(float v) {
        maximum = v;
    }

    public void setValueFormatter(ValueFormatter v) {
        this.valueFormatter = v;
        updateLabel();
    }

    public static abstract class ValueFormatter {
        public abstract String format(float value);
    }
}
