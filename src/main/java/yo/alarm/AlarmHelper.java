/*
 * Links the alarm clock's fire hook to the main screen: constructing an instance installs it as
 * the static AlarmStateManager.fireHandler, setPaused gates it, and onAlarmFired posts
 * onAlarmStarted to the main thread.
 */
package yo.alarm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import rs.lib.core.event.Signal;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.provider.AlarmRecord;

/**
 * Brings a fired alarm to the app's main screen while that screen is running: onAlarmStarted is
 * dispatched on the main thread. While paused, or with nobody listening, the alarm clock opens
 * the alarm activity itself.
 */
public class AlarmHelper implements AlarmStateManager.FireHandler {
    public final Signal<AlarmRecord> onAlarmStarted = new Signal<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts paused, so fired alarms are declined until the host calls setPaused(false); volatile
     * so the value set there is seen by whatever thread calls onAlarmFired.
     */
    private volatile boolean paused = true;

    public AlarmHelper() {
        AlarmStateManager.fireHandler = this;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean onAlarmFired(Context context, final AlarmRecord record) {
        if (paused || !onAlarmStarted.hasListeners()) {
            // Returning false leaves the alarm to the caller.
            return false;
        }
        mainHandler.post(() -> onAlarmStarted.dispatch(record));
        return true;
    }

    public void dispose() {
        // Clears the hook only if no later instance has replaced it; pending posts are removed so
        // no dispatch arrives after dispose.
        if (AlarmStateManager.fireHandler == this) {
            AlarmStateManager.fireHandler = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
    }
}
