/*
 * Two standalone tests, each starting its own stub server over a temporary folder and stopping it
 * in a finally block, loading the host and launching MainActivity through Robolectric. The first
 * follows a normal launch from the dock fragment's appearance through preload, the UI atlas layout
 * and the automatic weather requests, to a single pause on teardown. The second registers a fake
 * package for the free edition and follows the uninstall prompt through to the ACTION_DELETE
 * intent.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.R;
import rs.lib.Engine;
import rs.lib.core.BuildFlags;
import rs.lib.texture.Texture;
import yo.host.Host;
import yo.host.ui.HostScreensTestSupport;
import yo.lib.model.ModelTestEnvironment;
import yo.lib.gl.GlResources;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.cache.WeatherCache;
import yo.stub.server.StubServer;

/**
 * The main screen: the launcher activity puts the main fragment into its dock once the host has
 * loaded, with the landscape's content area and the controller for the location asked by the
 * intent; with the other edition installed too, the launch asks to uninstall the free one.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void launcherShowsTheMainFragmentForTheIntentsLocation() throws Exception {
        StubServer server = HostScreensTestSupport.startServer(folder.newFolder());
        try {
            // Cleared before loadHost so the screen cannot reuse earlier weather and has to make
            // the requests checked below.
            forgetEarlierWeather();
            HostScreensTestSupport.loadHost();
            String homeId = Host.getInstance().getModel().getLocationManager().resolveHomeId();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
            intent.putExtra("locationId", homeId);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            MainActivity activity = controller.get();
            HostScreensTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.dock) != null);

            MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dock);
            assertNotNull(fragment.getView());
            assertNotNull(fragment.getView().findViewById(R.id.main_content));
            assertTrue(fragment.getAppViewController() != null);
            // The intent's locationId must reach the controller's launch state unchanged.
            assertEquals(homeId, fragment.getAppViewController().launchState.locationId);

            // The preload ends when the landscape of the location is on the stage.
            RewardedVideoController app = fragment.getAppViewController();
            HostScreensTestSupport.waitFor(() -> app.isInitialized() && !app.isPreloading());
            // The landscape is only expected once both conditions hold, not on isInitialized
            // alone.
            assertNotNull(app.getView().currentView.stage.getLandscape());
            // The UI atlas's art is uploaded above its reserved rows, which font glyphs fill later.
            Texture ui = GlResources.getInstance().uiAtlas.getTexture();
            // A zero height would let the y check pass trivially, so a real upload is required
            // first; then the reserved region has to start at or past the art's rows.
            assertTrue(ui.getOriginalHeight() > 0 && GlResources.getInstance().uiAtlas.getRegionData("reserved").getY() >= ui.getOriginalHeight());
            // ...and the screen asks the server for the location's weather by itself.
            HostScreensTestSupport.waitFor(() -> server.countRequests("request=current") > 0 && server.countRequests("request=forecast") > 0);
            int[] pauses = {0};
            // The listener is added before teardown, so the pause from controller.pause() is
            // counted, and stop and destroy must not add another.
            app.pauseSignal.add(e -> pauses[0]++);
            controller.pause().stop().destroy();
            assertEquals("the app is paused once", 1, pauses[0]);
            // What the closed screen left for the main loop runs without it.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop();
        }
    }

    /**
     * The weather manager and the engine live as long as the JVM, as in one process: the weather
     * that an earlier test loaded stays in the manager's cache and in the files of that test's
     * cache folder (the engine keeps the first application as its context). A new process has
     * neither, so the screen asks the server.
     */
    private static void forgetEarlierWeather() throws Exception {
        ModelTestEnvironment.singleton(WeatherManager.class).set(null, null);
        // With no engine yet there is no context and no earlier cache folder to empty.
        if (Engine.instance == null) return;
        File[] files = WeatherCache.getCacheDir(Engine.getInstance().getContext()).listFiles();
        // listFiles returns null for a missing or unreadable folder; only the files are deleted,
        // not the folder.
        if (files != null) for (File file : files) file.delete();
    }

    @Test
    public void withTheFreeEditionInstalledTooTheLaunchAsksToUninstallIt() throws Exception {
        StubServer server = HostScreensTestSupport.startServer(folder.newFolder());
        try {
            HostScreensTestSupport.loadHost();
            PackageInfo free = new PackageInfo();
            free.packageName = "yo.app.free";
            // Registers the free edition's package name with the shadow package manager, so the
            // launch's check finds it installed.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(free);

            // This tree builds the beta store edition, which skips the check; a store build makes it.
            BuildFlags.profilingEnabled = false;
            // Launched without extras, since this test only needs the launch check to run.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            HostScreensTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // The positive button is the one that leads to the uninstall intent checked below.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent uninstall;
            // Other activities may be started during the launch, so the queue is drained up to the
            // first ACTION_DELETE intent.
            do {
                uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            } while (uninstall != null && !Intent.ACTION_DELETE.equals(uninstall.getAction()));
            assertNotNull(uninstall);
            // The delete intent's data is a package URI whose scheme-specific part is the package
            // name.
            assertEquals("yo.app.free", uninstall.getData().getSchemeSpecificPart());
            controller.pause().stop().destroy();
        } finally {
            BuildFlags.profilingEnabled = true;
            server.stop();
        }
    }
}
