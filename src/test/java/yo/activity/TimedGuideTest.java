/*
 * A timed guide is started on the main screen, and the looper clock is advanced past its delay.
 * The test checks that no dialog appears at four seconds and that a new one is showing at six. It
 * then checks that the stored next run for that guide has become -1. A second test starts the
 * new-landscapes guide at once, presses its hint button on the GL thread and expects the landscape
 * organizer to open.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import yo.activity.guide.GuideController;
import yo.activity.guide.NewLandscapesGuide;
import yo.activity.guide.PhotoLandscapeGuide;
import yo.app.hud.LandscapeGuideHelper;
import yo.host.config.store.GuideRunStore;
import yo.host.ui.HostScreensTestSupport;

/**
 * A timed guide (here the photo landscape one) shows after five quiet seconds, and once shown
 * GuideController does not schedule it again.
 */
@RunWith(RobolectricTestRunner.class)
public class TimedGuideTest extends MainScreenJobSetup {
    @Test
    public void aTimedGuideShowsAfterFiveQuietSecondsAndIsNotScheduledAgain() {
        GuideController guides = fragment.getGuideManager();
        // Waits until the controller has picked a guide of its own, so the startup scheduling is
        // done before the stored run and the latest dialog are read.
        HostScreensTestSupport.waitFor(() -> guides.getCurrentGuide() != null);
        // Before the guide shows, a next run is still stored for it.
        assertNotEquals(-1, GuideRunStore.getNextRun(GuideRunStore.photoLandscapeGuideKey));
        Dialog before = ShadowDialog.getLatestDialog();
        guides.startGuide2(new PhotoLandscapeGuide(guides));

        // Four seconds is under the five-second delay, so the latest dialog must still be the one
        // captured before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertSame(before, ShadowDialog.getLatestDialog());
        // Two more seconds brings the total to six, past the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotEquals(before, offer);
        assertTrue(offer.isShowing());
        // GuideController offers it at a launch count from the next run on; -1 is never.
        assertEquals(-1, GuideRunStore.getNextRun(GuideRunStore.photoLandscapeGuideKey));
    }

    @Test
    public void tappingTheNewLandscapesHintOpensTheOrganizer() {
        GuideController guides = fragment.getGuideManager();
        NewLandscapesGuide guide = new NewLandscapesGuide(guides);
        // The looper clock is not advanced in this test, so the hint has to come up without
        // waiting out a delay.
        guide.startImmediately = true;
        guides.startGuide2(guide);
        LandscapeGuideHelper hint = app.getView().currentView.getForecastHolder().getAdHolder();
        // Pressing before the hint has its controller would dispatch to a button that is not yet
        // tied to the guide.
        HostScreensTestSupport.waitFor(() -> hint.getGuideController() != null);
        onGlThread(() -> hint.getButton().pressEvent.dispatch(null));
        // This condition holds at once, so the call only gives the helper's wait one pass before
        // the organizer is checked.
        HostScreensTestSupport.waitFor(() -> true);
        assertNotNull(landscapeOrganizer());
    }
}
