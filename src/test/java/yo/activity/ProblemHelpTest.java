/*
 * Clicks the overflow menu's item 11, the "Problem?" entry, and checks that a dialog was created
 * and is showing.
 */
package yo.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The "Problem?" help from the overflow menu. */
@RunWith(RobolectricTestRunner.class)
public class ProblemHelpTest extends MainScreenJobSetup {
    @Test
    public void theMenusProblemOpensTheHelp() {
        clickMenuItem(11);
        // ShadowDialog keeps the latest dialog of this Robolectric run, so null here means the
        // click opened no dialog.
        Dialog help = ShadowDialog.getLatestDialog();
        assertNotNull(help);
        assertTrue(help.isShowing());
    }
}
