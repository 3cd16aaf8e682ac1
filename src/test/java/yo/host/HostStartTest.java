/*
 * Checks the host's start. The Robolectric application is the app's own, and loading the host
 * yields a model with a home location and preferences. Settings written through GmtCorrectionStore
 * land in the options JSON under "general", and ActivityLifecycleTracker handles an activity that
 * started before it was registered.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.host.settings.GmtCorrectionStore;
import yo.host.startup.AppConfig;
import yo.host.ui.HostScreensTestSupport;
import yo.lib.model.repository.Options;

/**
 * The start: the Application installs the Host; the first requestLoad reads the settings and
 * builds the model with a home location; settings written then are kept in the options tree. An
 * activity tracker registered after an activity started takes that activity's stop.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStartTest {

    @Test
    public void applicationStartsAndHostLoadsTheModel() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof YoWindowApplication);
        // Robolectric creates the application before the test body runs, so the Host is already
        // installed before any test code touches it.
        assertTrue(Host.isInitialized());

        HostScreensTestSupport.loadHost();

        Host host = Host.getInstance();
        AppConfig model = host.getModel();
        assertNotNull(model);
        assertNotNull(model.getLocationManager().resolveHomeId());
        assertNotNull(model.getLocation());
        assertNotNull(host.getPreferences());
        // The edition is unlimited, so the licence is unlocked and ads stay off.
        assertTrue(model.getLicenseManager().isUnlocked());
        assertFalse(model.getAdsController().isActive());
    }

    @Test
    public void launchCountAndClientIdAreStoredInTheOptions() {
        HostScreensTestSupport.loadHost();
        String clientId = GmtCorrectionStore.getClientId();
        assertNotNull(clientId);

        // Adding one makes the value differ from the stored one, so reading it back proves the
        // write rather than finding a leftover.
        long count = GmtCorrectionStore.getLaunchCount() + 1;
        GmtCorrectionStore.setLaunchCount(count);
        assertEquals(count, GmtCorrectionStore.getLaunchCount());
        // The same number must appear in the options tree under general.launch_count. optLong
        // yields 0 when the key is absent, so a missing write fails here.
        assertEquals(count, Options.getRead().getJson().optJSONObject("general").optLong("launch_count"));
    }

    @Test
    public void anActivityStartedBeforeTheTrackerStopsAsBackground() {
        // create().start() moves the activity to started before the tracker exists, so the tracker
        // never sees its onStart. The assertion checks that the later onStop alone still leaves
        // the state at STATE_BACKGROUND.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        ActivityLifecycleTracker tracker = new ActivityLifecycleTracker();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(tracker);
        activity.stop();
        assertEquals(ActivityLifecycleTracker.STATE_BACKGROUND, tracker.state);
    }
}
