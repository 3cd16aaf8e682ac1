/*
 * Holds interstitial timing constants and a set of event listeners, but every lifecycle and
 * display method body is empty. The stop, start and native-window listeners each route to update,
 * which does nothing, and the remaining listeners have empty bodies; nothing here registers any of
 * them. Only the app reference is kept, and visibility stays false.
 */
package yo.app.view.ads;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;

import app.AppController;

public class InterstitialController {
    private static final boolean DEBUG = false;
    private static final int FIRST_SKIP_COUNT = 1;
    private static final int NEXT_SKIP_COUNT = 4;
    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
     */
    private static final long WAIT_DELAY = 5 * 60 * 1000;
    private static boolean FORCE_ADMOB = true;
    private boolean myIsVisible = false;
    private AppController myApp;

    /**
     * The owner argument is not stored.
     */
    public InterstitialController(AppController app, InterstitialOwner owner) {
        myApp = app;
    }

    public void start() {

    }

    public void dispose() {

    }

    public void showYoInterstitial(Runnable onClosed) {
    }

    private Listener onRemoteConfigChange = new Listener<Event>() {
        public void onEvent(Event e) {
        }
    };

    /**
     * Shares update with the start and native-window listeners, so each of them leads to the same
     * empty refresh.
     */
    private Listener onStop = new Listener<Event>() {
        public void onEvent(Event e) {
            update();
        }
    };

    private Listener onStart = new Listener<Event>() {
        public void onEvent(Event e) {
            update();
        }
    };

    private Listener onNativeWindowOpen = new Listener<Event>() {
        public void onEvent(Event e) {
            update();
        }
    };

    private Listener onNativeWindowClose = new Listener<Event>() {
        public void onEvent(Event e) {
            update();
        }
    };

    private Listener onAdReadyChange = new Listener<Event>() {
        public void onEvent(Event e) {
        }
    };

    private Listener onAdClosed = new Listener<Event>() {
        public void onEvent(Event e) {
        }
    };

    private Listener onLicenseChange = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {

        }
    };

    public void update() {

    }

    private Listener tickWait = new Listener<Event>() {
        public void onEvent(Event e) {

        }
    };

    public void requestShow() {

    }

    public void show() {

    }

    public AppController getApp() {
        return myApp;
    }

    /**
     * myIsVisible is never assigned after its initial value, so this returns false.
     */
    public boolean getVisible() {
        return myIsVisible;
    }
}
