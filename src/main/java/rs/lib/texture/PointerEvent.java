/*
 * Wraps a MotionEvent and the time it arrived as a "motion" event, with public flags that
 * listeners set to steer how it is delivered. The action helpers read the masked action, so a
 * second finger's down and up count for isDown and isUp. The target is stored as a display
 * container and replaces the base event's target.
 */
package rs.lib.texture;

import android.view.MotionEvent;

import rs.lib.core.event.Event;
import rs.lib.display.DisplayObjectContainer;

/**
 * A touch on the stage: the Android MotionEvent with the time it arrived. While the interaction
 * manager bubbles it up the display list, target is the container being told, and a listener sets
 * propagate to let it go on to the next interactive ancestor.
 */
public class PointerEvent extends Event {
    private final MotionEvent motionEvent;
    private final long timestamp;
    /**
     * Holds the current container; getTarget and setTarget read and write this field.
     */
    public DisplayObjectContainer target;
    /** Set by a listener that used the event. */
    public boolean consumed;
    /** Set by a listener so the event goes on to the next interactive ancestor. */
    public boolean propagate;
    /** A control that keeps receiving the gesture's events after the pointer left it. */
    public boolean holdEvents;
    /** The gesture was taken over (e.g. by a scroller), so a press must not act on release. */
    public boolean cancelled;
    /** The gesture is captured by a listener until it ends. */
    public boolean captured;

    public PointerEvent(MotionEvent motionEvent, long timestamp) {
        super("motion");
        this.motionEvent = motionEvent;
        this.timestamp = timestamp;
    }

    public MotionEvent getMotionEvent() {
        return motionEvent;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public float getX() {
        // Coordinates come straight from the MotionEvent, relative to the view that received it.
        return motionEvent.getX();
    }

    public float getY() {
        return motionEvent.getY();
    }

    /**
     * The masked action: MotionEvent.ACTION_DOWN, ACTION_MOVE, ACTION_UP, ACTION_CANCEL...
     */
    public int getAction() {
        return motionEvent.getActionMasked();
    }

    public boolean isDown() {
        int a = getAction();
        // ACTION_POINTER_DOWN counts as well, so every finger that touches down gives a down.
        return a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN;
    }

    public boolean isMove() {
        return getAction() == MotionEvent.ACTION_MOVE;
    }

    /**
     * A lift or a cancel: either ends the gesture.
     */
    public boolean isUp() {
        int a = getAction();
        // A cancel reads as an up, so handlers that end a gesture on isUp also clean up when the
        // gesture is taken away.
        return a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_POINTER_UP || a == MotionEvent.ACTION_CANCEL;
    }

    @Override
    public Object getTarget() {
        return target;
    }

    @Override
    public void setTarget(Object target) {
        // Any value that is neither null nor a DisplayObjectContainer throws ClassCastException
        // here.
        this.target = (DisplayObjectContainer) target;
    }
}
