/*
 * Picks the Screenshot entry in the share choice dialog and checks that a chooser is started,
 * wrapping an ACTION_SEND intent that carries a stream.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import yo.host.ui.HostScreensTestSupport;

/** Sharing a screenshot from the overflow menu. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenshotTest extends MainScreenJobSetup {
    @Test
    public void theMenusShareSendsAScreenshotToTheChooser() {
        clickMenuItem(2);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(choice);
        // Scans the list for the item whose text is Screenshot, so the test does not depend on
        // where that entry sits.
        int screenshot = 0;
        while (!"Screenshot".equals(String.valueOf(choice.getListView().getAdapter().getItem(screenshot)))) screenshot++;
        shadowOf(choice).clickOnItem(screenshot);
        Intent[] sent = {null};
        // Polls until a chooser intent has been started and keeps it in the array for the checks
        // below.
        HostScreensTestSupport.waitFor(() -> (sent[0] = nextStarted(Intent.ACTION_CHOOSER)) != null);
        // The chooser wraps the actual share intent in EXTRA_INTENT, and that intent's
        // EXTRA_STREAM carries the screenshot.
        Intent share = sent[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
