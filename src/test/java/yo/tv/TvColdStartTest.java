/*
 * Starts TvActivity with only the stub server running and the host not loaded. It then waits until
 * its landscape screen finishes initializing and checks that its GL thread draws.
 */
package yo.tv;

import static yo.host.ui.HostScreensTestSupport.waitFor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.R;
import yo.host.ui.HostScreensTestSupport;
import yo.stub.server.StubServer;

/**
 * The TV edition started as a TV's launcher starts it, before anything loaded the host: its screen
 * comes up and its landscape draws (the screen's sound volume is read once the host has loaded).
 */
@RunWith(RobolectricTestRunner.class)
public class TvColdStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @After
    public void tearDown() {
        // isSpecialDevice is static, so it is put back for tests that run later in the same
        // process.
        rs.lib.DisplayConfig.isSpecialDevice = false;
        if (server != null) server.stop();
    }

    @Test
    public void tvStartsBeforeTheHostIsLoaded() throws Exception {
        server = HostScreensTestSupport.startServer(tmp.newFolder());
        // There is no loadHost call before this, so the activity itself must bring the host up.
        ActivityController<TvActivity> controller = Robolectric.buildActivity(TvActivity.class).setup();
        TvRootFragment root = (TvRootFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        app.AppController screen = root.getContentFragment().getScreen();
        // Initialized and done preloading means the landscape is in place to be drawn.
        waitFor(() -> screen.isInitialized() && !screen.isPreloading());
        HostScreensTestSupport.assertGlThreadDraws(screen.getThreadController());
        controller.pause().stop();
    }
}
