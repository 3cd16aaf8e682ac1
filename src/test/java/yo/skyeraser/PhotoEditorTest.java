/*
 * Drives the sky-eraser activity end to end under Robolectric on a generated photo. The photo is
 * either a plain blue-over-green image or a zip archive holding it with a manifest and an empty
 * mask. Helpers poll the main looper until a screen or state appears and find the fragment in the
 * activity's container. They also replay touch strokes given in photo coordinates by mapping them
 * through the drawing view's matrix. The first test walks every screen from the erase choice to
 * the save and then reopens the saved archive; the others check recreation after an external
 * launch and a rotated thumbnail.
 */
package yo.skyeraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.R;
import yo.host.Host;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.DrawingView;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.landscape.LandscapeInfoHelper;
import yo.skyeraser.landscape.LandscapeThumbnailHelper;
import yo.skyeraser.ui.actions.EraseChoiceFragment;
import yo.skyeraser.ui.actions.HorizonLevelFragment;
import yo.skyeraser.ui.actions.LevelFragment;
import yo.skyeraser.ui.actions.OptionsFragment;
import yo.skyeraser.ui.actions.PreviewFragment;
import yo.skyeraser.ui.view.PreviewPhotoView;

/**
 * The photo editor on a made photo: blue sky over green ground.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorTest {
    /**
     * W and H are the photo size in pixels; HORIZON is the first ground row, which the horizon
     * checks expect to be found within 6 pixels.
     */
    private static final int W = 400;
    private static final int H = 300;
    private static final int HORIZON = 120;

    private static File makePhoto() throws Exception {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Sky rows get a slight gradient, with red 100 to 119 across x and green 160 to
                // 165 down y, while every ground row is the same green.
                b.setPixel(x, y, y < HORIZON ? Color.rgb(100 + x / 20, 160 + y / 20, 230) : Color.rgb(60, 120, 40));
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Saved as JPEG, so the editor decodes a lossy photo.
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** A landscape archive of the made photo, with an empty mask and the given manifest. */
    private static File writeLandscape(String manifest) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.yla");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Entry order is manifest, photo, then mask, each written as raw bytes into its own
            // zip entry.
            zip.putNextEntry(new ZipEntry("landscape.ywlj"));
            zip.write(manifest.getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("photo.jpg"));
            java.nio.file.Files.copy(makePhoto().toPath(), zip);
            zip.putNextEntry(new ZipEntry("mask.png"));
            // A newly created ARGB_8888 bitmap has all pixels zero, so the stored mask marks
            // nothing.
            Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
        }
        return file;
    }

    /**
     * Polls the condition, and each pass advances the main looper by 50 ms of its own clock and
     * sleeps 10 ms of real time so background loader threads can run; fails after 30 s of wall
     * time.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs whatever became due as the condition turned true, so the caller sees a settled UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whatever fragment currently fills the editor's container; null before the first one is
     * added.
     */
    private static Fragment screen(SkyEraserActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
    }

    /**
     * A finger stroke over the photo, given in pixels of the photo as decoded.
     */
    public static void stroke(DrawingView view, float[] photoPoints) {
        // getInvertedDrawMatrix maps the other way, so its inverse turns photo pixels into view
        // coordinates for the touch events.
        Matrix toView = new Matrix();
        view.getInvertedDrawMatrix().invert(toView);
        // mapPoints overwrites its array in place, so the copy leaves the caller's array
        // untouched.
        float[] p = photoPoints.clone();
        toView.mapPoints(p);
        long t = SystemClock.uptimeMillis();
        // Points come in x, y pairs: DOWN at the first pair, MOVE at each later pair, UP at the
        // last; a single pair is a tap, DOWN then UP at the same spot.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        for (int i = 2; i < p.length; i += 2) {
            // Event times step by 20 ms per array index, so moves are 40 ms apart; with five pairs
            // the last move is at t+160 and UP at t+200.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, p[i], p[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * p.length, MotionEvent.ACTION_UP, p[p.length - 2], p[p.length - 1], 0));
    }

    private static void click(Fragment fragment, int id) {
        // Throws NullPointerException if the fragment has no view yet, which is why callers wait
        // for getView() first.
        fragment.getView().findViewById(id).performClick();
    }

    @Test
    public void erasesTheSkyAndSavesTheLandscapeFile() throws Exception {
        // Robolectric's native graphics set up their JNI classes on the first thread that uses a
        // pixel buffer; a loader thread can't find them, so the main thread goes first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        File photo = makePhoto();
        // The editor is opened from the app, whose host has loaded by then.
        Host.getInstance().requestLoad(() -> {
        });
        // The model is loaded asynchronously, and nothing below may use it before it is non-null.
        waitFor(() -> Host.getInstance().getModel() != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity.class)
                .setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO")
                .setData(Uri.fromFile(photo));
        ActivityController<SkyEraserActivity> controller = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup();
        SkyEraserActivity activity = controller.get();

        // The new photo opens on the question whether the sky should be erased.
        waitFor(() -> screen(activity) instanceof EraseChoiceFragment && screen(activity).getView() != null);
        // The landscape folder the user has picked for the app.
        File storage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage");
        storage.mkdirs();
        // Must happen before the save at the end, which writes into this storage.
        Host.getInstance().getModel().getLandscapeStorage().initializeWithUri(Uri.fromFile(storage));
        click(screen(activity), R.id.next);
        // The drawing view is only usable once its photo has loaded in the background.
        waitFor(() -> screen(activity) instanceof LevelFragment && ((LevelFragment) screen(activity)).getDrawingView() != null
                && ((LevelFragment) screen(activity)).getDrawingView().isPhotoLoaded());
        LevelFragment eraser = (LevelFragment) screen(activity);
        DrawingView drawing = eraser.getDrawingView();

        // Colour remover: tap the sky, paint over it with the red brush, apply.
        click(eraser, R.id.color_remover_button);
        // A single pair, so this is a tap on the sky at (200, 80) that picks the colour to remove.
        stroke(drawing, new float[]{200, 80});
        // The colour mask is built off the main thread, and the paint strokes after it only count
        // once the view reaches PAINT_OVER_AREA.
        waitFor(() -> drawing.hasColorKillMask() && drawing.getState() == DrawingView.State.PAINT_OVER_AREA);
        // A closed loop through the sky at rows 60 to 100, well above HORIZON 120.
        stroke(drawing, new float[]{60, 60, 200, 60, 340, 60, 340, 100, 60, 100});
        click(eraser, R.id.apply_button);
        // Eraser brush along the top edge.
        click(eraser, R.id.eraser_button);
        // Row 10 from x 10 to 390, inside the top band of the sky.
        stroke(drawing, new float[]{10, 10, 390, 10});

        click(eraser, R.id.button);
        // The mask may be held at a reduced size, so each photo coordinate is divided by
        // sampleSize; with sampleSize 2, (200, 80) reads mask pixel (100, 40).
        PhotoData data = activity.getPhotoData();
        assertNotNull(data.mask);
        assertNotEquals(0, Color.alpha(data.mask.getPixel(200 / data.sampleSize, 80 / data.sampleSize)));
        assertNotEquals(0, Color.alpha(data.mask.getPixel(20 / data.sampleSize, 10 / data.sampleSize)));
        // Row 250 is ground and must stay unmarked.
        assertEquals(0, Color.alpha(data.mask.getPixel(200 / data.sampleSize, 250 / data.sampleSize)));

        // Horizon level, then pan and crop, then the properties screen that saves.
        // The first horizon is found below the erased sky, not at the middle of the photo.
        waitFor(() -> screen(activity) instanceof HorizonLevelFragment && screen(activity).getView() != null
                && Math.abs(data.landscapeInfo.getManifest().getDefaultView().getHorizonLevel() - HORIZON) <= 6
                && Math.abs(((PreviewPhotoView) screen(activity).getView().findViewById(R.id.preview_view)).getHorizonLevel() * data.scale - HORIZON) <= 6);
        click(screen(activity), R.id.button);
        waitFor(() -> screen(activity) instanceof PreviewFragment && screen(activity).getView() != null);
        // The level found on the horizon screen must still hold after moving on to the preview
        // screen.
        assertEquals(HORIZON, data.landscapeInfo.getManifest().getDefaultView().getHorizonLevel(), 6);
        screen(activity).getView().findViewById(R.id.crop_view_container).findViewById(R.id.button).performClick();
        waitFor(() -> screen(activity) instanceof OptionsFragment && screen(activity).getView() != null);
        ((EditText) screen(activity).getView().findViewById(R.id.name)).setText("bluesky");
        click(screen(activity), R.id.button);
        // Saving finishes the activity, which then carries the saved file's URI as its result.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri result = shadowOf(activity).getResultIntent().getData();
        // The result is expected to be a file URI, so its path is the saved archive.
        File saved = new File(result.getPath());
        assertEquals("bluesky.yla", saved.getName());
        // New landscapes go to the "my" folder of the landscape storage, which the organizer lists.
        assertNotNull(Host.getInstance().getModel().getLandscapeStorage().getDir("my").findFile("bluesky.yla"));
        assertEquals("my", saved.getParentFile().getName());
        // Reads the manifest back from the saved archive itself, not from the editor's memory.
        LandscapeInfo info = new LandscapeInfoHelper().loadFromFile("file://" + saved.getAbsolutePath());
        assertEquals("bluesky", info.getManifest().getName());
        assertTrue(info.getManifest().getDefaultView().wantSky());
        // The view keeps the photo's size.
        assertEquals(W, info.getManifest().getDefaultView().getWidth());
        // Mask height/3 is row 100 of 300, in the sky, and height*5/6 is row 250, in the ground;
        // these fractions hold whatever size the mask was stored at.
        try (ZipFile zip = new ZipFile(saved)) {
            ZipEntry maskEntry = zip.getEntry("mask.png");
            Bitmap mask = BitmapFactory.decodeStream(zip.getInputStream(maskEntry));
            assertNotEquals(0, Color.alpha(mask.getPixel(mask.getWidth() / 2, mask.getHeight() / 3)));
            assertEquals(0, Color.alpha(mask.getPixel(mask.getWidth() / 2, mask.getHeight() * 5 / 6)));
            Bitmap stored = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("photo.jpg")));
            // The stored photo keeps the full 400-pixel width even if editing used a sampled copy.
            assertEquals(W, stored.getWidth());
        }
        // The first editor is torn down before a second one opens the same archive.
        controller.pause().stop().destroy();

        // The saved landscape opens again for editing, with its photo and sky mask.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity.class)
                .setAction("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity")
                .setData(Uri.fromFile(saved));
        SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class, edit).setup().get();
        // The landscape info, photo and mask load separately, so all of them must be present
        // before the checks.
        waitFor(() -> screen(editor) instanceof EraseChoiceFragment && editor.getPhotoData() != null
                && editor.getPhotoData().photo != null && editor.getPhotoData().mask != null);
        assertEquals("bluesky", editor.getPhotoData().landscapeInfo.getManifest().getName());
        // The mask is read back at the same width as the photo.
        assertEquals(editor.getPhotoData().mask.getWidth(), editor.getPhotoData().photo.getWidth());
    }

    @Test
    public void externallyOpenedLandscapeSurvivesRecreationWhileErasing() throws Exception {
        // Same main-thread graphics setup as in the first test.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        Host.getInstance().requestLoad(() -> {
        });
        waitFor(() -> Host.getInstance().getModel() != null);
        // The manifest sets horizonLevel 120, matching HORIZON.
        File landscape = writeLandscape("{\"name\":\"beach\",\"type\":\"picture\",\"horizonLevel\":120}");
        // an outside launcher opens the editor on the archive
        SkyEraserActivity.externalLaunch = true;
        // Static fields that the activity reads in place of intent data; the finally block clears
        // both so later tests in the process do not start as external launches.
        SkyEraserActivity.sourceUri = Uri.fromFile(landscape);
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity.class).setAction("action_open_any");
            ActivityController<SkyEraserActivity> controller = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup();
            // This launch goes straight to the eraser, with no erase choice screen first.
            waitFor(() -> screen(controller.get()) instanceof LevelFragment && ((LevelFragment) screen(controller.get())).getDrawingView() != null
                    && ((LevelFragment) screen(controller.get())).getDrawingView().isPhotoLoaded());
            LevelFragment eraser = (LevelFragment) screen(controller.get());
            click(eraser, R.id.eraser_button);
            stroke(eraser.getDrawingView(), new float[]{10, 10, 390, 10});
            // After a stroke the fragment reports work that needs keeping, and the activity holds
            // a mask.
            assertTrue(eraser.requiresBackup() && controller.get().getPhotoData().mask != null);
            // the screen turns while the edit is kept aside
            controller.recreate();
            // The recreated activity must get its photo data back rather than start empty.
            assertNotNull(controller.get().getPhotoData());
        } finally {
            SkyEraserActivity.externalLaunch = false;
            SkyEraserActivity.sourceUri = null;
        }
    }

    @Test
    public void thumbnailOfATurnedLandscapeIsTurned() throws Exception {
        // The manifest gives rotation 90 and no horizon level.
        File file = writeLandscape("{\"name\":\"beach\",\"type\":\"picture\",\"rotation\":90}");
        LandscapeInfo info = new LandscapeInfoHelper().loadFromFile("file://" + file.getAbsolutePath());
        // Asks for 200 by 100; the assertion message shows the actual size if the check fails.
        File thumbnail = new LandscapeThumbnailHelper(info.getId()).generate(Uri.fromFile(file), info, 200, 100);
        Bitmap b = BitmapFactory.decodeStream(new java.io.FileInputStream(thumbnail));
        // a 200x100 thumbnail turned a quarter stands upright
        assertTrue(b.getWidth() + "x" + b.getHeight(), b.getHeight() > b.getWidth());
    }
}
