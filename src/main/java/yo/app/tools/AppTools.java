/*
 * Holds the AppController it was made with and hands it back unchanged; it keeps no other state.
 */
package yo.app.tools;

import app.AppController;

/**
 * The main screen's tools, made on first request by its AppController.
 */
public class AppTools {
    private final AppController controller;

    public AppTools(AppController controller) {
        this.controller = controller;
    }

    public AppController getController() {
        return controller;
    }
}
