package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yo.widget.HomeScreenTestSupport.waitFor;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.stub.server.StubServer;
import yo.widget.HomeScreenTestSupport;

/**
 * The live wallpaper, started through its service, draws the landscape of the home location on
 * its GL thread and follows the home screen's pages with its pan.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private Wallpaper.WallpaperEngine engine;

    @Before
    public void setUp() throws Exception {
        server = HomeScreenTestSupport.startWithHome(tmp.newFolder("server"));
    }

    @After
    public void tearDown() {
        if (engine != null) engine.onDestroy();
        if (server != null) server.stop();
    }

    @Test
    public void engineDrawsTheHomeLandscape() {
        Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
        engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        engine.onVisibilityChanged(true);

        waitFor(() -> engine.getViewHolder().view != null
                && engine.getViewHolder().view.stage.getLandscape() != null);
        assertEquals(HomeScreenTestSupport.HOME_ID, engine.getModel().getLocation().getResolvedId());
        assertTrue(engine.getViewHolder().getLandscapeModel().getWidth() > 0);
        assertTrue(!engine.isPaused());

        engine.onVisibilityChanged(false);
        assertTrue(engine.isPaused());
    }
}
