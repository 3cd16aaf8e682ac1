/*
 * Sizes itself to a single content control and follows that control's resizes. It listens to the
 * content's onResize and invalidates itself. On layout it validates the content and copies its
 * width and height, or uses 20 by 20 when there is no content.
 */
package rs.lib.gl.control;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;

public class WrapperControl extends Control {

    private Control content;
    /**
     * Resize events are ignored while doLayout runs, because validating the content there can
     * resize it and would otherwise re-invalidate this wrapper mid-layout.
     */
    private Listener contentResizeListener = new Listener() {
        @Override
        public void onEvent(Object e) {
            onContentResized((Event) e);
        }

        public void onContentResized(Event e) {
            if (!layingOut) {
                invalidate();
            }
        }
    };

    WrapperControl() {
        this(null);
    }

    public WrapperControl(Control p_Content) {
        if (p_Content != null) {
            setContent(p_Content);
        }
    }

    @Override
    protected void doLayout() {
        layingOut = true;
        float height;
        float width;

        if (content != null) {
            content.validate();
            width = content.getWidth();
            height = content.getHeight();
        } else {
            width = height = 20;
        }

        this.setSizeInternal(width, height, false);
        if (content != null) {
            content.setX(content.getPivotX());
            content.setY(content.getPivotY());
        }
        layingOut = false;
    }
    private boolean layingOut = false;

    /**
     * Moves the resize listener and child membership from the old content to the new one, then
     * invalidates; null just removes the content.
     */
    public void setContent(Control value) {
        if (this.content != value) {
            if (this.content != null) {
                this.content.onResize.remove(contentResizeListener);
                this.removeChild(this.content);
            }
            this.content = value;
            if (this.content != null) {
                this.addChild(this.content);
                this.content.onResize.add(contentResizeListener);
            }
            this.invalidate();
        }
    }
}
