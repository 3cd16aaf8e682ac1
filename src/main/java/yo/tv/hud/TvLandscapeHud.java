/*
 * Extends the tablet screen controller for TV. After the tablet screen is built, it makes sure a
 * location button sits in mapPanel. It also offers a depth-first search for the first visible
 * focusable control, so focus can be placed with the remote.
 */
package yo.tv.hud;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.control.Control;

import app.AppController;
import yo.app.hud.LocationButton;
import yo.app.tablet.TabletScreenController;

/**
 * The landscape HUD of the TV edition: the tablet layout with a location button, driven by the
 * remote's focus, so the location button and the first focusable control can take the first focus.
 */
public class TvLandscapeHud extends TabletScreenController {

    public TvLandscapeHud(AppController app) {
        super(app);
    }

    @Override
    protected void onInitScreen() {
        super.onInitScreen();
        // The button is added only when the superclass setup left mapPanel null.
        if (mapPanel == null) {
            mapPanel = new LocationButton(app);
            addChild(mapPanel);
        }
    }

    public LocationButton getLocationButton() {
        return mapPanel;
    }

    /**
     * The first focusable control of the HUD, depth first in drawing order; null when there is
     * none.
     */
    public Control getFirstButton() {
        return findFocusable(this);
    }

    private static Control findFocusable(DisplayObjectContainer container) {
        ArrayList<DisplayObject> children = container.getChildren();
        for (int i = 0; i < children.size(); i++) {
            DisplayObject child = children.get(i);
            // A visible focusable Control is returned at once, and its own children are not
            // searched. Invisible branches are skipped whole, so controls inside a hidden
            // container never count.
            if (child instanceof Control && ((Control) child).isFocusable() && child.isVisible()) {
                return (Control) child;
            }
            if (child instanceof DisplayObjectContainer && child.isVisible()) {
                Control found = findFocusable((DisplayObjectContainer) child);
                if (found != null) return found;
            }
        }
        return null;
    }
}
