/*
 * Edits an already saved own landscape end to end. The test selects "lake" on the main screen and
 * starts the editor from the organizer's selection. In the editor it erases a horizontal stroke at
 * row 450 and moves the horizon to row 400. It checks the zip's manifest and mask.png, then
 * returns the result so the main screen reloads the new mask.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.zip.ZipFile;

import app.R;
import yo.activity.MainScreenJobSetup;
import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.landscape.event.LandscapeOrganizerViewModel;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.photo.PhotoLand;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import yo.skyeraser.PhotoEditorTest;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.landscape.LandscapeInfoHelper;
import yo.skyeraser.ui.actions.EraseChoiceFragment;
import yo.skyeraser.ui.actions.HorizonLevelFragment;
import yo.skyeraser.ui.actions.LevelFragment;
import yo.skyeraser.ui.actions.OptionsFragment;
import yo.skyeraser.ui.actions.PreviewFragment;
import yo.skyeraser.ui.view.PreviewPhotoView;

/**
 * Editing an own landscape again: the one on the main screen ("lake", beside "hill"), opened from
 * the organizer's selection, gets a lower horizon and ground erased with the brush; saved, the
 * file holds the edit and the main screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnLandscapeEditTest extends MainScreenJobSetup {
    /**
     * lake's .yla file; its file URI is the landscape id used throughout the test.
     */
    private File lake;

    /**
     * Writes two landscapes, so the author category holds two entries and the test must pick lake
     * out of them by id.
     */
    @Override
    protected void beforeMainScreen() throws Exception {
        File my = OwnLandscapeJobSetup.pickLandscapeFolder();
        OwnLandscapeJobSetup.writePhotoLandscape(my, "hill");
        lake = OwnLandscapeJobSetup.writePhotoLandscape(my, "lake");
    }

    private static Fragment screen(SkyEraserActivity editor) {
        return editor.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
    }

    /** The photo of the landscape that the main screen shows, once it is a photo landscape. */
    private PhotoLand photoLand() {
        Landscape landscape = app.getView().mainView.yoStage.getLandscape();
        return landscape.getView() instanceof PhotoLandscapeView ? ((PhotoLandscapeView) landscape.getView()).getPhotoLand() : null;
    }

    /** The mask's alpha at a point of the 800x600 photo. */
    private static int maskAlpha(Bitmap mask, int x, int y) {
        // Scales photo coordinates into the mask's own size; e.g. (400, 450) on a 400x300 mask
        // reads pixel (200, 225).
        return Color.alpha(mask.getPixel(x * mask.getWidth() / 800, y * mask.getHeight() / 600));
    }

    /**
     * Reads mask.png straight out of the saved zip, independent of what the main screen has
     * loaded.
     */
    private static int savedMaskAlpha(File file, int x, int y) throws Exception {
        try (ZipFile zip = new ZipFile(file)) {
            return maskAlpha(BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("mask.png"))), x, y);
        }
    }

    @Test
    public void editedLandscapeIsSavedAndShown() throws Exception {
        // lake picked for the location earlier
        String id = Uri.fromFile(lake).toString();
        app.selectLandscape(id, true);
        // Waits for the photo content too, because the mask bitmap is only there once the content
        // is installed.
        HostScreensTestSupport.waitFor(() -> photoLand() != null && photoLand().isContentInstalled());
        assertEquals(id, app.getView().mainView.yoStage.getLandscape().info.getId());
        // Row 450 is ground, which writePhotoLandscape leaves transparent in the mask.
        assertEquals(0, maskAlpha(photoLand().getMaskBitmap8(), 400, 450));

        // the organizer, lake long-clicked under "My landscapes", then the action bar's edit
        Activity activity = fragment.getActivity();
        clickMenuItem(17);
        HostScreensTestSupport.waitFor(() -> fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container) != null);
        // The organizer's view model is scoped to its fragment, so it is fetched from the fragment
        // in the container, not from the activity.
        LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(fragment.getChildFragmentManager()
                .findFragmentById(R.id.landscape_organizer_container)).get(LandscapeOrganizerViewModel.class);
        HostScreensTestSupport.waitFor(() -> {
            LandscapeViewModel c = OwnLandscapeJobSetup.category(viewModel.getLandscapes().getValue(), "author");
            return c != null && c.landscapes.size() == 2;
        });
        LandscapeViewModel mine = OwnLandscapeJobSetup.category(viewModel.getLandscapes().getValue(), "author");
        // The order of the two entries is not fixed, so lake's index is found by comparing ids.
        int index = id.equals(mine.landscapes.get(0).id) ? 0 : 1;
        assertTrue(viewModel.onLandscapeLongClick(index, mine.landscapes.get(index)));
        viewModel.onWeatherAction();
        ShadowActivity.IntentForResult editing = shadowOf(activity).getNextStartedActivityForResult();
        // The editor must be started on lake's own file, so the save overwrites it in place.
        assertEquals(id, editing.intent.getData().toString());

        // the editor: the brush erases a stroke of ground, the horizon goes down to row 400
        SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class, editing.intent).setup().get();
        HostScreensTestSupport.waitFor(() -> screen(editor) instanceof EraseChoiceFragment && screen(editor).getView() != null
                && editor.getPhotoData() != null && editor.getPhotoData().photo != null);
        // Moves past the erase choice to the brush step, unlike the create flow, which skips
        // straight to the preview.
        screen(editor).getView().findViewById(R.id.next).performClick();
        HostScreensTestSupport.waitFor(() -> screen(editor) instanceof LevelFragment && ((LevelFragment) screen(editor)).getDrawingView() != null
                && ((LevelFragment) screen(editor)).getDrawingView().isPhotoLoaded());
        LevelFragment eraser = (LevelFragment) screen(editor);
        eraser.getView().findViewById(R.id.eraser_button).performClick();
        // The drawing view works on the photo downsampled by sampleSize, so photo coordinates are
        // divided by it; with sample 2 the stroke runs from (50, 225) to (350, 225).
        int sample = editor.getPhotoData().sampleSize;
        PhotoEditorTest.stroke(eraser.getDrawingView(), new float[]{100 / sample, 450 / sample, 700 / sample, 450 / sample});
        eraser.getView().findViewById(R.id.button).performClick();
        HostScreensTestSupport.waitFor(() -> screen(editor) instanceof HorizonLevelFragment && screen(editor).getView() != null);
        PreviewPhotoView horizon = screen(editor).getView().findViewById(R.id.preview_view);
        // The horizon row is first converted by the photo data's scale, then mapped to a view y;
        // the tap at that y sets the level.
        float y = horizon.levelToViewY(400 / editor.getPhotoData().scale);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, so the view receives a tap rather than a
        // drag.
        horizon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, horizon.getWidth() / 2f, y, 0));
        horizon.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, horizon.getWidth() / 2f, y, 0));
        screen(editor).getView().findViewById(R.id.button).performClick();
        HostScreensTestSupport.waitFor(() -> screen(editor) instanceof PreviewFragment && screen(editor).getView() != null);
        screen(editor).getView().findViewById(R.id.crop_view_container).findViewById(R.id.button).performClick();
        HostScreensTestSupport.waitFor(() -> screen(editor) instanceof OptionsFragment && screen(editor).getView() != null);
        screen(editor).getView().findViewById(R.id.button).performClick();
        HostScreensTestSupport.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // the file holds the edit, under its name
        assertEquals(400, new LandscapeInfoHelper().loadFromFile(id).getManifest().getDefaultView().getHorizonLevel(), 4);
        // The stroke at row 450 is now marked in the mask, while row 580, below the stroke, keeps
        // alpha 0.
        assertNotEquals(0, savedMaskAlpha(lake, 400, 450));
        assertEquals(0, savedMaskAlpha(lake, 400, 580));

        // the main screen loads it again
        Bitmap before = photoLand().getMaskBitmap8();
        shadowOf(activity).receiveResult(editing.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        HostScreensTestSupport.waitFor(() -> photoLand() != null && photoLand().isContentInstalled() && photoLand().getMaskBitmap8() != before);
        assertNotEquals(0, maskAlpha(photoLand().getMaskBitmap8(), 400, 450));
        assertEquals(400, app.getView().mainView.yoStage.getLandscape().info.getManifest().getDefaultView().getHorizonLevel(), 4);
    }
}
