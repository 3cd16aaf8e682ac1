/*
 * Opens the main screen on one fixed place through the overridden placeToOpen and waits until the
 * photo landscape that the place's info names has been downloaded and shown.
 */
package yo.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A place whose info names a photo landscape as its own: London, one of the places the app knows
 * from its first start, names 1717. The main screen opened on it (as a widget or a notification
 * opens a place) downloads that landscape from the landscape server and shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacePhotoLandscapeTest extends MainScreenJobSetup {
    @Override
    protected String placeToOpen() {
        // A prefixed place id; per the class comment, the info for this place names landscape
        // 1717.
        return "gn:2643743";
    }

    @Test
    public void thePlacesPhotoLandscapeIsShown() {
        waitForPhotoLandscape("1717");
    }
}
