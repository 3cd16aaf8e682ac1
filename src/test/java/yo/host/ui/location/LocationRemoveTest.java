/*
 * Removes London from the organizer's recents and checks that it is gone for good, in the manager
 * and in a reopened organizer. Oxford is checked to stay. The Home is the Oxford document under
 * another id, so Home and the recents are distinct rows.
 */
package yo.host.ui.location;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.host.ui.location.organizer.LocationSearchView;
import yo.lib.model.location.LocationInfo;

/**
 * Removing a location in the organizer: the swiped-away recent leaves the locations for good, and
 * the others stay.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationRemoveTest extends LocationOrganizerJobSetup {
    @Test
    public void swipedRecentIsRemoved() throws Exception {
        // The second id makes this Home a place distinct from the Oxford recent below.
        LocationInfo home = place("gn_2640729", "gn:4520760");
        LocationInfo oxford = place("gn_2640729");
        LocationInfo london = place("gn_2643743");
        manager().putToRecentsAndPurgeOld(oxford.getId());
        manager().putToRecentsAndPurgeOld(london.getId());

        LocationSearchView view = openOrganizer(home);
        // The row's position in the items is the index the removal signal takes.
        int row = view.getItems().indexOf(row(view, london.getId()));
        // Only a removable row can be swiped away.
        assertTrue(view.getItems().get(row).removable);
        // what the list reports when the row is swiped away
        view.onItemRemoved.dispatch(row);
        // The organizer is closed before the manager is checked.
        closeOrganizer();

        assertFalse(manager().hasRecent(london.getId()));
        assertTrue(manager().hasRecent(oxford.getId()));
        // Reopening without a Home argument keeps the fixed Home and rebuilds the rows; London
        // must have no row.
        assertNull(row(openOrganizer(), london.getId()));
        closeOrganizer();
    }
}
