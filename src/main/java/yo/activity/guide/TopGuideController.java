/*
 * Holds the host AppController and a disposed flag; dispose only sets the flag, which callers read
 * through isDisposed.
 */
package yo.activity.guide;

import app.AppController;

/**
 * A guide area of the main screen, the top one (BottomGuideController is the bottom one): holds
 * a hint while a guide points there.
 */
public class TopGuideController {
    private final AppController host;
    private boolean disposed;

    public TopGuideController(AppController host) {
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
