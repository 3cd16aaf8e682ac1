package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.widget.HomeScreenTestSupport.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.R;
import rs.lib.time.TimeUtils;
import yo.host.ui.HostScreensTestSupport;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.weather.LocationWeather;
import yo.stub.server.StubServer;
import yo.wallpaper.model.settings.WallpaperSettings;
import yo.widget.HomeScreenTestSupport;

/**
 * The live wallpaper, started through its service, draws the landscape of the home location on
 * its GL thread, with that place's weather, and follows the home screen's pages with its pan;
 * hidden and shown again, it draws on.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private Wallpaper.WallpaperEngine engine;
    private File serverDir;

    @Before
    public void setUp() throws Exception {
        serverDir = tmp.newFolder("server");
        server = HomeScreenTestSupport.startWithHome(serverDir);
    }

    @After
    public void tearDown() {
        if (engine != null) engine.onDestroy();
        if (server != null) server.stop();
        TimeUtils.setFixedNow(0);
    }

    /** Starts the wallpaper as the system does and waits for its landscape. */
    private void startEngine() {
        Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
        engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        engine.onVisibilityChanged(true);

        waitFor(() -> engine.getViewHolder().view != null
                && engine.getViewHolder().view.stage.getLandscape() != null);
    }

    @Test
    public void engineDrawsTheHomeLandscape() throws Exception {
        startEngine();
        assertEquals(HomeScreenTestSupport.HOME_ID, engine.getModel().getLocation().getResolvedId());
        assertTrue(engine.getViewHolder().getLandscapeModel().getWidth() > 0);
        // its sound manager reads the app's sounds from the same assets folder as the main screen's
        engine.getSoundController().getContext().getAssets().open(engine.getSoundController().getAssetsPath() + "/yolib/dog-05.mp3").close();
        assertTrue(!engine.isPaused());

        // hidden once the horse holds a finished script of its own, and shown again: it draws on
        HostScreensTestSupport.waitForHorseWithFinishedScript(engine.getStage(), engine.getViewHolder().view.stage);
        engine.onVisibilityChanged(false);
        assertTrue(engine.isPaused());
        engine.onVisibilityChanged(true);
        HostScreensTestSupport.assertGlThreadDraws(engine.getStage());
        waitFor(() -> engine.getViewHolder().view.stage.isPlay());
    }

    /**
     * Started alone (the main screen never opened), the wallpaper loads its place's current
     * weather and forecast and shows them; once the served weather has expired, it loads it again
     * by itself.
     */
    @Test
    public void engineLoadsItsPlacesWeatherAndRenewsIt() throws Exception {
        // an hour on, so that the weather another test of this class loaded has expired
        TimeUtils.setFixedNow(System.currentTimeMillis() + 3600000L);
        HomeScreenTestSupport.serveCurrent(serverDir, "21.5", "clear", "{\"mode\": \"no\"}", "0");
        startEngine();
        LocationWeather weather = engine.getModel().getLocation().weather;
        waitFor(() -> weather.current.getWeather().temperature.getValue() == 21.5f && weather.forecast.getFinishTime() != 0);
        waitFor(() -> engine.getModel().getMomentModel().weather.temperature.getValue() == 21.5f);
        assertEquals("clear", engine.getModel().getMomentModel().weather.sky.clouds.getValue());

        // maxAge 0: the app asks again 65 s after the download; the clocks are moved on by 70 s
        HomeScreenTestSupport.serveCurrent(serverDir, "-3.5", "overcast", "{\"mode\": \"no\"}", "1800");
        TimeUtils.setFixedNow(TimeUtils.getNow() + 70000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        waitFor(() -> engine.getModel().getMomentModel().weather.temperature.getValue() == -3.5f);
        assertEquals("overcast", engine.getModel().getMomentModel().weather.sky.clouds.getValue());
    }

    /**
     * The wallpaper's settings screen (the picker's "Settings") keeps what is changed on it; the
     * running wallpaper's sounds take the volume, and the screen shows it when opened again.
     */
    @Test
    public void settingsScreenSavesTheChanges() {
        startEngine();
        boolean darkGlass = WallpaperSettings.isDarkGlass();
        org.robolectric.android.controller.ActivityController<WallpaperSettingsActivity> controller =
                Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
        WallpaperSettingsActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.seekBar) != null);
        ViewGroup list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.title);
            if (title != null && "Dark glass".equals(title.getText().toString())) list.getChildAt(i).performClick();
        }
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(40);
        controller.pause();

        assertNotEquals(darkGlass, WallpaperSettings.isDarkGlass());
        assertEquals(0.4f, WallpaperSettings.getSoundVolume(), 0.001f);
        controller.stop().destroy();
        waitFor(() -> engine.getViewHolder().view.stage.getLandscape().getStageModel().soundManager.getVolume() == 0.4f);

        controller = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
        WallpaperSettingsActivity reopened = controller.get();
        waitFor(() -> reopened.findViewById(R.id.seekBar) != null);
        assertEquals(40, ((SeekBar) reopened.findViewById(R.id.seekBar)).getProgress());
        controller.pause().stop().destroy();
        assertEquals(0.4f, WallpaperSettings.getSoundVolume(), 0.001f);
    }

    /** Opened and left before home's place is known, the settings screen keeps the stored settings. */
    @Test
    public void settingsScreenKeepsStoredSettingsWhileHomeIsUnknown() {
        WallpaperSettings.setDarkGlass(true);
        // the home selection of setUp is passed on first, then home's place is made unknown
        shadowOf(Looper.getMainLooper()).idle();
        LocationInfo home = LocationInfoCollection.geti().get(HomeScreenTestSupport.HOME_ID);
        LocationInfoCollection.geti().remove(HomeScreenTestSupport.HOME_ID);
        org.robolectric.android.controller.ActivityController<WallpaperSettingsActivity> controller =
                Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
        waitFor(() -> controller.get().findViewById(R.id.seekBar) != null);
        controller.pause().stop().destroy();
        LocationInfoCollection.geti().put(home);
        assertTrue(WallpaperSettings.isDarkGlass());
    }

    /** A landscape file that cannot be imported does not leave the settings screen behind its progress dialog. */
    @Test
    public void failedLandscapeImportClosesTheProgressDialog() {
        org.robolectric.android.controller.ActivityController<WallpaperSettingsActivity> controller =
                Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
        WallpaperSettingsActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.seekBar) != null);
        activity.onLandscapeResult(Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", "content://nowhere/missing.yla"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitFor(() -> !dialog.isShowing());
        controller.pause().stop().destroy();
    }
}
