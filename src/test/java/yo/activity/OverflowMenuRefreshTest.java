/*
 * Records how many forced-update requests the server has seen, clicks refresh in the overflow
 * popup and waits until that count rises. Because of this, requests made before the click cannot
 * satisfy the test. It also checks that the popup closes when clicked.
 */
package yo.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.R;
import yo.host.ui.HostScreensTestSupport;

/** The overflow menu opens from the main screen and its refresh button reloads the weather. */
@RunWith(RobolectricTestRunner.class)
public class OverflowMenuRefreshTest extends MainScreenJobSetup {
    @Test
    public void theOverflowMenusRefreshAsksTheServerForTheWeatherAgain() {
        // A refresh the user asks for makes the server skip its cache.
        int before = server.countRequests("force_update=true");
        fragment.getClockController().showMenu();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(menu);
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.refresh).performClick();
        assertTrue(!menu.isShowing());
        HostScreensTestSupport.waitFor(() -> server.countRequests("force_update=true") > before);
    }
}
