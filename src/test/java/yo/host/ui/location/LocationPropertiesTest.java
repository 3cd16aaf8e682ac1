/*
 * Renames the selected location from its properties screen and checks both the stored name and the
 * result the screen returns. The rename helper drives the menu, the dialog's text field and its
 * positive button. LocationRenameInListTest reuses it.
 */
package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.R;
import yo.host.Host;
import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.model.location.LocationInfoCollection;

/**
 * A location's properties: renaming the location changes its name, and leaving the screen tells
 * the caller that it was renamed.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPropertiesTest {

    @Test
    public void renameIsKeptAndReported() throws Exception {
        HostScreensTestSupport.loadHost();
        // The name is read back under the id this returns, while the screen is opened with the
        // selected id from the next line.
        String cityId = HostScreensTestSupport.ensureSelectedLocationInfo();
        String locationId = Host.getInstance().getModel().getLocationManager().getSelectedId();

        // The screen takes the location id from the "extra_location_id" extra.
        Intent intent = new Intent().putExtra("extra_location_id", locationId);
        ActivityController<LocationPropertiesActivity> controller = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup();
        LocationPropertiesActivity activity = controller.get();
        // The fragment and its view must exist before the menu and dialog can be driven.
        HostScreensTestSupport.waitFor(() -> activity.getFragment() != null && activity.getFragment().getView() != null);

        // The padded name checks that the stored name is trimmed: "  Riverside " must come back as
        // "Riverside".
        rename(activity, "  Riverside ");
        // Leaving with back is what sets the result checked below.
        activity.onBackPressed();

        assertEquals("Riverside", LocationInfoCollection.geti().get(cityId).getName());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent flags the rename with "extra_location_renamed"; the default false
        // makes a missing extra fail.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("extra_location_renamed", false));
    }

    /** Renames the location from the screen's menu, as the user types the name and confirms. */
    static void rename(LocationPropertiesActivity activity, String name) {
        // A RoboMenuItem carrying the rename id stands in for the tap on the menu entry.
        activity.getFragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_rename));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The main looper is idled so the dialog's pending work runs before its text field is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.location_name)).setText(name);
        // Clicking the positive button confirms the typed name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
