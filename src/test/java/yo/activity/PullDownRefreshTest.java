/*
 * Performs a pull-down on the GL view with synthesized touch events and checks that the stub
 * server then gets a new forced weather update. Every touch goes through the helper, which gives
 * the main thread and then the GL thread a turn before the next event, so the moves arrive in
 * order.
 */
package yo.activity;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.host.ui.HostScreensTestSupport;

/** Pulling the landscape down refreshes the weather. */
@RunWith(RobolectricTestRunner.class)
public class PullDownRefreshTest extends MainScreenJobSetup {
    @Test
    public void pullingTheLandscapeDownAsksTheServerForTheWeatherAgain() {
        // The wait screen fades out after the landscape shows; until then it takes the touches.
        HostScreensTestSupport.waitFor(() -> app.getView().waitScreen == null || !app.getView().waitScreen.isVisible());
        // The count taken before the drag makes the final wait look for a new forced update, not
        // one made earlier.
        int before = server.countRequests("force_update=true");
        // A finger on the GL view below the header, dragged 200 px down (past 60 dp), then lifted.
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 150);
        // Ten moves 20 px apart, from 170 to 350, make the drag continuous instead of one jump.
        for (int y = 170; y <= 350; y += 20) touch(down, MotionEvent.ACTION_MOVE, y);
        touch(down, MotionEvent.ACTION_UP, 350);
        HostScreensTestSupport.waitFor(() -> server.countRequests("force_update=true") > before);
    }

    /** Hands the GL view a touch, as the window does, and lets both threads handle it. */
    private void touch(long down, int action, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 40, y, 0);
        app.getView().component.dispatchTouchEvent(e);
        e.recycle();
        // The always-true wait gives the main thread one turn and the empty GL task gives the GL
        // thread one, so both have handled this touch before the next one is sent.
        HostScreensTestSupport.waitFor(() -> true);
        onGlThread(() -> { });
    }
}
