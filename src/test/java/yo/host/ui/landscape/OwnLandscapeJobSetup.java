/*
 * Shared setup for the organizer tests that work on own landscapes. The static helpers pick the
 * landscape folder, register a document picker, tap "Photos" and write photo landscapes, and tests
 * that extend the main screen setup call them directly. openWithOwnLandscape builds the full state
 * in order: stub server, host, location, picker, folder with hill, then the organizer activity and
 * its view model. Tests then read the protected fields it fills.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;

import androidx.lifecycle.ViewModelProviders;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import com.leinardi.android.speeddial.SpeedDialView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.R;
import yo.host.Host;
import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.landscape.event.LandscapeOrganizerViewModel;
import yo.stub.server.StubServer;

/**
 * What the tests of the own landscapes' jobs share: the landscape folder the user has picked,
 * holding one landscape made in the photo editor ("hill"), and the organizer opened for the
 * selected location as the main screen opens it, listing it under "My landscapes".
 */
public abstract class OwnLandscapeJobSetup {
    /**
     * Gives the stub server and test-made files a fresh folder per test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Only set by openWithOwnLandscape; tests that never call it leave it null, hence the check in
     * tearDown.
     */
    private StubServer server;
    /**
     * hill.yla, written by openWithOwnLandscape.
     */
    protected File own;
    /**
     * Set by openWithOwnLandscape; null in tests that do not call it.
     */
    protected LandscapeOrganizerActivity activity;
    protected LandscapeOrganizerViewModel viewModel;
    /**
     * The "author" category as it was when openWithOwnLandscape returned; tests keep reading this
     * same object afterwards.
     */
    protected LandscapeViewModel mine;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** The organizer's category with this id, once the list has it. */
    public static LandscapeViewModel category(List<LandscapeViewModel> categories, String categoryId) {
        // A list that has not been published yet reads as no category, so waitFor lambdas can poll
        // without a null check.
        if (categories == null) return null;
        for (LandscapeViewModel c : categories) {
            if (categoryId.equals(c.categoryId)) return c;
        }
        return null;
    }

    /** The landscape folder the user has picked for the app; returns its "my" folder. */
    static File pickLandscapeFolder() {
        // The storage root lives in the app's files dir and is created first, because the
        // landscape storage is initialised from its URI.
        File storage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage");
        storage.mkdirs();
        Host.getInstance().getModel().getLandscapeStorage().initializeWithUri(Uri.fromFile(storage));
        // Only the path is returned; callers write .yla files into it, and writePhotoLandscape
        // expects it to exist.
        return new File(storage, "YoWindow/my");
    }

    /** The device's document picker, with the intent filter that the system declares for it. */
    static void installDocumentPicker() throws Exception {
        // Without an activity that answers ACTION_OPEN_DOCUMENT, the organizer's pick intents
        // would have no receiver in Robolectric.
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        pm.addIntentFilterForActivity(picker, filter);
    }

    /** Opens the speed dial of the organizer that the activity shows and taps its "Photos". */
    static void tapPhotos(Activity activity) {
        SpeedDialView dial = activity.findViewById(R.id.speedDial);
        dial.getMainFab().performClick();
        // The speed dial opens its entries asynchronously; the Photos entry is looked up only
        // after this wait.
        HostScreensTestSupport.waitFor(() -> true);
        View photos = dial.findViewById(R.id.device_gallery);
        assertNotNull("no Photos entry", photos);
        photos.performClick();
        HostScreensTestSupport.waitFor(() -> true);
    }

    /**
     * An own photo landscape in the folder, as the photo editor saves it: an 800x600 photo of sky
     * over ground, the horizon at row 300, the sky erased in the mask; returns its file.
     */
    static File writePhotoLandscape(File dir, String name) throws Exception {
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // The whole photo is green ground, then the top 300 rows are painted sky blue.
        photo.eraseColor(Color.rgb(60, 120, 40));
        // The mask starts fully transparent; only the sky rows 0 to 299 are painted opaque black,
        // so alpha is 0 everywhere below the horizon.
        Bitmap mask = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(110, 170, 230));
        new Canvas(photo).drawRect(0, 0, 800, 300, paint);
        paint.setColor(Color.BLACK);
        new Canvas(mask).drawRect(0, 0, 800, 300, paint);
        File file = new File(dir, name + ".yla");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("landscape.ywlj"));
            // The manifest's horizonLevel of 300 matches the painted sky/ground edge; width and
            // height match the 800x600 bitmaps.
            zip.write(("{\"name\":\"" + name + "\",\"type\":\"picture\",\"horizonLevel\":300,\"width\":800,\"height\":600}").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("photo.jpg"));
            photo.compress(Bitmap.CompressFormat.JPEG, 90, zip);
            zip.putNextEntry(new ZipEntry("mask.png"));
            mask.compress(Bitmap.CompressFormat.PNG, 100, zip);
        }
        return file;
    }

    /** Opens the organizer on the folder with "hill" in it; returns hill's entry. */
    protected LandscapeEntry openWithOwnLandscape() throws Exception {
        // The host is loaded and the location set after the stub server starts and before the
        // organizer is built.
        server = HostScreensTestSupport.startServer(tmp.newFolder("server"));
        HostScreensTestSupport.loadHost();
        HostScreensTestSupport.ensureSelectedLocationInfo();
        installDocumentPicker();
        // hill.yla holds only a manifest with a name, no photo or mask; that is enough for it to
        // be listed.
        own = new File(pickLandscapeFolder(), "hill.yla");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(own))) {
            zip.putNextEntry(new ZipEntry("landscape.ywlj"));
            zip.write("{\"name\":\"hill\"}".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }

        // The organizer is started as the main screen starts it, with the selected location's
        // landscape id in the intent.
        String locationId = Host.getInstance().getModel().getLocationManager().getSelectedId();
        Intent intent = new Intent().putExtra("selectedLandscapeId", Host.getInstance().getModel().resolveLandscapeId(locationId));
        activity = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        HostScreensTestSupport.waitFor(() -> activity.getFragment() != null);
        viewModel = ViewModelProviders.of(activity.getFragment()).get(LandscapeOrganizerViewModel.class);
        // The author category may first arrive empty; waiting for exactly one entry means hill has
        // been read from the folder.
        HostScreensTestSupport.waitFor(() -> {
            LandscapeViewModel c = category(viewModel.getLandscapes().getValue(), "author");
            return c != null && c.landscapes.size() == 1;
        });
        mine = category(viewModel.getLandscapes().getValue(), "author");
        LandscapeEntry hill = mine.landscapes.get(0);
        assertEquals("hill", hill.name);
        return hill;
    }
}
