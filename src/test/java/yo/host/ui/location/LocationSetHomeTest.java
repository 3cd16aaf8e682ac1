/*
 * Changes the Home from the organizer's Home row when the app has no location access. The test
 * taps "Change Home", searches "oxford" and picks the first result. It then waits until Home is
 * selected and the fixed Home is Oxford, and checks that London, the old fixed Home, went to the
 * recents.
 */
package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.location.organizer.LocationItem;
import yo.host.ui.location.organizer.LocationSearchView;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;

/**
 * Setting Home in the location organizer: without location access, the Home row's "Change Home"
 * makes the next place found the fixed Home, the old Home goes to the recents, and the main
 * screen then shows Home.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSetHomeTest extends LocationOrganizerJobSetup {
    @Test
    public void changeHomeMakesTheFoundPlaceTheHome() throws Exception {
        LocationInfo london = place("gn_2643743");

        // London is fixed as Home before the organizer opens.
        LocationSearchView view = openOrganizer(london);
        LocationItem home = view.getHomeItem();
        // Both flags must be set, so the Home row shows the current location control and accepts a
        // tap on it.
        assertTrue(home.showCurrentLocation && home.currentLocationClickable);
        // Without location access, this tap is the "Change Home" action, which makes the next
        // picked place the Home.
        view.onUseCurrentClick.dispatch(home);
        view.setText("oxford");
        // typing waits half a second before it asks the server
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Rows with a null id are skipped; the wait holds until the first row is a found place.
        HostScreensTestSupport.waitFor(() -> !view.getItems().isEmpty() && view.getItems().get(0).locationId != null);
        LocationItem oxford = view.getItems().get(0);
        assertTrue(oxford.locationId, oxford.locationId.endsWith("2640729"));
        view.onItemClick.dispatch(oxford);
        // Both the selection and the fixed Home change, so the wait needs both to hold.
        HostScreensTestSupport.waitFor(() -> Location.ID_HOME.equals(manager().getSelectedId()) && manager().getFixedHomeId().endsWith("2640729"));

        // Resolving Home gives the fixed Home, since no current location is available.
        assertEquals(manager().getFixedHomeId(), manager().resolveHomeId());
        assertTrue(manager().hasRecent(london.getId()));
    }
}
