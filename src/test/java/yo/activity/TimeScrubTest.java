/*
 * Covers two cases. Moving the time bar's moment three hours ahead on the GL thread leaves live
 * time, and the scene button's press brings live back. A drag the system cancels must end, so a
 * new finger that moves less than the touch slop changes no time. Touches go through the helper,
 * which gives the main thread and then the GL thread a turn after each one.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.time.Moment;
import yo.app.hud.LandscapeHud;
import yo.host.ui.HostScreensTestSupport;
import yo.lib.gl.ui.timeBar.TimeBar;

/** Scrubbing through time on the time bar, and the LIVE button. */
@RunWith(RobolectricTestRunner.class)
public class TimeScrubTest extends MainScreenJobSetup {
    @Test
    public void scrubbingTheTimeBarLeavesLiveAndTheLiveButtonComesBack() {
        LandscapeHud hud = app.getView().mainView.getHud();
        // A one-element array carries the x out of the GL-thread lambda.
        float[] nowX = {0};
        onGlThread(() -> {
            // What a drag on the time bar does: three hours ahead.
            TimeBar timeBar = hud.getToolbar().ensureTimeBar();
            nowX[0] = timeBar.getXForTime(timeBar.getMoment().getLocalTimeMs());
            Moment bar = timeBar.getMoment();
            // 3 * 3600000 ms is three hours, moving the bar's moment ahead the way a drag would.
            bar.setLocalTimeMs(bar.getLocalTimeMs() + 3 * 3600000L);
            // notifyChanged passes the new time on, and the app model's moment checked below must
            // have left live through it.
            bar.notifyChanged();
        });
        // NaN would mean the bar has no x for the current time.
        assertFalse("x of now on the live bar", Float.isNaN(nowX[0]));
        assertFalse(app.getModel().getMoment().moment.isLive());
        // The button's press event is dispatched on the GL thread, where the rest of this HUD is
        // handled.
        onGlThread(() -> hud.getSceneView().getButton().pressEvent.dispatch(null));
        HostScreensTestSupport.waitFor(() -> app.getModel().getMoment().moment.isLive());
    }

    @Test
    public void aDragThatTheSystemCancelsEndsSoTheNextTouchDoesNotScrubAtOnce() {
        HostScreensTestSupport.waitFor(() -> app.getView().waitScreen == null || !app.getView().waitScreen.isVisible());
        long down = SystemClock.uptimeMillis();
        // A drag from x 20 to 120 in 20 px steps ends with ACTION_CANCEL instead of ACTION_UP, as
        // when the system takes the gesture away.
        touch(down, MotionEvent.ACTION_DOWN, 20);
        for (int x = 40; x <= 120; x += 20) touch(down, MotionEvent.ACTION_MOVE, x);
        touch(down, MotionEvent.ACTION_CANCEL, 120);
        Moment moment = app.getModel().getMoment().moment;
        // Shifts the model three hours on the GL thread so the time has a value that a scrub would
        // change.
        onGlThread(() -> moment.setLocalTimeMs(moment.getLocalTimeMs() + 3 * 3600000L));
        long before = moment.getTime();
        // A new finger that moves less than the touch slop is no drag.
        down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 40);
        // 2 px is taken as below the touch slop, so once the cancelled drag has ended this move
        // must leave the time as it was.
        touch(down, MotionEvent.ACTION_MOVE, 42);
        assertEquals(before, moment.getTime());
    }

    /** Hands the GL view a touch at (x, 150), as the window does, and lets both threads handle it. */
    private void touch(long down, int action, float x) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 150, 0);
        app.getView().component.dispatchTouchEvent(e);
        e.recycle();
        HostScreensTestSupport.waitFor(() -> true);
        onGlThread(() -> { });
    }
}
