package yo.tv.hud;

import app.AppController;
import yo.app.hud.LocationButton;
import yo.app.tablet.TabletScreenController;

/**
 * The landscape HUD of the TV edition: the tablet layout, driven by the remote's focus, so its
 * location button and time bar are reachable for the first focus.
 */
public class TvLandscapeHud extends TabletScreenController {

    public TvLandscapeHud(AppController app) {
        super(app);
    }

    public LocationButton getLocationButton() {
        return mapPanel;
    }
}
