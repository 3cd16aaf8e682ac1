/*
 * Loads the host, remembers the stored notification flag and opens the notification settings. It
 * then clicks the on-screen row of the "show" switch, as a user tap would. With no pause or stop
 * of the activity, the stored flag must already be flipped, and the enabled state of
 * "show_forecast" must match the new value.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;

import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import yo.host.settings.ForecastFeatures;
import yo.host.ui.HostScreensTestSupport;

/**
 * The ongoing notification's switch is stored at once and turns the notification's options on or
 * off (a class of its own: the host, loaded once a JVM, keeps the first test's application).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    @Test
    public void ongoingNotificationSwitchIsSavedAndSwitchesItsOptions() {
        HostScreensTestSupport.loadHost();
        boolean before = ForecastFeatures.isNotificationEnabled();
        ActivityController<NotificationSettingsActivity> controller = Robolectric.buildActivity(NotificationSettingsActivity.class).setup();
        // The click needs the fragment's view inflated, not only the fragment attached, so both
        // are awaited.
        HostScreensTestSupport.waitFor(() -> controller.get().getFragment() != null && controller.get().getFragment().getView() != null);
        NotificationSettingsActivity.NotificationSettingsFragment fragment = (NotificationSettingsActivity.NotificationSettingsFragment) controller.get().getFragment();
        SwitchPreferenceCompat show = fragment.findPreference("show");
        // findRow returns the clickable row that holds the switch's title, so performClick goes
        // through the preference's own click handling.
        SettingsScreensTest.findRow(fragment.getView(), show.getTitle()).performClick();

        // saved at once, and the options of the notification follow the switch
        assertEquals(!before, ForecastFeatures.isNotificationEnabled());
        // Comparing with !before makes the test hold whichever way the flag started.
        assertEquals(!before, fragment.findPreference("show_forecast").isEnabled());
    }
}
