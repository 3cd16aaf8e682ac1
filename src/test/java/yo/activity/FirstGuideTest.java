/*
 * Drives the first-launch guide on the shared main-screen setup. It waits for the guide manager to
 * pick a guide and checks that it is the initial location search guide and running. It then hands
 * handleHomeSearch the result the search screen would return and waits until that guide reports
 * finished.
 */
package yo.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.activity.guide.Guide;
import yo.activity.guide.InitialLocationSearchGuide;
import yo.host.Host;
import yo.host.ui.HostScreensTestSupport;

/**
 * The guides: on the first launch, with no home picked yet, the main screen starts the initial
 * location search guide; picking the home in the search ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstGuideTest extends MainScreenJobSetup {
    @Test
    public void theFirstGuideAsksForTheHomeAndEndsWhenItIsPicked() {
        HostScreensTestSupport.waitFor(() -> fragment.getGuideManager().getCurrentGuide() != null);
        Guide guide = fragment.getGuideManager().getCurrentGuide();
        assertTrue(guide instanceof InitialLocationSearchGuide);
        assertTrue(guide.isRunning());

        // The location search answers with the picked place.
        Intent result = new Intent();
        result.putExtra("extraLocationId", Host.getInstance().getModel().getLocationManager().resolveHomeId());
        // The home id together with this flag make up the search result that the guide waits on.
        result.putExtra("initialHomeSearch", true);
        fragment.handleHomeSearch(result);
        HostScreensTestSupport.waitFor(guide::isFinished);
    }
}
