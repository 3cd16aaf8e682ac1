/*
 * Base class for main-screen job tests. The @Before method starts a stub server over a temporary
 * documents folder and points the landscape URL at it. It then lets the subclass write its
 * documents, loads the host and runs the subclass hook. Finally it launches MainActivity and
 * blocks until the dock's MainFragment and its controller are initialized and done preloading.
 * Subclasses drive the fields it fills through helpers for the overflow menu, the landscape
 * organizer, the GL thread and started intents, and @After tears down the activity, then the
 * server.
 */
package yo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.app.WallpaperManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.R;
import yo.host.Host;
import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.landscape.LandscapeOrganizerFragment;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import yo.lib.model.server.AppdataServer;
import yo.lib.model.server.LandscapeServer;
import yo.stub.server.StubServer;

/**
 * What the tests of the main screen's jobs share: the launcher opened on the intent's location
 * until its landscape is on the stage (as in MainScreenTest), the native landscapes' season art
 * served as the launcher serves it; each job's test class runs in a JVM of its own, since the host
 * is loaded once a JVM.
 */
@Config(shadows = MainScreenJobSetup.NoWallpaperService.class)
public abstract class MainScreenJobSetup {
    /**
     * Gives each test a fresh folder for the server's documents, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected StubServer server;
    protected ActivityController<MainActivity> controller;
    protected MainFragment fragment;
    /**
     * The fragment's app view controller, which holds the stage, the view and the GL thread
     * controller used below.
     */
    protected RewardedVideoController app;

    @Before
    public void openMainScreen() throws Exception {
        // Robolectric's native graphics (a test that asks for them) set up their JNI classes on the
        // first thread that uses a pixel buffer; the GL and loader threads can't, so the main one goes first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        File documents = folder.newFolder();
        server = HostScreensTestSupport.startServer(documents);
        // Set before the host loads so landscape downloads go to the stub server.
        AppdataServer.landscapeUrl = server.getLandscapeUrl();
        // Written after the server starts but before loadHost, so the app's first requests already
        // find the job's documents.
        writeDocuments(documents);
        HostScreensTestSupport.loadHost();
        // Runs after the host has loaded and before the activity exists, so placeToOpen and the
        // launch can rely on what it sets up.
        beforeMainScreen();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("locationId", placeToOpen());
        // Robolectric's setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // The fragment is only added once the host has loaded, so it is polled for instead of read
        // at once.
        HostScreensTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.dock) != null);
        fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dock);
        app = fragment.getAppViewController();
        HostScreensTestSupport.waitFor(() -> app.isInitialized() && !app.isPreloading());
    }

    /** What a job's test sets up once the host has loaded, before the screen opens. */
    protected void beforeMainScreen() throws Exception {
    }

    /** The place that the launcher's intent asks for (home); the server is serving when this is asked. */
    protected String placeToOpen() throws Exception {
        return Host.getInstance().getModel().getLocationManager().resolveHomeId();
    }

    /** Waits until the stage shows the served photo landscape of the short id with its photo. */
    protected void waitForPhotoLandscape(String shortId) {
        // The landscape's info id is in the resolved form, so the short id is turned into that
        // form before comparing.
        String id = LandscapeServer.resolvePhotoLandscapeUrl(shortId);
        HostScreensTestSupport.waitFor(() -> {
            Landscape landscape = app.getView().mainView.yoStage.getLandscape();
            // The photo sprite is checked too, because the view can already be a
            // PhotoLandscapeView before its photo is there.
            return landscape != null && id.equals(landscape.info.getId()) && landscape.getView() instanceof PhotoLandscapeView
                    && ((PhotoLandscapeView) landscape.getView()).getPhotoLand().getPhotoSprite() != null;
        });
    }

    /** A job's own server documents, written over the sample ones before the app starts. */
    protected void writeDocuments(File dir) throws Exception {
    }

    @After
    public void close() {
        // The null checks cover a @Before that failed before the activity or the server existed.
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.stop();
    }

    /** Opens the overflow menu as its button does and taps the row of the item with the id. */
    protected void clickMenuItem(long id) {
        fragment.getClockController().showMenu();
        // Robolectric's application shadow keeps the popup that showMenu last showed.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = menu.getContentView().findViewById(R.id.overflow_menu_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                // performItemClick goes through the list's item click listener, as a tap on that
                // row would, with the row's view, position and id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, id);
                HostScreensTestSupport.waitFor(() -> true);
                return;
            }
        }
        // Reached when no adapter row has the id, so a missing item fails the test instead of
        // passing silently.
        throw new AssertionError("no menu item " + id);
    }

    /** The landscape organizer that the menu opens in the main screen's own container, or null. */
    protected LandscapeOrganizerFragment landscapeOrganizer() {
        return (LandscapeOrganizerFragment) fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container);
    }

    /** Runs r on the GL thread and waits for it; what it throws is thrown here. */
    protected void onGlThread(Runnable r) {
        HostScreensTestSupport.onGlThread(app.getThreadController(), r);
    }

    /**
     * Takes started intents off the queue until one with the action turns up, discarding those
     * before it, and returns null if the queue runs out first.
     */
    protected static Intent nextStarted(String action) {
        Intent i;
        do {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (i != null && !action.equals(i.getAction()));
        return i;
    }

    /**
     * The wallpaper service as a device without one answers: Robolectric's own shadow of it can't
     * load at sdk 35 (it names android.app.wallpaper.WallpaperDescription, a class of sdk 36).
     */
    @Implements(WallpaperManager.class)
    public static class NoWallpaperService {
        @Implementation
        protected static WallpaperManager getInstance(Context context) {
            // Every WallpaperManager.getInstance call during these tests returns null.
            return null;
        }
    }
}
