/*
 * Presents an interstitial source with load-finished and closed dispatchers that nothing here
 * fires; load and show do nothing, and the state queries report not loading yet already loaded.
 */
package yo.app.view.ads;

import rs.lib.event.EventDispatcher;

import app.AppController;

public class InterstitialOwner {

    public EventDispatcher onLoadFinish = new EventDispatcher();
    public EventDispatcher onClosed = new EventDispatcher();

    public InterstitialOwner(AppController app) {

    }

    public void dispose() {

    }

    public void load() {
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return true; // hack - load not implemented yet
    }

    public void show() {

    }

}
