/*
 * Runs location search against a stub server started in a temporary folder. The first test
 * searches "oxford", clicks the first of the two results, and checks the returned id and the
 * stored info. The second test clicks a result whose info the server lacks, waits for the error
 * view, and then writes that info into the server's folder. It then retries and expects the search
 * to finish with that place's id.
 */
package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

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
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.lib.model.location.LocationInfoCollection;
import yo.stub.server.StubServer;

/**
 * Location search: a search lists the places the server finds; picking one loads its info from
 * the server and ends the search with its id, ready to be added to the locations.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchTest {
    /**
     * The folder is recreated for each test and holds the stub server's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The server is kept in a field so tearDown can stop it when a test fails.
     */
    private StubServer server;

    @After
    public void tearDown() {
        // The server is null when a test fails before starting it.
        if (server != null) server.stop();
    }

    @Test
    public void searchAndPickAPlace() throws Exception {
        server = HostScreensTestSupport.startServer(tmp.newFolder("server"));
        HostScreensTestSupport.loadHost();

        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, "oxford");
        // The server url extra points the search at the stub instead of the default server.
        intent.putExtra("extraServerUrl", server.getUrl());
        ActivityController<LocationSearchActivity> controller = Robolectric.buildActivity(LocationSearchActivity.class, intent).setup();
        LocationSearchActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.search_list);
        // The stub answers "oxford" with exactly two places.
        HostScreensTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);

        // Row 0 is Oxford, England, whose info the server has.
        shadowOf(list).performItemClick(0);
        HostScreensTestSupport.waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String locationId = shadowOf(activity).getResultIntent().getStringExtra("extraLocationId");
        // The id is used as the failure message; it must end with Oxford's geoname id.
        assertTrue(locationId, locationId.endsWith("2640729"));
        // Picking a place stores its info, so the collection holds it.
        assertNotNull(LocationInfoCollection.geti().get(locationId));
    }

    @Test
    public void placeWhoseInfoFailedIsPickedOnRetry() throws Exception {
        // The folder is kept so the server's files can be changed while it runs.
        File dir = tmp.newFolder("server");
        server = HostScreensTestSupport.startServer(dir);
        HostScreensTestSupport.loadHost();

        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, "oxford");
        intent.putExtra("extraServerUrl", server.getUrl());
        LocationSearchActivity activity = Robolectric.buildActivity(LocationSearchActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.search_list);
        HostScreensTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);

        // the server has no info of Oxford, Ohio yet
        shadowOf(list).performItemClick(1);
        // A failed info load shows the error view along with a retry button.
        HostScreensTestSupport.waitFor(() -> activity.findViewById(R.id.errorView).getVisibility() == View.VISIBLE);
        View retry = activity.findViewById(R.id.retryButton);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // The missing document is made by copying Oxford's and replacing every "2640729" with
        // "4520760".
        String doc = new String(Files.readAllBytes(new File(dir, "world/id/gn_2640729.json").toPath()), "UTF-8");
        Files.write(new File(dir, "world/id/gn_4520760.json").toPath(), doc.replace("2640729", "4520760").getBytes("UTF-8"));
        retry.performClick();
        // Retry reloads the info and now succeeds, so the search finishes.
        HostScreensTestSupport.waitFor(activity::isFinishing);
        assertEquals("gn:4520760", shadowOf(activity).getResultIntent().getStringExtra("extraLocationId"));
    }
}
