/*
 * Mirrors the state field of the host's ActivityLifecycleTracker and passes each tracker change on
 * through stateSignal with a null event, so listeners call getState() again. init() subscribes and
 * dispose() unsubscribes the same listener instance.
 */
package yo.host;

import rs.lib.core.BuildFlags;
import rs.lib.event.EventDispatcher;

/**
 * What the process is doing for the user right now: interactive (an activity is resumed), visible,
 * or in the background. It follows the host's activity lifecycle tracker and signals each change.
 */
public class HostEnvironment {
    public EventDispatcher stateSignal = new EventDispatcher();
    private ActivityLifecycleTracker tracker;
    private boolean ready;

    /**
     * Kept in a field so that dispose() removes exactly the instance that init() added.
     */
    private final rs.lib.core.event.Listener trackerListener = event -> stateSignal.dispatch(null);

    /**
     * Needs the host's lifecycle tracker, so it runs after the host has created it.
     */
    public void init() {
        tracker = Host.getInstance().getLifecycleCallbacks();
        // With no tracker, nothing is subscribed, yet ready still becomes true and getState()
        // reports background.
        if (tracker != null) {
            tracker.stateListeners.add(trackerListener);
        }
        ready = true;
    }

    public void dispose() {
        if (tracker != null) {
            tracker.stateListeners.remove(trackerListener);
        }
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public int getState() {
        return tracker == null ? ActivityLifecycleTracker.STATE_BACKGROUND : tracker.state;
    }

    /**
     * True while an activity of the app is resumed.
     */
    public boolean isInteractive() {
        return getState() == ActivityLifecycleTracker.STATE_FOREGROUND;
    }

    /**
     * True while no activity of the app is started.
     */
    public boolean isBackground() {
        return getState() == ActivityLifecycleTracker.STATE_BACKGROUND;
    }

    public boolean isDebugMode() {
        return BuildFlags.debugMode;
    }
}
