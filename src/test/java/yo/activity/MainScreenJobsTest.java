package yo.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.R;
import yo.host.Host;
import yo.host.ui.HostScreensTestSupport;
import yo.stub.server.StubServer;

/**
 * The jobs of the main screen, each started as the user starts it once the landscape of the
 * intent's location is on the stage (set up as in MainScreenTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainFragment fragment;
    private RewardedVideoController app;

    @Before
    public void openMainScreen() throws Exception {
        server = HostScreensTestSupport.startServer(folder.newFolder());
        HostScreensTestSupport.loadHost();
        String homeId = Host.getInstance().getModel().getLocationManager().resolveHomeId();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("locationId", homeId);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        HostScreensTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.dock) != null);
        fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dock);
        app = fragment.getAppViewController();
        HostScreensTestSupport.waitFor(() -> app.isInitialized() && !app.isPreloading());
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.stop();
    }

    @Test
    public void theOverflowMenusRefreshAsksTheServerForTheWeatherAgain() {
        System.out.println("REQS " + server.getRequests() + " loc=" + app.getModel().getLocation().getId() + " res=" + app.getModel().getLocation().getResolvedId()+ " home=" + Host.getInstance().getModel().getLocationManager().resolveHomeId());
        yo.lib.model.weather.WeatherLoadTask t = app.getModel().getLocation().weather.current.reload(true);
        System.out.println("TASK " + t + " " + (t == null ? "" : t.getRequest().getLocationId() + " " + t.isRunning()+ " " + t.isFinished() + " " + t.getError()));
        try { Thread.sleep(3000); } catch (Exception e) {}
        System.out.println("REQS2 " + server.getRequests()+ " " + (t == null ? "" : t.getRequest().getLocationId() + " " + t.isRunning()+ " " + t.isFinished() + " " + t.getError()));
        HostScreensTestSupport.waitFor(() -> server.countRequests("weather") > 0);
        int before = server.countRequests("weather");
        fragment.getClockController().showMenu();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(menu);
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.refresh).performClick();
        assertTrue(!menu.isShowing());
        HostScreensTestSupport.waitFor(() -> server.countRequests("weather") > before);
    }
}
