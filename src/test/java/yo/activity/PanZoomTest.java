/*
 * Feeds synthetic multi-touch MotionEvents straight into the GL view's component and reads the
 * landscape transform on the GL thread before and after. Each touch call builds an event with one
 * or two pointers on the same y and dispatches it. It then lets the main looper run and completes
 * a GL-thread round trip, so the event has been handled before the transform is copied. The down
 * time is kept in a field because every event of one gesture must share it.
 */
package yo.activity;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.host.ui.HostScreensTestSupport;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeView;

/** Two fingers zoom the landscape (spreading) and pan it (dragging together). */
@RunWith(RobolectricTestRunner.class)
public class PanZoomTest extends MainScreenJobSetup {
    private long down;

    @Test
    public void twoFingersZoomAndPanTheLandscape() {
        HostScreensTestSupport.waitFor(() -> app.getView().waitScreen == null || !app.getView().waitScreen.isVisible());
        LandscapeTransform start = transform();
        down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 130, -1, 300);
        // Pointer index 1 is shifted into the action's index bits, marking the second finger as
        // the one going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 190, 300);
        // Spread the fingers apart around (160, 300)...
        for (int d = 40; d <= 100; d += 10) touch(MotionEvent.ACTION_MOVE, 160 - d, 160 + d, 300);
        LandscapeTransform zoomed = transform();
        assertTrue(start.scale + " -> " + zoomed.scale, zoomed.scale > start.scale);
        // ...then drag both of them to the right.
        for (int dx = 10; dx <= 50; dx += 10) touch(MotionEvent.ACTION_MOVE, 60 + dx, 260 + dx, 300);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 310, 300);
        touch(MotionEvent.ACTION_UP, 110, -1, 300);
        // Passes when the pan x differs by more than 0.5 from its value after the zoom.
        assertNotEquals(zoomed.pan.getX(), transform().pan.getX(), 0.5f);
    }

    private LandscapeTransform transform() {
        LandscapeTransform[] t = {null};
        onGlThread(() -> {
            LandscapeView view = app.getView().currentView.stage.getLandscape().getView();
            // Copied on the GL thread into a new transform, so the value read is fixed before
            // returning to the test thread.
            t[0] = new LandscapeTransform(view.getTransform());
        });
        return t[0];
    }

    /** Hands the GL view a touch of one finger at x0 (x1 < 0) or of two, at x0 and x1, as the window does. */
    private void touch(int action, float x0, float x1, float y) {
        // A negative x1 selects a one-finger event.
        int fingers = x1 < 0 ? 1 : 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta state, button state, device id, edge flags, source and flags are all zero, and x
        // and y precision are 1.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        app.getView().component.dispatchTouchEvent(e);
        e.recycle();
        HostScreensTestSupport.waitFor(() -> true);
        // Waits for an empty task on the GL thread, so the GL side has had its turn before the
        // next event or the transform read.
        onGlThread(() -> { });
    }
}
