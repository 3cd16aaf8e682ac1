/*
 * Runs the delete path through the organizer's view model on the shared "hill" setup. The test
 * long-clicks hill, starts the provider action, and confirms through the AlertDialog. It then
 * waits until the author category is empty before checking the file.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import yo.host.ui.HostScreensTestSupport;

/**
 * Deleting an own landscape in the landscape organizer: a long click selects it under "My
 * landscapes", delete asks first, and on yes its file leaves the landscape folder and the list.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnLandscapeDeleteTest extends OwnLandscapeJobSetup {
    @Test
    public void deletedOwnLandscapeLeavesTheFolderAndTheList() throws Exception {
        LandscapeEntry hill = openWithOwnLandscape();

        // long click, then the action bar's delete
        assertTrue(viewModel.onLandscapeLongClick(0, hill));
        viewModel.onProviderAction();
        // The confirmation is the most recent dialog shown, and its positive button is the yes.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion completes asynchronously; waiting on the list keeps the file check from
        // running too early.
        HostScreensTestSupport.waitFor(() -> mine.landscapes.isEmpty());

        assertFalse(own.exists());
    }
}
