/*
 * Exercises the host's new-landscape notification end to end against the stub server. setUp starts
 * the server with home already set up through HomeScreenTestSupport. The test rewrites the served
 * info of home twice and reloads it each time with LocationInfoDownloadTask: first with one
 * landscape, then with two. Only the second landscape is newly listed, so the notification found
 * through waitFor must carry its thumbnail, and the location manager must report nothing left to
 * announce.
 */
package yo.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static yo.widget.HomeScreenTestSupport.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.Engine;
import yo.host.Host;
import yo.host.settings.ForecastFeatures;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.stub.server.StubServer;
import yo.widget.HomeScreenTestSupport;

/**
 * The new-landscapes notification: when the served info of home lists a landscape it did not list
 * before, the host's controller posts the notification with the landscape's thumbnail from the
 * landscape server, and marks it as announced, so it is not announced twice.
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
        // The server is null when setUp failed before it started.
        if (server != null) server.stop();
    }

    @Test
    public void aNewLandscapeOfHomeIsAnnouncedOnceWithItsThumbnail() throws Exception {
        // Turned on before the reloads, so the change they bring can be announced.
        ForecastFeatures.setLandscapeNotifications(true);
        // The server lists one landscape near home, then another one.
        serveHomeLandscapes("1001");
        // After the first reload lists 1001, this reload adds 1002 as the only landscape not
        // listed before.
        serveHomeLandscapes("1001", "1002");

        Context context = Engine.getInstance().getContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polled because the notification is posted only after work that follows the reload.
        waitFor(() -> shadowOf(nm).getNotification(31) != null);
        Bitmap picture = shadowOf(nm).getNotification(31).extras.getParcelable(Notification.EXTRA_PICTURE);
        // the served thumbnail (64 x 48) of the new one
        assertEquals(64, picture.getWidth());
        assertEquals(48, picture.getHeight());
        // Exactly one thumbnail request, and only for the landscape that was new.
        assertEquals(1, server.countRequests("/l/1002/thumb.jpg"));
        // An empty result means the new landscape is marked as announced, so a later reload would
        // not post it again.
        assertEquals(0, Host.getInstance().getModel().getLocationManager().findLandscapesToNotifyAbout(HomeScreenTestSupport.HOME_ID).length);
    }

    /** The served info of home lists the landscapes (of a nearby place), and the app reloads it. */
    private void serveHomeLandscapes(String... ids) throws Exception {
        // The stub server answers from serverDir, so rewriting this file changes the next answer
        // about home.
        File doc = new File(serverDir, "world/id/gn_2640729.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(doc.toPath()), "UTF-8"));
        JSONArray items = new JSONArray();
        // Each entry is built from its id alone; all entries share the same geoname_id.
        for (String id : ids) items.put(new JSONObject().put("id", id).put("name", "Park " + id).put("geoname_id", "2640730"));
        // The whole landscapes list is replaced, so the second call lists both ids rather than
        // adding one to the earlier list.
        json.getJSONObject("l").put("landscapes", new JSONObject().put("l", items));
        Files.write(doc.toPath(), json.toString().getBytes("UTF-8"));
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(HomeScreenTestSupport.HOME_ID);
        request.clientItem = "app";
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, Host.getInstance().getModel().getLocationManager());
        task.start();
        // Waits for the reload to finish, so the next rewrite cannot overlap with it.
        waitFor(task::isFinished);
    }
}
