/*
 * Placeholder controller whose methods do nothing: isBusy always returns false, and the listener
 * passed in is ignored.
 */
package yo.activity;

import app.AppController;

public class EmptyController {
    public EmptyController(AppController controller) {

    }

    public boolean isBusy() {
        return false;
    }

    public void setListener(ReadyTask listener) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
