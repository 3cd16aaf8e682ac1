/*
 * Refreshes the wallpaper whenever the host's moment model changes. While observing is on, each
 * onChange event of that model is logged, the current deferrer is asked to schedule, and the host
 * context updates the wallpaper.
 */
package yo.wallpaper;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.defer.ControllerRegistry;

import yo.lib.model.location.moment.MomentModel;

public class BackgroundUpdate {
    private boolean observing = false;
    private WallpaperController host;

    public BackgroundUpdate(WallpaperController host) {
        this.host = host;
    }

    public void stopObserving() {
        setObserving(false);
    }

    public void setObserving(boolean v) {
        // Calls with the current value return early, so the listener is added once and removed
        // only after it was added.
        if (observing == v) return;
        observing  = v;
        MomentModel m = host.getContext().getModel().getMomentModel();
        if (!v) {
            m.onChange.remove(momentListener);
            return;
        }
        m.onChange.add(momentListener);
    }

     private Listener momentListener = new Listener() {

        @Override
        public void onEvent(Object e) {
            onMomentModelChange((Event)e);
        }

        public void onMomentModelChange(Event e) {
            AppLog.log("BackgroundUpdate.onMomentModelChange()");
            ControllerRegistry.instance.currentDeferrer().schedule();
            host.getContext().updateWallpaper();
        }
    };
}
