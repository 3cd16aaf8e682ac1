/*
 * Animates a display object over 450 ms along x or y toward, or back from, whichever viewport edge
 * is nearest, then dispatches a SlideEvent on queue. In mode 1 the target jumps past that edge and
 * tweens back to where it was. In mode 2 it tweens out past the edge and is hidden when the tween
 * ends. setViewport must be called before slide for a staged target, because edge distances read
 * the viewport size.
 */
package rs.lib.gl.display;

import rs.lib.display.DisplayObject;
import rs.lib.core.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.tween.Tween;
import rs.lib.tween.TweenEvent;
import rs.lib.tween.TweenListener;

public class DobSlideController {

    public EventDispatcher queue = new EventDispatcher();

    private DisplayObject target;
    private Box viewport;
    // 1 - slide in from the nearest viewport edge, 2 - slide out to the nearest edge and hide
    private int mode = 1;
    private boolean sliding = false;
    /**
     * One event instance is reused for every dispatch.
     */
    private SlideEvent slideEvent = new SlideEvent();
    private Tween tween;

    public DobSlideController(DisplayObject target) {
        this.target = target;
    }

    public void setMode(int v) {
        this.mode = v;
    }

    public void setViewport(Box v) {
        this.viewport = v;
    }

    public void slide() {
        if (tween != null && tween.isRunning()) {
            tween.stop();
        }
        DisplayUtil util = DisplayUtil.INSTANCE;

        // An off-stage target skips the animation but still gets the completion event at once, so
        // listeners are not left waiting.
        if (target.getStage() == null) {
            queue.dispatch(slideEvent);
            return;
        }

        // Determine destination: the viewport edge nearest to the target
        sliding = true;
        int dir;
        float dy;

        // check left
        float minDistance = target.getX();
        float dx = 0 - (target.getX() + util.getWidth2(target));

        // check right
        float rightDistance = viewport.getWidth() - (target.getX() + util.getWidth2(target));
        // The edges are checked left, right, top, bottom, and ties keep the earlier edge. Example:
        // viewport width 800, x=600, width 150 gives left 600 and right 50, so dir=2 and dx=800.
        if (rightDistance < minDistance) {
            minDistance = rightDistance;
            dir = 2;
            dx = viewport.getWidth();
        } else {
            dir = 1;
        }
        float topDistance = target.getY(); // check top
        if (topDistance < minDistance) {
            minDistance = topDistance;
            dir = 3;
            dy = -(target.getY() + util.getHeight2(target));
        } else {
            dy = 0;
        }
        // check bottom
        if (viewport.getHeight() - (target.getY() + util.getHeight2(target)) < minDistance) {
            // For vertical directions the horizontal dx is computed but not used, because the
            // tween drives only y.
            dir = 4;
            dy = viewport.getHeight();
        }

        boolean horizontal = dir == 1 || dir == 2;

        // Slide
        float toX = dx;
        float toY = dy;
        if (mode == 1) {
            // start outside the viewport and slide back to the current position
            if (horizontal) {
                toX = target.getX();
                target.setX(dx);
            } else {
                toY = target.getY();
                target.setY(dy);
            }
        }
        // Any earlier tween is stopped before the field is replaced.
        if (tween != null) tween.stop();
        tween = Tween.create(target, horizontal ? "x" : "y", new float[0]);
        tween.setDuration(450);
        tween.addListener(new TweenListener() {
            @Override
            public void onEnd(TweenEvent e) {
                // sliding is cleared before the dispatch, so listeners already see isSliding()
                // return false.
                sliding = false;
                queue.dispatch(slideEvent);
                if (mode == 2)
                    target.setVisible(false);
            }
        });

        // Made visible before the tween starts, so a target hidden by an earlier slide-out shows
        // while sliding in.
        target.setVisible(true);
        if (horizontal) {
            tween.setValues(new float[]{toX});
        } else {
            tween.setValues(new float[]{toY});
        }
        tween.start();
    }

    public boolean isSliding() {
        return sliding;
    }

    public void stop() {
        tween.stop();
    }

    public class SlideEvent extends Event {
        public DobSlideController owner = DobSlideController.this;

        public SlideEvent() {
            super("DobSlideController");
        }
    }

}
