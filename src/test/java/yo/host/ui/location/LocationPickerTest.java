/*
 * Opens the location picker with London added to the recents and clicks London's row. It then
 * checks that the picker finishes with RESULT_OK and London's id under "locationId". London's info
 * is built from a sample server document and registered before the picker starts, so the picker
 * can list it.
 */
package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.R;
import yo.host.Host;
import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.location.organizer.LocationItem;
import yo.host.ui.location.organizer.LocationSearchView;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;

/**
 * Picking a location for another screen: the picker lists Home and the recent locations, and the
 * one picked is handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPickerTest {

    @Test
    public void pickedRecentLocationIsReturned() throws Exception {
        HostScreensTestSupport.loadHost();
        // A selected location is needed before the picker lists Home.
        HostScreensTestSupport.ensureSelectedLocationInfo();
        File doc = new File(getClass().getResource("/server/world/id/gn_2643743.json").toURI());
        // The "l" object of the London document becomes the location info.
        LocationInfo london = new LocationInfo(new ServerLocationInfo(new JSONObject(new String(Files.readAllBytes(doc.toPath()), "UTF-8")).getJSONObject("l")));
        LocationInfoCollection.geti().put(london);
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // Putting London in the recents is what makes the picker list it next to Home.
        manager.putToRecentsAndPurgeOld(london.getId());

        // setup() drives the activity through create, start and resume.
        LocationPickerActivity activity = Robolectric.buildActivity(LocationPickerActivity.class).setup().get();
        // The wait needs more than one item, so the recents must be listed and not just Home.
        HostScreensTestSupport.waitFor(() -> activity.findViewById(R.id.search_view_root) != null
                && ((LocationSearchView) activity.findViewById(R.id.search_view_root)).getItems().size() > 1);
        LocationSearchView searchView = activity.findViewById(R.id.search_view_root);
        LocationItem recent = null;
        // The loop keeps the last row with London's id; no match leaves null and fails the
        // assertion.
        for (LocationItem item : searchView.getItems()) {
            if (london.getId().equals(item.locationId)) recent = item;
        }
        assertNotNull(recent);

        // The click is dispatched through the view's signal, as a row tap would dispatch it.
        searchView.onItemClick.dispatch(recent);
        HostScreensTestSupport.waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The picked id comes back in the result intent under "locationId".
        assertEquals(london.getId(), shadowOf(activity).getResultIntent().getStringExtra("locationId"));
    }
}
