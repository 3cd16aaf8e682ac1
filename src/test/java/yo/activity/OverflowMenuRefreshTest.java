package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.R;
import rs.lib.time.Moment;
import yo.app.hud.LandscapeHud;
import yo.host.ui.HostScreensTestSupport;

/** The overflow menu opens from the main screen and its refresh button reloads the weather. */
@RunWith(RobolectricTestRunner.class)
public class OverflowMenuRefreshTest extends MainScreenJobSetup {
    @Test
    public void theOverflowMenusRefreshAsksTheServerForTheWeatherAgain() {
        int before = server.countRequests("request=current");
        fragment.getClockController().showMenu();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(menu);
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.refresh).performClick();
        assertTrue(!menu.isShowing());
        HostScreensTestSupport.waitFor(() -> server.countRequests("request=current") > before);
    }
}
