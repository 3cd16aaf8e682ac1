/*
 * Walks GuideController through a whole startup sequence in a single test. Each guide is moved
 * along by setting the stored flag or doing the action that the next guide depends on, then
 * waiting for getCurrentGuide to change type. Because the host loads only once per JVM, the later
 * launch is built by raising the stored launch count and creating fresh GuideController instances
 * on the same fragment, instead of relaunching. The main looper is advanced in six-second steps
 * where a guide only shows after a delay.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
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
import yo.activity.guide.TimeSwipeGuide;
import yo.host.Host;
import yo.host.model.settings.InspectorSettings;
import yo.host.settings.GmtCorrectionStore;
import yo.host.ui.HostScreensTestSupport;

/**
 * How GuideController picks the guides: after the first run's home search come the time swipe,
 * the inspector tutorial and the landscape collection, each when the one before is done; from the
 * second launch the location permission guide, until its wizard is done (TimedGuideTest: when a
 * timed guide shows). The host is loaded once a JVM, so each class holds one such run.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidesTest extends MainScreenJobSetup {
    @Test
    public void theStartupGuidesComeInTurn() {
        GuideController guides = fragment.getGuideManager();
        // The egg hunt's welcome, which comes first around Easter, counts as seen.
        fragment.getAppViewController().getView().mainView.yoStage.getModel().eggHuntModel.welcomeSeen = true;
        HostScreensTestSupport.waitFor(() -> guides.getCurrentGuide() instanceof InitialLocationSearchGuide);
        // The showcase check of the start finds the served landscapes new; here they count as seen.
        HostScreensTestSupport.waitFor(() -> GmtCorrectionStore.getBoolean("new_landscapes_notification_pending", false));
        // Waiting for the flag first means the start's check has already set it; clearing it
        // before that check would just be overwritten.
        GmtCorrectionStore.setBoolean("new_landscapes_notification_pending", false);
        Intent result = new Intent();
        result.putExtra("extraLocationId", Host.getInstance().getModel().getLocationManager().resolveHomeId());
        result.putExtra("initialHomeSearch", true);
        fragment.handleHomeSearch(result);
        HostScreensTestSupport.waitFor(() -> guides.getCurrentGuide() instanceof TimeSwipeGuide);

        // The time swipe tutorial done: the inspector's comes next and starts after its time.
        GmtCorrectionStore.setTutorialShown(true);
        HostScreensTestSupport.waitFor(() -> guides.getCurrentGuide() instanceof GuideController.InspectorGuide);
        // Advances the main looper's clock so the inspector guide's delayed start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // The inspector used: the landscape collection guide follows.
        InspectorSettings.onInspectorAction();
        HostScreensTestSupport.waitFor(() -> guides.getCurrentGuide() instanceof LandscapeCollectionGuide);

        // A later launch, from the second on, with the landscapes seen: the permission guide asks...
        GmtCorrectionStore.markLandscapeOrganizerVisited();
        // Both values are set before the new controller is built, so its pick sees a visited
        // organizer and a launch count of 2.
        GmtCorrectionStore.setLaunchCount(2);
        GuideController next = new GuideController(fragment);
        next.startFirstGuide2();
        assertEquals("PermissionGuide", next.getCurrentGuide().getClass().getSimpleName());
        // The permission guide's dialog only appears after a delay, hence the idle before reading
        // the latest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // ...until its wizard is done, here cancelled.
        ask.cancel();
        HostScreensTestSupport.waitFor(() -> true);
        GuideController later = new GuideController(fragment);
        later.startFirstGuide2();
        // Passes either when no guide is picked or when any guide other than the permission one is
        // picked.
        assertTrue(later.getCurrentGuide() == null || !"PermissionGuide".equals(later.getCurrentGuide().getClass().getSimpleName()));
    }
}
