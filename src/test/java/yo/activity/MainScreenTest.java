package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.R;
import yo.host.Host;
import yo.host.ui.HostScreensTestSupport;
import yo.stub.server.StubServer;

/**
 * The main screen: the launcher activity puts the main fragment into its dock once the host has
 * loaded, with the landscape's content area and the controller for the location asked by the
 * intent.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void launcherShowsTheMainFragmentForTheIntentsLocation() throws Exception {
        StubServer server = HostScreensTestSupport.startServer(folder.newFolder());
        try {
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
            assertEquals(homeId, fragment.getAppViewController().input.locationId);
        } finally {
            server.stop();
        }
    }
}
