/*
 * Tracks whether the app has any started or resumed activity by counting lifecycle callbacks, and
 * derives one of three states from those counts. Resume and pause adjust the resumed count, start
 * and stop adjust the started count, and each of these four callbacks ends in updateState.
 * updateState recomputes the state and dispatches a null event to stateListeners only when the
 * state changes. Both counts begin at zero with the state set to background, so callbacks
 * delivered before the tracker is registered are never counted.
 */
package yo.host;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import rs.lib.AppLog;
import rs.lib.event.EventDispatcher;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private static String TAG = "ActivityLifecycle";
    public static int STATE_FOREGROUND = 1;
    public static int STATE_VISIBLE = 2;
    public static int STATE_BACKGROUND = 3;
    public EventDispatcher stateListeners = new EventDispatcher();
    public int state;
    /**
     * resumedCount counts activities between onActivityResumed and onActivityPaused, and
     * startedCount counts those between onActivityStarted and onActivityStopped. Neither may go
     * below zero; updateState throws if one does.
     */
    private int resumedCount;
    private int startedCount;

    public ActivityLifecycleTracker() {
        state = STATE_BACKGROUND;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    public void onActivityResumed(Activity activity) {
        logMessage("resumed, Activity=" + activity);
        resumedCount++;
        updateState();
    }

    public void onActivityPaused(Activity activity) {
        logMessage("paused, Activity=" + activity);
        // A pause with no recorded resume is reported as an analytics assertion with device
        // details instead of decrementing, which keeps the count at zero.
        if(resumedCount == 0) {
            AppLog.analyticsAssertAction("paused(), myResumed=0, model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
        }
        else {
            resumedCount--;
        }
        updateState();
    }

    public void onActivityStopped(Activity activity) {

        // An unmatched stop is ignored, so startedCount never goes negative.
        if(startedCount > 0) {
            startedCount--;
        }
        logMessage("stopped, Activity=" + activity);
        // No started activity while some are still counted as resumed is an inconsistent pair, so
        // it is reported and resumedCount is reset so that computeState does not throw. Example:
        // started=1 and resumed=1, then a stop with no pause gives started=0 and resumed=1, which
        // is reset to 0 and yields background.
        if(startedCount == 0 && resumedCount > 0) {
            AppLog.logAnalyticsAssert("stopped(), started=0, resumed>0", "started=" + "0" + " and resumed=" + resumedCount + ", model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
            resumedCount = 0;
        }
        updateState();
    }

    public void onActivityDestroyed(Activity activity) {}

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    public void onActivityStarted(Activity activity) {
        startedCount++;
        updateState();
        logMessage("started, Activity=" + activity);
    }

    private void updateState() {
        if(resumedCount < 0) {
            throw new RuntimeException("resumed < 0");
        }
        if(startedCount < 0) {
            throw new RuntimeException("started < 0");
        }
        int state = computeState();
        // Listeners hear only real transitions; a second activity resuming while one is already
        // resumed keeps the state foreground and dispatches nothing. The event carries no data, so
        // listeners read the state field.
        if(this.state != state) {
            this.state = state;
            logMessage("change, this.state=" + getStateName(state));
            this.stateListeners.dispatch((Object)null);
        }
    }

    /**
     * A resumed activity takes precedence: any resumed count with a started activity is
     * foreground, a started activity with none resumed is visible, and neither is background.
     * Resumed with nothing started cannot be mapped and throws.
     */
    private int computeState() {
        if (startedCount == 0 && resumedCount == 0) {
            return STATE_BACKGROUND;
        }
        if (resumedCount > 0) {
            if (startedCount == 0) {
                throw new IllegalStateException("started=0 and resumed=" + resumedCount);
            }
            return STATE_FOREGROUND;
        }
        if (startedCount <= 0) {
            throw new IllegalStateException("started=" + startedCount + ", resumed=" + resumedCount);
        }
        return STATE_VISIBLE;
    }

    public String getStateName(int state) {
        if (state == STATE_FOREGROUND) {
            return "foreground";
        }
        if (state == STATE_VISIBLE) {
            return "visible";
        }
        if (state != STATE_BACKGROUND) {
            throw new IllegalStateException("Unexpected state=" + state);
        }
        return "background";
    }

    private void logMessage(String s) {
        Log.d(TAG, s);
    }



}
