package yo.widget;

import java.io.File;

import yo.host.Host;
import yo.host.ui.HostScreensTestSupport;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.stub.server.StubServer;

/**
 * What the home-screen tests share: the server stand-in with the sample documents, the host loaded
 * as the app loads it, and Oxford (whose weather the documents hold) as the home location.
 */
public final class HomeScreenTestSupport {
    public static final String HOME_ID = "gn:2640729";

    private HomeScreenTestSupport() {
    }

    public static StubServer startWithHome(File dir) throws Exception {
        StubServer server = HostScreensTestSupport.startServer(dir);
        HostScreensTestSupport.loadHost();
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        if (LocationInfoCollection.geti().get(HOME_ID) == null) {
            ServerLocationInfoRequest request = new ServerLocationInfoRequest(HOME_ID);
            request.clientItem = "app";
            LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, lm);
            task.start();
            waitFor(task::isFinished);
        }
        lm.selectHomeLocation(LocationInfoCollection.geti().get(HOME_ID));
        lm.apply();
        return server;
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) {
        HostScreensTestSupport.waitFor(condition);
    }
}
