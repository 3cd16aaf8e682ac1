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

import java.util.ArrayList;

import yo.host.ui.HostScreensTestSupport;

/**
 * Sharing an own landscape in the landscape organizer: a long click selects it, share offers a
 * chooser that sends the landscape's file.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnLandscapeShareTest extends OwnLandscapeJobSetup {
    @Test
    public void shareSendsTheLandscapeFile() throws Exception {
        LandscapeEntry hill = openWithOwnLandscape();

        // long click, then the action bar's share
        assertTrue(viewModel.onLandscapeLongClick(0, hill));
        viewModel.onLicenseAction();
        HostScreensTestSupport.waitFor(() -> true);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        Uri stream = streams.get(0);
        assertEquals("yo.app.fileprovider", stream.getAuthority());
        assertTrue(stream.toString(), stream.getPath().endsWith("/YoWindow/my/hill.yla"));
    }
}
