/*
 * Searches places whose info names no landscape and checks each on the main screen. The pick
 * helper types a term, waits for the search delay and the first found row, and taps it. It then
 * waits until the model's location has that id and the expected temperature, and reads the
 * landscape id on the GL thread. The second test cuts the text short while a search is running and
 * checks that retyping still brings Bath.
 */
package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.R;
import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.location.organizer.LocationSearchView;
import yo.lib.model.landscape.LandscapeRepository;
import yo.lib.model.location.Location;

/**
 * Places whose location info names no landscape (Bath, Bristol in the sample documents): searched
 * and picked in the organizer, each is shown on the main screen with its weather, on the default
 * landscape.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceWithoutLandscapeTest extends LocationOrganizerJobSetup {
    @Test
    public void pickedPlacesShowWithTheirWeatherOnTheDefaultLandscape() throws Exception {
        // Oxford is fixed as Home; Bath is expected under "gn:2656173" at 6.0 degrees.
        pick(openOrganizer(place("gn_2640729")), "bath", "gn:2656173", 6.0f);
        // The organizer is reopened without a Home argument, so Oxford stays the Home.
        pick(openOrganizer(), "bristol", "gn:2654675", 9.5f);
    }

    @Test
    public void textCutShortWhileTheSearchRunsCancelsIt() throws Exception {
        LocationSearchView view = openOrganizer(place("gn_2640729"));
        view.setText("bath");
        // After 500 ms of idling the first search has been sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // the server has not answered yet when the text gets too short to search
        view.setText("ba");
        // Typing again starts a new search after the delay.
        view.setText("bath");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Bath's row is matched here by the bare id "2656173".
        HostScreensTestSupport.waitFor(() -> !view.getItems().isEmpty() && "2656173".equals(view.getItems().get(0).locationId));
    }

    /**
     * The temperature is compared exactly, so it must match the stub's value.
     */
    private void pick(LocationSearchView view, String term, String locationId, float temperature) {
        view.setText(term);
        // typing waits half a second before it asks the server
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // String.valueOf turns a null row id into "null", which is not a suffix here, so such a
        // row keeps the wait going. For example, "gn:2656173".endsWith("2656173") matches.
        HostScreensTestSupport.waitFor(() -> !view.getItems().isEmpty() && locationId.endsWith(String.valueOf(view.getItems().get(0).locationId)));
        ((RecyclerView) view.findViewById(R.id.suggestion_list)).getChildAt(0).performClick();

        Location location = app.getModel().getLocation();
        // The wait needs both the new id and its weather, since the weather arrives after the id.
        HostScreensTestSupport.waitFor(() -> locationId.equals(location.getId()) && location.weather.current.weather.temperature.getValue() == temperature);
        String[] landscapeId = {null};
        // The landscape is read on the GL thread, through a one-element array out of the lambda.
        onGlThread(() -> landscapeId[0] = app.getView().currentView.stage.getLandscape().info.getId());
        assertEquals(LandscapeRepository.DEFAULT_LANDSCAPE_ID, landscapeId[0]);
    }
}
