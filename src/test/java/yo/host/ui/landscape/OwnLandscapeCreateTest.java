/*
 * Drives the whole create flow against the real main screen. The setup writes "lake" into the
 * picked landscape folder, and the test selects it. The test then opens the organizer and feeds a
 * JPEG back through the gallery result. It runs the editor activity on the intent the organizer
 * started, and returns the editor's result to the organizer. Finally it waits until the stage
 * shows the new landscape, and reads its texture pixels on the GL thread.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import java.nio.IntBuffer;

import app.R;
import rs.lib.task.Task2;
import rs.lib.texture.Texture;
import yo.activity.MainScreenJobSetup;
import yo.host.ui.HostScreensTestSupport;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.ui.actions.EraseChoiceFragment;
import yo.skyeraser.ui.actions.PreviewFragment;

/**
 * Creating an own landscape from the main screen: in the landscape organizer (the overflow menu's
 * "Landscape"), "Photos" opens the device's photos, the picked photo opens in the photo editor,
 * and the landscape saved there is picked for the location and shown on the main screen with its
 * photo. The screen starts on an own landscape ("lake").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnLandscapeCreateTest extends MainScreenJobSetup {
    /**
     * The landscape folder from pickLandscapeFolder; the editor is expected to save the new
     * landscape here.
     */
    private File my;
    private File lake;

    /**
     * Runs before the main screen opens, so the picker is registered and the folder already holds
     * "lake" when the app first reads it.
     */
    @Override
    protected void beforeMainScreen() throws Exception {
        OwnLandscapeJobSetup.installDocumentPicker();
        my = OwnLandscapeJobSetup.pickLandscapeFolder();
        lake = OwnLandscapeJobSetup.writePhotoLandscape(my, "lake");
    }

    /**
     * The editor's current step is whichever fragment sits in its container; the waits below test
     * its type to follow the editor's steps.
     */
    private static Fragment screen(SkyEraserActivity editor) {
        return editor.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
    }

    private Landscape stageLandscape() {
        return app.getView().mainView.yoStage.getLandscape();
    }

    @Test
    public void photoPickedFromPhotosIsShownOnTheMainScreen() throws Exception {
        // A 200x150 uniformly green JPEG in the cache dir; its file name is what the saved
        // landscape is expected to be called.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "meadow.jpg");
        Bitmap b = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(60, 120, 40));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // lake picked for the location earlier
        app.selectLandscape(Uri.fromFile(lake).toString(), true);
        // The selection loads asynchronously; the photo view only appears once lake is installed
        // on the stage.
        HostScreensTestSupport.waitFor(() -> stageLandscape().getView() instanceof PhotoLandscapeView);
        Activity activity = fragment.getActivity();
        clickMenuItem(17);
        // The organizer screen is ready once the speedDial view exists in the activity; tapPhotos
        // needs it.
        HostScreensTestSupport.waitFor(() -> activity.findViewById(R.id.speedDial) != null);

        // "Photos", then the photo as the device's photos hand it over
        OwnLandscapeJobSetup.tapPhotos(activity);
        // The started intent wraps the real request in EXTRA_INTENT, so the assertion looks inside
        // it for ACTION_PICK.
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        HostScreensTestSupport.waitFor(() -> true);

        // the editor on the photo: the photo's own sky kept ("Skip"), cropped and saved under the
        // photo's name
        ShadowActivity.IntentForResult editing = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery result must make the organizer start the photo editor next.
        assertEquals(SkyEraserActivity.class.getName(), editing.intent.getComponent().getClassName());
        // The editor is built by hand from the organizer's intent, because Robolectric does not
        // launch started activities itself.
        SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class, editing.intent).setup().get();
        HostScreensTestSupport.waitFor(() -> screen(editor) instanceof EraseChoiceFragment && screen(editor).getView() != null
                && editor.getPhotoData() != null && editor.getPhotoData().photo != null);
        // The editor is not usable until its photo data has decoded, hence the wait above before
        // clicking.
        screen(editor).getView().findViewById(R.id.link).performClick();
        HostScreensTestSupport.waitFor(() -> screen(editor) instanceof PreviewFragment && screen(editor).getView() != null);
        screen(editor).getView().findViewById(R.id.crop_view_container).findViewById(R.id.button).performClick();
        HostScreensTestSupport.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The saved file takes the photo's base name: meadow.jpg becomes meadow.yla in the same
        // folder.
        assertTrue(new File(my, "meadow.yla").exists());

        // the organizer picks it for the location: the main screen shows it, its photo loaded
        shadowOf(activity).receiveResult(editing.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // Landscape ids are the file URIs of the .yla files, the same form used to select lake.
        String meadow = Uri.fromFile(new File(my, "meadow.yla")).toString();
        HostScreensTestSupport.waitFor(() -> meadow.equals(stageLandscape().info.getId())
                && ((PhotoLandscapeView) stageLandscape().getView()).getPhotoLand().isContentInstalled());
        assertTrue(((PhotoLandscapeView) stageLandscape().getView()).getPhotoLand().getPhotoSprite() != null);

        // the photo's pixels as its texture's load hands them over: the first row transparent
        int[][] pixels = {null};
        onGlThread(() -> {
            for (Texture t : stageLandscape().getYoStage().getRenderer().getTextureManager().getTextures()) {
                // Only the texture named after meadow's id is reloaded; the loop skips every other
                // texture.
                if (!("PhotoTextureLoadTask, url=" + meadow).equals(t.getName())) continue;
                Task2 load = t.getLoadTaskBuilder().create();
                load.setOnFinishCallback(e -> {
                    IntBuffer p = (IntBuffer) t.getPixelBuffer().getBuffer();
                    // Index 10 is row 0, column 10 of the buffer; width * 100 + 10 is row 100,
                    // column 10.
                    pixels[0] = new int[]{p.get(10), p.get(t.getPixelBuffer().getWidth() * 100 + 10)};
                });
                load.start();
            }
        });
        HostScreensTestSupport.waitFor(() -> pixels[0] != null);
        // Row 0 comes back fully zero, i.e. transparent.
        assertEquals(0, pixels[0][0]);
        // The unsigned shift keeps only the top byte, so an opaque row-100 pixel reads 0xff rather
        // than a negative int.
        assertEquals(0xff, pixels[0][1] >>> 24);
    }
}
