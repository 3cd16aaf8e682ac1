/*
 * Checks that "Photos" leaves everything as it was when no usable photo comes back. A cancelled
 * gallery result must start no editor. A text file must start the editor, which then finishes with
 * RESULT_CANCELED. After both, the organizer is still running, the folder holds only hill.yla, and
 * the list still has one entry.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import yo.host.ui.HostScreensTestSupport;
import yo.skyeraser.activity.SkyEraserActivity;

/**
 * "Photos" in the landscape organizer with no photo coming back: the device's photos closed
 * without a pick, or a picked file that is not an image, which the photo editor cannot open.
 * Neither makes a landscape or ends the organizer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnLandscapePhotoPickTest extends OwnLandscapeJobSetup {
    @Test
    public void cancelledPickAndNonImageChangeNothing() throws Exception {
        openWithOwnLandscape();
        // A plain text file, so the picked URI is readable but does not decode as an image.
        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("not a photo".getBytes(StandardCharsets.UTF_8));
        }

        // the device's photos closed without a pick: no editor
        tapPhotos(activity);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // The cancellation carries no data intent.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        HostScreensTestSupport.waitFor(() -> true);
        // Nothing further was started: the organizer did not open the editor without a photo.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // a text file picked: the editor says so and ends without a landscape
        tapPhotos(activity);
        gallery = shadowOf(activity).getNextStartedActivityForResult();
        // A file URI answers the pick just as a real photo would; only its contents differ.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        HostScreensTestSupport.waitFor(() -> true);
        ShadowActivity.IntentForResult editing = shadowOf(activity).getNextStartedActivityForResult();
        SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class, editing.intent).setup().get();
        // The editor ends on its own once the file fails to open as a photo; nothing in the test
        // clicks in it.
        HostScreensTestSupport.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        // The editor's cancelled result is fed back so the organizer handles it, as it would on a
        // device.
        shadowOf(activity).receiveResult(editing.intent, Activity.RESULT_CANCELED, shadowOf(editor).getResultIntent());
        HostScreensTestSupport.waitFor(() -> true);

        assertFalse(activity.isFinishing());
        // Only hill.yla is left in the folder, so no partial landscape file was written.
        assertArrayEquals(new String[]{"hill.yla"}, own.getParentFile().list());
        // mine is the category object read at setup, so this checks the list the organizer still
        // holds.
        assertEquals(1, mine.landscapes.size());
    }
}
