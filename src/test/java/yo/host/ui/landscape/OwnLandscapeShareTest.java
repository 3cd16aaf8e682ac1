/*
 * Checks that an own landscape can be shared from the landscape organizer. The test selects the
 * landscape with a long click and triggers the action. It then follows the started chooser down to
 * its ACTION_SEND intent and reads the shared uri back through the content resolver. It relies on
 * OwnLandscapeJobSetup for the activity, the view model and the landscape entry.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.zip.ZipInputStream;

import yo.host.ui.HostScreensTestSupport;

/**
 * Sharing an own landscape in the landscape organizer: a long click selects it, share offers a
 * chooser that sends the landscape's file, which the receiver can read.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnLandscapeShareTest extends OwnLandscapeJobSetup {
    @Test
    public void shareSendsTheLandscapeFile() throws Exception {
        // The entry comes from the setup and is passed as the item at position 0.
        LandscapeEntry hill = openWithOwnLandscape();

        // long click, then the action bar's share
        assertTrue(viewModel.onLandscapeLongClick(0, hill));
        viewModel.onLicenseAction();
        // The condition holds at once, so this passes through waitFor only for what it does
        // besides testing it, before the started activity is read.
        HostScreensTestSupport.waitFor(() -> true);

        // Robolectric records started activities, and this returns null if nothing was started,
        // hence the null check first.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // the receiver of ACTION_SEND reads one uri, granted to it through the clip data, and
        // reads the landscape's file through it
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        assertEquals("yo.app.fileprovider", stream.getAuthority());
        // The uri must be both the stream extra and the first clip data item, since the read grant
        // travels with the clip data.
        assertEquals(stream, send.getClipData().getItemAt(0).getUri());
        // Tests a single bit of the flags mask.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // (left open: Robolectric's close of a descriptor needs java.io opened to it)
        ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(stream));
        // The stream must be a zip archive whose first entry is the landscape file.
        assertEquals("landscape.ywlj", zip.getNextEntry().getName());
    }
}
