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

/** Sharing a screenshot from the overflow menu. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenshotTest extends MainScreenJobSetup {
    @Test
    public void theMenusShareSendsAScreenshotToTheChooser() {
        clickMenuItem(2);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(choice);
        int screenshot = 0;
        while (!"Screenshot".equals(String.valueOf(choice.getListView().getAdapter().getItem(screenshot)))) screenshot++;
        shadowOf(choice).clickOnItem(screenshot);
        Intent[] sent = {null};
        HostScreensTestSupport.waitFor(() -> (sent[0] = nextStarted(Intent.ACTION_CHOOSER)) != null);
        Intent share = sent[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
