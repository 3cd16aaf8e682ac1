/*
 * Ties a BackStack to location selection for one fragment. selectLocation pushes a LocationItem
 * for each non-home location chosen. When the stack is popped, the listener selects the location
 * now on top, or the root location once the stack is empty. It applies the choice through the
 * LocationManager and posts a task that re-resolves location and landscape. The app controller's
 * reset-to-home signal clears the stack, and dispose removes both subscriptions.
 */
package yo.activity;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.util.ObjectUtils;

import app.AppController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

public class BackStackController {
    private BaseFragment owner;
    private AppController appHost;
    private BackStack backStack;
    /**
     * Starts as Location.ID_HOME and is the location restored when a pop empties the stack.
     */
    private String rootLocationId;
    private Listener clearListener;
    private Listener popListener;

    public BackStackController(AppController host, BaseFragment owner) {
        this.clearListener = new Listener() {
            public void onEvent(Object event) {
                this.handleClear((Event) event);
            }

            public void handleClear(Event e) {
                BackStackController.this.backStack.clear();
            }
        };
        this.popListener = new Listener() {
            public void onEvent(Object event) {
                this.handlePop((Event) event);
            }

            public void handlePop(Event event) {
                BackStack.PopEvent e = (BackStack.PopEvent) event;
                // A pop that leaves a non-location item on top is ignored. A null item means the
                // stack is empty, so the root location is restored.
                if (e.item instanceof BackStack.LocationItem || e.item == null) {
                    String locationId = BackStackController.this.rootLocationId;
                    if (e.item != null) {
                        BackStack.LocationItem item = (BackStack.LocationItem) e.item;
                        if (item.locationId != null) {
                            locationId = item.locationId;
                        }
                    }

                    AppLog.logTagged("YoBackStackController", "onBackStackPop: switching location to " + locationId);
                    LocationManager manager = yo.host.Host.getInstance().getModel().getLocationManager();
                    // Example: with [a, b], popping b selects a; popping a then selects
                    // rootLocationId.
                    manager.selectLocation(locationId, true);
                    manager.apply();
                    AppController host = BackStackController.this.appHost;
                    BaseFragment ownerFragment = BackStackController.this.owner;
                    host.getThreadController().post(() -> {
                        if (!ownerFragment.isAttached()) {
                            host.resolveCurrentLocationAndLandscape(true);
                        }
                    });
                }

            }
        };
        this.backStack = new BackStack();
        this.rootLocationId = Location.ID_HOME;
        this.owner = owner;
        this.appHost = host;
        this.backStack.changes.add(this.popListener);
        this.appHost.resetToHomeSignal.add(this.clearListener);
    }

    public void dispose() {
        this.backStack.changes.remove(this.popListener);
        // appHost is null-checked but backStack is not, so dispose must run only once.
        if (this.appHost != null) {
            this.appHost.resetToHomeSignal.remove(this.clearListener);
        }

        this.owner = null;
        this.appHost = null;
        this.backStack = null;
    }

    /**
     * Returns false, with no event, when the stack was already empty.
     */
    public boolean popBackStack() {
        ObjectUtils.assertMainThread();
        return this.backStack.pop();
    }

    public void selectLocation(String locationId, boolean partial) {
        AppLog.logTagged("YoBackStackController", "onLocationSelect: " + locationId);
        ObjectUtils.assertMainThread();
        ObjectUtils.assertNotNull(locationId, "locationId can't be null");
        // Home is never pushed; it is reached through rootLocationId when the stack empties.
        ObjectUtils.check(!Location.ID_HOME.equals(locationId), "Home not allowed here");
        BackStack.BackStackItem prevItem = this.backStack.peek();
        // A partial selection is recorded only once something is already on the stack, so the
        // first entry must come from a full selection.
        if (partial && prevItem == null) {
            AppLog.logTagged("YoBackStackController", "onLocationSelect: skipping");
        } else {
            BackStack.BackStackItem newItem = new BackStack.LocationItem(locationId);
            // A repeat of the current top is skipped here; push would ignore it as well.
            if (newItem.equals(prevItem)) {
                AppLog.logTagged("YoBackStackController", "onLocationSelect: skipping");
            } else {
                this.backStack.push(newItem);
            }
        }
    }

    public void setRootLocation(String locationId) {
        AppLog.logTagged("YoBackStackController", "changeRootLocation: " + locationId);
        ObjectUtils.assertMainThread();
        ObjectUtils.assertNotNull(locationId, "location id can not be null");
        // From now on, this is the location a pop to an empty stack selects.
        this.rootLocationId = locationId;
        if (!this.backStack.isEmpty()) {
            BackStack.BackStackItem item = this.backStack.peek();
            if (item instanceof BackStack.LocationItem) {
                BackStack.LocationItem locItem = (BackStack.LocationItem) item;
                if (locationId.equals(this.rootLocationId)) {
                    this.backStack.removeBottom();
                }
            }

        }
    }
}
