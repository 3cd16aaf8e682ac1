/*
 * Puts the forecast header's location button into initial-search mode until a fixed home location
 * exists, then finishes itself. onStart finishes at once when a home id is already fixed.
 * Otherwise it listens for location manager changes and, on the thread controller's next turn,
 * takes the header panel, calls enterInitialSearch and subscribes to its onSearch signal. A
 * 5-second timer started in onResume retries that hookup whenever no button is held. A location
 * change that leaves a fixed home id finishes the guide, and onFinish removes the change listener
 * and stops the timer.
 */
package yo.activity.guide;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;

import yo.app.hud.HeaderLocationButton2;
import yo.host.Host;
import yo.lib.model.location.LocationManager;

public class InitialLocationSearchGuide extends Guide {

    /**
     * Header panel currently in initial-search mode. It is null before the hookup and again after
     * the button fires onSearch, which lets the next timer tick hook it up again.
     */
    private HeaderLocationButton2 buttonController;

    public InitialLocationSearchGuide(GuideController controller) {
        super(controller);
        // The tick listener is attached once at construction, and onResume restarts this same
        // timer instead of creating a new one.
        searchTimer.getTickSignal().add(onSearchTick);
    }

    @Override
    protected void onDispose() {

    }

    @Override
    protected void onStart() {
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        // A fixed home leaves the guide nothing to do, and finishing here also skips registering
        // the change listener.
        if (locationManager.getFixedHomeId() != null) {
            AppLog.assertFailed("InitialLocationSearchGuide.doStart(), homeId is already selected");
            finish();
            return;
        }

        locationManager.onChange.add(onLocationChange);

        // The finished check drops the hookup if the guide ended before this ran. The null check
        // rejects a second hookup on top of an existing one.
        getAppController().getThreadController().callSoon(() -> {
            if (finished) return null;
            if (buttonController != null) throw new RuntimeException("unexpected state, myButtonController != null");

            buttonController = getAppController().getView().currentView.getForecastHolder().getHeaderPanel();
            buttonController.enterInitialSearch();
            buttonController.onSearch.add(onLocationButtonAction);

            return null;
        });
    }

    @Override
    protected void onFinish() {
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        locationManager.onChange.remove(onLocationChange);

        if (searchTimer.isRunning()) {
            searchTimer.stop();
        }

        getAppController().getThreadController().callSoon(() -> {
            if (finished) return null;

            if (buttonController != null) {
                buttonController.onSearch.remove(onLocationButtonAction);
                buttonController = null;
            }

            return null;
        });
    }

    private final Listener onSearchTick = new Listener() {
        @Override
        public void onEvent(Object event) {
            handleSearchTick((Event) event);
        }

        public void handleSearchTick(Event e) {
            getAppController().getThreadController().callSoon(() -> {
                // Hooks up only when no button is held, so a tick after onStart's deferred hookup
                // leaves the existing subscription alone.
                if (!finished && buttonController == null) {
                    buttonController = getAppController().getView().currentView.getForecastHolder().getHeaderPanel();
                    buttonController.enterInitialSearch();
                    buttonController.onSearch.add(onLocationButtonAction);
                }

                return null;
            });
        }
    };

    @Override
    protected void onStop() {
        searchTimer.stop();
    }

    @Override
    protected void onResume() {
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        // The search timer is restarted only while no home is fixed, and dispose is called on the
        // same RsTimer just before start.
        if (locationManager.getFixedHomeId() == null) {
            searchTimer.dispose();
            searchTimer.start();
        }
    }

    private Listener onLocationChange = (Listener<Event>) event -> {
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        // Every location change is checked, but only one that leaves a fixed home id ends the
        // guide.
        if (locationManager.getFixedHomeId() != null) {
            onHomeSelected();
        }
    };

    private void onHomeSelected() {
        AppLog.log("InitialLocaitonSearchGuide.onHomeSelected()");
        finish();
    }

    private Listener onLocationButtonAction = new Listener() {
        @Override
        public void onEvent(Object event) {
            handleLocationButtonAction((Event) event);
        }

        // Unsubscribes itself and clears the reference, so the next search-timer tick can put
        // whatever header panel is current then back into initial search.
        public void handleLocationButtonAction(Event e) {
            AppLog.log("onLocationButtonAction()");
            buttonController.onSearch.remove(onLocationButtonAction);
            buttonController = null;
        }
    };

    /**
     * 5000 ms delay. The timer is started in onResume and stopped in onStop and onFinish.
     */
    private RsTimer searchTimer = new RsTimer(5000L, 1);

}
