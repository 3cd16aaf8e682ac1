package yo.notification;

import static org.junit.Assert.assertTrue;
import static yo.widget.HomeScreenTestSupport.waitFor;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;

import yo.host.Host;
import yo.host.settings.ForecastFeatures;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LandscapeServer;
import yo.stub.server.StubServer;
import yo.widget.HomeScreenTestSupport;

/**
 * The new-landscapes notification: when the server lists a landscape for home that has not been
 * announced, the controller announces it (loading its thumbnail) and marks it as announced, so it
 * is not announced twice.
 */
@RunWith(RobolectricTestRunner.class)
public class NewLandscapesNotificationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private File serverDir;

    @Before
    public void setUp() throws Exception {
        serverDir = tmp.newFolder("server");
        server = HomeScreenTestSupport.startWithHome(serverDir);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void newLandscapeOfHomeIsAnnouncedOnce() throws Exception {
        ForecastFeatures.setLandscapeNotifications(true);
        String shortId = "oxford_park";
        LandscapeInfo landscape = new LandscapeInfo(LandscapeServer.resolvePhotoLandscapeUrl(shortId));
        landscape.setNotified(false);
        LandscapeInfoCollection.geti().put(landscape);
        LandscapeNotificationController controller = new LandscapeNotificationController(RuntimeEnvironment.getApplication());
        controller.start();

        // The server now lists the landscape for home.
        File doc = new File(serverDir, "world/id/gn_2640729.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(doc.toPath()), "UTF-8"));
        JSONObject item = new JSONObject().put("id", shortId).put("name", "Park").put("geoname_id", "2640729");
        JSONObject target = json.getJSONObject("l");
        target.put("landscapes", new JSONObject().put("l", new JSONArray().put(item)));
        Files.write(doc.toPath(), json.toString().getBytes("UTF-8"));
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(HomeScreenTestSupport.HOME_ID);
        request.clientItem = "app";
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, Host.getInstance().getModel().getLocationManager());
        task.start();
        waitFor(task::isFinished);

        waitFor(landscape::isNotified);
        assertTrue(Host.getInstance().getModel().getLocationManager().findLandscapesToNotifyAbout(HomeScreenTestSupport.HOME_ID).length == 0);
    }
}
