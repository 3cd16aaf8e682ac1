/*
 * Opens each overflow menu entry in turn on the shared main-screen setup and checks what it leads
 * to. List items are tapped by their adapter ids through clickMenuItem. The alarm and surprise
 * header buttons are clicked directly in a freshly shown popup. The organizer item is checked by
 * the fragment it puts in the child container. Started activities are read off the application
 * shadow's queue in order, so each check consumes the intent its own click produced.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.R;
import yo.host.ui.HostScreensTestSupport;
import yo.host.ui.alarm.AlarmListActivity;
import yo.host.ui.landscape.LandscapeOrganizerFragment;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.radar.RadarActivity;

/**
 * The overflow menu's items open their screens: weather settings, settings, the radar (this
 * edition is unlocked, so no paid-feature dialog), the alarm list and the surprises from the header
 * buttons, and the landscape organizer in the main screen's own container.
 */
@RunWith(RobolectricTestRunner.class)
public class OverflowMenuItemsTest extends MainScreenJobSetup {
    @Test
    public void eachItemOpensItsScreen() {
        // Empties the started-activity queue first, so the first check does not read an intent
        // left over from the launch.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the start opened
        }
        assertOpens(20, WeatherSettingsActivity.class);
        assertOpens(1, SettingsActivity.class);
        assertOpens(12, RadarActivity.class);

        fragment.getClockController().showMenu();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.alarm).performClick();
        assertStarted(AlarmListActivity.class);
        // The alarm button closes the menu, so the menu is shown again before the surprise button
        // is clicked.
        assertTrue(!menu.isShowing());
        fragment.getClockController().showMenu();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.surprise).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Dismissed so the dialog is no longer showing when the organizer is opened.
        ShadowDialog.getLatestDialog().dismiss();

        clickMenuItem(17);
        HostScreensTestSupport.waitFor(() -> fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container) != null);
        assertTrue(fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container) instanceof LandscapeOrganizerFragment);
    }

    private void assertOpens(long item, Class<?> screen) {
        clickMenuItem(item);
        assertStarted(screen);
    }

    private static void assertStarted(Class<?> screen) {
        // Reads only the next started intent, so an extra activity started by an earlier click
        // would fail this check.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not started", started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }
}
