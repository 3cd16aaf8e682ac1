package yo.activity.guide;

import app.AppController;

/**
 * The guide area at the bottom of the main screen: holds a hint while a guide points there.
 */
public class BottomGuideController {
    private final AppController host;
    private boolean disposed;

    public BottomGuideController(AppController host) {
        this.host = host;
    }

    public AppController getHost() {
        return host;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }
}
