package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import yo.activity.guide.GuideController;
import yo.activity.guide.InitialLocationSearchGuide;
import yo.activity.guide.LandscapeCollectionGuide;
import yo.activity.guide.PhotoLandscapeGuide;
import yo.activity.guide.TimeSwipeGuide;
import yo.host.Host;
import yo.host.config.store.GuideRunStore;
import yo.host.model.settings.InspectorSettings;
import yo.host.settings.GmtCorrectionStore;
import yo.host.ui.HostScreensTestSupport;

/**
 * How GuideController picks the guides: after the first run's home search come the time swipe,
 * the inspector tutorial and the landscape collection, each when the one before is done; a timed
 * guide shows after five quiet seconds, and once shown it is not scheduled again.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidesTest extends MainScreenJobSetup {
    @Test
    public void theFirstRunGuidesFollowOneAnother() {
        GuideController guides = fragment.getGuideManager();
        HostScreensTestSupport.waitFor(() -> guides.getCurrentGuide() instanceof InitialLocationSearchGuide);
        Intent result = new Intent();
        result.putExtra("extraLocationId", Host.getInstance().getModel().getLocationManager().resolveHomeId());
        result.putExtra("initialHomeSearch", true);
        fragment.handleHomeSearch(result);
        HostScreensTestSupport.waitFor(() -> guides.getCurrentGuide() instanceof TimeSwipeGuide);

        // The time swipe tutorial done: the inspector's comes next and starts after its time.
        GmtCorrectionStore.setTutorialShown(true);
        HostScreensTestSupport.waitFor(() -> guides.getCurrentGuide() instanceof GuideController.InspectorGuide);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // The inspector used: the landscape collection guide follows.
        InspectorSettings.onInspectorAction();
        HostScreensTestSupport.waitFor(() -> guides.getCurrentGuide() instanceof LandscapeCollectionGuide);
    }

    @Test
    public void fromTheSecondLaunchThePermissionGuideAsksUntilItsWizardIsDone() {
        GuideController guides = fragment.getGuideManager();
        HostScreensTestSupport.waitFor(() -> guides.getCurrentGuide() instanceof InitialLocationSearchGuide);
        // The guides before it are done.
        GmtCorrectionStore.setTutorialShown(true);
        InspectorSettings.onInspectorAction();
        GmtCorrectionStore.markLandscapeOrganizerVisited();
        GmtCorrectionStore.setLaunchCount(2);
        Intent result = new Intent();
        result.putExtra("extraLocationId", Host.getInstance().getModel().getLocationManager().resolveHomeId());
        result.putExtra("initialHomeSearch", true);
        fragment.handleHomeSearch(result);
        HostScreensTestSupport.waitFor(() -> !(guides.getCurrentGuide() instanceof InitialLocationSearchGuide));
        assertEquals(null, guides.getCurrentGuide());

        GuideController next = new GuideController(fragment);
        next.startFirstGuide2();
        assertEquals("PermissionGuide", next.getCurrentGuide().getClass().getSimpleName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Its wizard asks; the user cancels it.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.cancel();
        HostScreensTestSupport.waitFor(() -> true);

        GuideController later = new GuideController(fragment);
        later.startFirstGuide2();
        assertTrue(later.getCurrentGuide() == null || !"PermissionGuide".equals(later.getCurrentGuide().getClass().getSimpleName()));
    }

    @Test
    public void aTimedGuideShowsAfterFiveQuietSecondsAndIsNotScheduledAgain() {
        GuideController guides = fragment.getGuideManager();
        HostScreensTestSupport.waitFor(() -> guides.getCurrentGuide() != null);
        assertNotEquals(-1, GuideRunStore.getNextRun(GuideRunStore.photoLandscapeGuideKey));
        Dialog before = ShadowDialog.getLatestDialog();
        guides.startGuide2(new PhotoLandscapeGuide(guides));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertSame(before, ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotEquals(before, offer);
        assertTrue(offer.isShowing());
        // GuideController offers it at a launch count from the next run on; -1 is never.
        assertEquals(-1, GuideRunStore.getNextRun(GuideRunStore.photoLandscapeGuideKey));
    }
}
