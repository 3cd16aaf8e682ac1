/*
 * Adds nothing to TopGuideController: host, state and disposal are inherited, and only the type
 * differs.
 */
package yo.activity.guide;

import app.AppController;

/**
 * The guide area at the bottom of the main screen: the same as the top one, for the other area.
 */
public class BottomGuideController extends TopGuideController {
    public BottomGuideController(AppController host) {
        super(host);
    }
}
