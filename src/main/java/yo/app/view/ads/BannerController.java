/*
 * Every body here is empty, so construction, start and dispose have no effect.
 */
package yo.app.view.ads;

import app.AppController;

public class BannerController {

    public BannerController(AppController app) {

    }

    public void start() {

    }

    public void dispose() {

    }
}
