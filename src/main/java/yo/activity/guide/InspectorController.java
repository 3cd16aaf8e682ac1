/*
 * Watches the read options for the inspector swipe: start subscribes to onChange and checks at
 * once, and the first check that finds InspectorSettings.isSwiped() stops watching and dispatches
 * finishSignal.
 */
package yo.activity.guide;

import rs.lib.core.event.Listener;
import rs.lib.event.EventDispatcher;
import yo.host.model.settings.InspectorSettings;
import yo.lib.model.repository.Options;

/**
 * The inspector tutorial: waits until the user has used (swiped) the inspector, then dispatches
 * finishSignal once.
 */
public class InspectorController {
    public EventDispatcher finishSignal = new EventDispatcher();
    private boolean running;
    private final Listener optionsListener = e -> check();

    public void start() {
        if (running) return;
        running = true;
        Options.getRead().onChange.add(optionsListener);
        // Checking at once means an inspector already swiped finishes inside start itself.
        check();
    }

    public boolean isRunning() {
        return running;
    }

    private void check() {
        if (running && InspectorSettings.isSwiped()) {
            // Stopping first unsubscribes before listeners run, so a change they make can't
            // dispatch again.
            stop();
            finishSignal.dispatch(null);
        }
    }

    public void stop() {
        if (!running) return;
        running = false;
        Options.getRead().onChange.remove(optionsListener);
    }
}
