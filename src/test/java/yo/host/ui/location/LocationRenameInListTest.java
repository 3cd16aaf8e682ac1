/*
 * Renames a recent from the organizer. The test taps the row's info button, which starts the
 * properties screen for a result. It builds that screen from the started intent, renames there,
 * and hands its result back to the organizer's activity. It then checks that the same row shows
 * the new title.
 */
package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.R;
import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.location.organizer.LocationSearchView;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.model.location.LocationInfo;

/**
 * Renaming a location from the organizer: its row's info button opens the location's properties,
 * and once renamed there the row shows the new name.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationRenameInListTest extends LocationOrganizerJobSetup {
    @Test
    public void renamedRecentShowsItsNewName() throws Exception {
        LocationInfo london = place("gn_2643743");
        manager().putToRecentsAndPurgeOld(london.getId());
        // Oxford is the fixed Home; London is the recent to rename.
        LocationSearchView view = openOrganizer(place("gn_2640729"));
        RecyclerView list = view.findViewById(R.id.suggestion_list);
        // The row's item index is also used as its child index in the RecyclerView, which assumes
        // the rows are laid out in item order.
        int row = view.getItems().indexOf(row(view, london.getId()));
        list.getChildAt(row).findViewById(R.id.info_button).performClick();
        HostScreensTestSupport.waitFor(() -> true);

        // The info button starts the properties screen for a result; its intent is reused both to
        // build that screen and to deliver the result.
        Intent properties = shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent;
        LocationPropertiesActivity activity = Robolectric.buildActivity(LocationPropertiesActivity.class, properties).setup().get();
        HostScreensTestSupport.waitFor(() -> activity.getFragment() != null && activity.getFragment().getView() != null);
        LocationPropertiesTest.rename(activity, "Greater London");
        activity.onBackPressed();
        // The properties screen's result code and intent are passed back to the organizer's
        // activity as if that screen had returned.
        shadowOf(fragment.getActivity()).receiveResult(properties, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        HostScreensTestSupport.waitFor(() -> true);

        // The title is read again from the same child position after the result is handled.
        assertEquals("Greater London", ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString());
    }
}
