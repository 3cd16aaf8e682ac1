/*
 * Holds the AppController it was made with and hands it back; it keeps no other state.
 */
package app;

/**
 * Support services of the main screen, made on first request by its AppController.
 */
public class AppSupport {
    private final AppController controller;

    public AppSupport(AppController controller) {
        this.controller = controller;
    }

    public AppController getController() {
        return controller;
    }
}
