package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import app.R;
import yo.host.ui.HostScreensTestSupport;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.ui.actions.EraseChoiceFragment;
import yo.skyeraser.ui.actions.PreviewFragment;

/**
 * Creating an own landscape in the landscape organizer: a photo picked from the device's photos
 * opens in the photo editor, and the landscape saved there comes back to the organizer, which
 * ends with it picked for the location.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnLandscapeCreateTest extends OwnLandscapeJobSetup {

    private static Fragment screen(SkyEraserActivity editor) {
        return editor.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
    }

    @Test
    public void photoPickedInTheOrganizerBecomesALandscape() throws Exception {
        // Robolectric's native graphics set up their JNI classes on the first thread that uses a
        // pixel buffer (see PhotoEditorTest).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        openWithOwnLandscape();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "meadow.jpg");
        Bitmap b = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(60, 120, 40));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // the "Photos" button of the speed dial, then the photo as the gallery hands it over
        viewModel.onBrowseForPhoto();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        HostScreensTestSupport.waitFor(() -> true);

        // the editor on the photo: the photo's own sky kept ("Skip"), cropped and saved under the
        // photo's name
        ShadowActivity.IntentForResult editing = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SkyEraserActivity.class.getName(), editing.intent.getComponent().getClassName());
        SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class, editing.intent).setup().get();
        HostScreensTestSupport.waitFor(() -> screen(editor) instanceof EraseChoiceFragment && screen(editor).getView() != null
                && editor.getPhotoData() != null && editor.getPhotoData().photo != null);
        screen(editor).getView().findViewById(R.id.link).performClick();
        HostScreensTestSupport.waitFor(() -> screen(editor) instanceof PreviewFragment && screen(editor).getView() != null);
        screen(editor).getView().findViewById(R.id.crop_view_container).findViewById(R.id.button).performClick();
        HostScreensTestSupport.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        shadowOf(activity).receiveResult(editing.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        HostScreensTestSupport.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String picked = shadowOf(activity).getResultIntent().getStringExtra("selectedLandscapeId");
        assertTrue(picked, picked.endsWith("/my/meadow.yla"));
        assertTrue(new File(own.getParentFile(), "meadow.yla").exists());
    }
}
