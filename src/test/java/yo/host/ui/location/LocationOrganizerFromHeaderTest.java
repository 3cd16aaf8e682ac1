/*
 * Taps the location in the header on a portrait phone and waits for the location organizer to
 * open. The test locates the header button through the HUD and converts its centre to global
 * coordinates on the GL thread. It then feeds a down and an up event at that point into the view
 * component. It passes once the search container holds a child and is visible.
 */
package yo.host.ui.location;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import rs.lib.display.Point2;
import yo.activity.MainScreenJobSetup;
import yo.app.hud.HeaderLocationButton;
import yo.host.ui.HostScreensTestSupport;

/**
 * On a portrait phone, where the HUD makes no map panel, tapping the location in the header opens
 * the location organizer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class LocationOrganizerFromHeaderTest extends MainScreenJobSetup {
    @Test
    public void tappingTheHeaderOpensTheOrganizer() {
        // The wait screen fades out after the landscape shows; until then it takes the touches.
        HostScreensTestSupport.waitFor(() -> app.getView().waitScreen == null || !app.getView().waitScreen.isVisible());
        // The header button is reached through the current view's forecast holder, which in
        // portrait has no map panel.
        HeaderLocationButton button = app.getView().currentView.getForecastHolder().getHeaderPanel().getButton();
        Point2[] p = new Point2[1];
        // A one-element array carries the point out of the lambda. The centre, for example (w/2,
        // h/2), is converted into the component's global coordinates.
        onGlThread(() -> p[0] = button.localToGlobal(new Point2(button.getWidth() / 2, button.getHeight() / 2)));
        long t = SystemClock.uptimeMillis();
        // The down and up events share a point and come 50 ms apart, which makes a tap rather than
        // a drag.
        app.getView().component.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0].getX(), p[0].getY(), 0));
        app.getView().component.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0].getX(), p[0].getY(), 0));

        // The container is looked up once; the wait below polls it for a child and for visibility.
        ViewGroup container = fragment.getActivity().findViewById(R.id.search_container);
        HostScreensTestSupport.waitFor(() -> container.getChildCount() > 0 && container.getVisibility() == View.VISIBLE);
    }
}
