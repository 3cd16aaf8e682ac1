/*
 * Runs the showcase path twice: open the landscape organizer, wait for both served categories and
 * three loaded thumbnails, pick the first landscape of a category, and wait for it on the main
 * screen. A Robolectric shadow of GLES20.glTexImage2D watches uploads of the placeholder photo
 * size and writes, to a shared volatile field, how many uploaded pixels are not transparent. The
 * test resets that field before each pick and reads it afterwards, so each round checks its own
 * upload.
 */
package yo.activity;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES20;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import java.nio.Buffer;
import java.nio.IntBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.R;
import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.landscape.LandscapeEntry;
import yo.host.ui.landscape.LandscapeViewModel;
import yo.host.ui.landscape.OwnLandscapeJobSetup;
import yo.host.ui.landscape.event.LandscapeOrganizerViewModel;

/**
 * The landscape showcase from the main screen: the organizer shows the served categories with the
 * thumbnails that the landscape server sends, and a landscape picked there is downloaded and shown
 * on the main screen, its photo drawn; then another one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MainScreenJobSetup.NoWallpaperService.class, ShowcaseLandscapesTest.PhotoUpload.class})
public class ShowcaseLandscapesTest extends MainScreenJobSetup {
    @Test
    public void aCategoryShowsItsThumbnailsAndPickedLandscapesReachTheMainScreen() {
        // the first of each served group (src/test/resources/server/showcase)
        String[][] picks = {{"11", "1001"}, {"12", "1003"}};
        // Each pick holds a category id and the landscape id expected first in it; the second
        // round checks that switching works after a landscape is already shown.
        for (String[] pick : picks) {
            fragment.openLandscapeOrganizer(null);
            HostScreensTestSupport.waitFor(() -> organizer() != null && organizer().isVisible());
            LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(organizer()).get(LandscapeOrganizerViewModel.class);
            // Both categories must be in the view model's list before the pick's category is
            // looked up below.
            HostScreensTestSupport.waitFor(() -> OwnLandscapeJobSetup.category(viewModel.getLandscapes().getValue(), "11") != null && OwnLandscapeJobSetup.category(viewModel.getLandscapes().getValue(), "12") != null);
            // the thumbnails of the three served landscapes, from the server
            HostScreensTestSupport.waitFor(() -> thumbnails(organizer().getView()) >= 3);
            for (String id : new String[] {"1001", "1002", "1003"}) {
                assertTrue(id, server.countRequests("/l/" + id + "/thumb.jpg") > 0);
            }

            LandscapeViewModel category = OwnLandscapeJobSetup.category(viewModel.getLandscapes().getValue(), pick[0]);
            LandscapeEntry entry = category.landscapes.get(0);
            // Entry ids end in a slash and the landscape id, so the suffix check ties the clicked
            // entry to the expected id.
            assertTrue(entry.id, entry.id.endsWith("/" + pick[1]));
            // Resetting before the click makes the wait below see an upload from this pick and not
            // from the previous round.
            PhotoUpload.shownPixels = -1;
            viewModel.onLandscapeClick(0, entry);
            waitForPhotoLandscape(pick[1]);
            // the photo goes to GL with its land showing (the mask cuts the sky out)
            HostScreensTestSupport.waitFor(() -> PhotoUpload.shownPixels != -1);
            assertTrue("pixels shown: " + PhotoUpload.shownPixels, PhotoUpload.shownPixels > 0);
        }
    }

    private Fragment organizer() {
        return fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container);
    }

    /** How many landscape pictures under the view show a loaded image. */
    private static int thumbnails(View view) {
        if (view instanceof ImageView && view.getId() == R.id.picture) {
            return ((ImageView) view).getDrawable() instanceof BitmapDrawable ? 1 : 0;
        }
        int n = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += thumbnails(((ViewGroup) view).getChildAt(i));
        }
        return n;
    }

    /** What the GL thread uploads of a placeholder photo (128 x 96): how many pixels are not transparent. */
    @Implements(GLES20.class)
    public static class PhotoUpload {
        /**
         * The GL thread writes it and the test thread reads it, hence volatile; -1 means no
         * matching upload yet.
         */
        static volatile int shownPixels = -1;

        @Implementation
        protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
            // Only 128 x 96 uploads passed as an IntBuffer are counted, so other textures can't
            // overwrite the count.
            if (width != 128 || height != 96 || !(pixels instanceof IntBuffer)) return;
            IntBuffer buffer = (IntBuffer) pixels;
            int n = 0;
            for (int i = 0; i < buffer.capacity(); i++) {
                // The top byte of each int is tested with an unsigned shift: 0x80FFFFFF gives 0x80
                // and counts, while 0x00FFFFFF gives 0 and does not; absolute get(i) leaves the
                // buffer position alone.
                if (buffer.get(i) >>> 24 != 0) n++;
            }
            // Written only after the whole scan, so a reader never sees a partial count.
            shownPixels = n;
        }
    }
}
