/*
 * Stars London, the older recent, in the organizer and checks that it moves before Oxford. The
 * check covers both the rows shown and the manager's recent list. The Home is a distinct copy of
 * Oxford, so it is never one of the recents being ordered.
 */
package yo.host.ui.location;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.location.organizer.LocationSearchView;
import yo.lib.model.location.LocationInfo;

/**
 * Reordering locations in the organizer: a recent starred as a favorite moves up before the
 * other recents, in the list shown and in the locations kept.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationReorderTest extends LocationOrganizerJobSetup {
    @Test
    public void starredRecentMovesToTheTop() throws Exception {
        LocationInfo home = place("gn_2640729", "gn:4520760");
        LocationInfo london = place("gn_2643743");
        LocationInfo oxford = place("gn_2640729");
        // Putting London first and Oxford second leaves Oxford in front, since the latest put ends
        // up at index 0.
        manager().putToRecentsAndPurgeOld(london.getId());
        manager().putToRecentsAndPurgeOld(oxford.getId());
        assertEquals(0, manager().getRecentLocations().indexOf(oxford.getId()));

        LocationSearchView view = openOrganizer(home);
        // Item 0 is the Home row, so item 1 is the first recent.
        assertEquals(oxford.getId(), view.getItems().get(1).locationId);
        // An icon click on a row is the star action here.
        view.onIconClick.dispatch(row(view, london.getId()));
        // The reorder is waited for in the list, because it does not take effect at once.
        HostScreensTestSupport.waitFor(() -> london.getId().equals(view.getItems().get(1).locationId));

        // London now at 1 pushes Oxford to 2. In the manager, London is at 0 and Oxford at 1.
        assertEquals(oxford.getId(), view.getItems().get(2).locationId);
        assertEquals(0, manager().getRecentLocations().indexOf(london.getId()));
        assertEquals(1, manager().getRecentLocations().indexOf(oxford.getId()));
        closeOrganizer();
    }
}
