/*
 * Base class for widget parts owned by a WidgetController2. start calls subscribe, updateViews
 * delegates to fillViews, and dispose marks the part disposed before calling unsubscribe, so
 * subclasses can check the flag in fillViews. It also offers a text helper that colours text from
 * the owner's style.
 */
package yo.widget;

import android.widget.RemoteViews;

abstract public class WidgetController {

    protected boolean disposed;

    protected WidgetController2 controller;

    public WidgetController(WidgetController2 controller) {
        this.controller = controller;
    }

    public void start() {
        subscribe();
    }

    public void dispose() {
        disposed = true;
        unsubscribe();
    }

    public void updateViews(RemoteViews views) {
        fillViews(views);
    }

    abstract protected void subscribe();

    abstract protected void fillViews(RemoteViews views);

    abstract protected void unsubscribe();

    protected void setTextWithColor(RemoteViews view, int viewResourceId, String text) {
        view.setTextViewText(viewResourceId, text);
        applyTextColor(view, viewResourceId);
    }

    protected void applyTextColor(RemoteViews view, int viewResourceId) {
        // Forces full alpha onto the style's text colour. For example, 0x336699 becomes
        // 0xff336699.
        view.setTextColor(viewResourceId, 0xff000000 | controller.getStyle().textColor);
    }
}
