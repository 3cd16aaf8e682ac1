/*
 * Three tests on the settings screens, plus findRow, which the notification test also uses to find
 * a preference's tappable view by its title. The advanced test taps the "fun" switch and pauses
 * the activity before reading the store. The units test calls onPreferenceChange directly with a
 * temperature unit other than the current one, then pauses before reading the formatter's unit
 * system. The main test calls onPreferenceClick on "units" and reads the intent Robolectric
 * recorded as the next started activity.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import rs.lib.unit.UnitFormatter;
import yo.host.settings.GmtCorrectionStore;
import yo.host.ui.HostScreensTestSupport;

/**
 * Settings: a switch tapped on the advanced screen is stored when the screen is left; picking a
 * unit for one aspect makes the unit system "custom"; the main settings open the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /** The clickable row of the preference whose title is shown. */
    static View findRow(View root, CharSequence title) {
        // Depth-first search in which a TextView whose text equals the title marks the spot;
        // contentEquals compares characters, so a styled CharSequence matches too.
        if (root instanceof TextView && title.toString().contentEquals(((TextView) root).getText())) {
            View row = root;
            // Climbs while the parent has no click listener and returns that parent, so the result
            // is the nearest ancestor of the text that has a click listener.
            while (row.getParent() instanceof View && !((View) row.getParent()).hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            return (View) row.getParent();
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findRow(g.getChildAt(i), title);
                // The first match in child order wins, so of two rows with the same title the
                // earlier one is returned; null means no TextView below root carries the title.
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void advancedSwitchIsSavedWhenLeaving() {
        HostScreensTestSupport.loadHost();
        boolean before = GmtCorrectionStore.isFunEnabled();
        ActivityController<AdvancedActivity> controller = Robolectric.buildActivity(AdvancedActivity.class).setup();
        HostScreensTestSupport.waitFor(() -> controller.get().getFragment() != null && controller.get().getFragment().getView() != null);
        AdvancedActivity.AdvancedSettingsFragment fragment = (AdvancedActivity.AdvancedSettingsFragment) controller.get().getFragment();
        SwitchPreferenceCompat fun = fragment.findPreference("fun");
        // The switch starts from the stored value, so it is read first and its inverse is expected
        // after the tap.
        assertEquals(before, fun.isChecked());

        View row = findRow(fragment.getView(), fun.getTitle());
        assertNotNull(row);
        row.performClick();
        // The store is written when the screen is left, so the activity is paused before the store
        // is read.
        controller.pause();

        assertEquals(!before, GmtCorrectionStore.isFunEnabled());
    }

    @Test
    public void unitChangeMakesTheSystemCustom() {
        HostScreensTestSupport.loadHost();
        ActivityController<UnitsSettingsActivity> controller = Robolectric.buildActivity(UnitsSettingsActivity.class).setup();
        HostScreensTestSupport.waitFor(() -> controller.get().getFragment() != null);
        UnitsSettingsActivity.UnitsSettingsFragment fragment = (UnitsSettingsActivity.UnitsSettingsFragment) controller.get().getFragment();
        ListPreference temperature = fragment.findPreference("temperature");
        String other = null;
        // Keeps the last entry value that differs from the current one; with a single entry other
        // stays null and the assertion below fails.
        for (CharSequence v : temperature.getEntryValues()) {
            if (!v.toString().equals(temperature.getValue())) other = v.toString();
        }
        assertNotNull(other);
        // Calls the fragment's listener directly rather than through the list dialog; its boolean
        // answer is not checked.
        fragment.onPreferenceChange(temperature, other);
        controller.pause();

        // Changing one aspect's unit moves the system to the "custom" id, which must keep the
        // picked temperature unit.
        assertEquals("custom", UnitFormatter.getInstance().getUnitSystem().getId());
        assertEquals(other, UnitFormatter.getInstance().getUnitSystem().getUnitId("temperature"));
    }

    @Test
    public void mainSettingsOpenTheUnitsScreen() {
        HostScreensTestSupport.loadHost();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        HostScreensTestSupport.waitFor(() -> controller.get().getFragment() != null);
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment) controller.get().getFragment();
        fragment.onPreferenceClick(fragment.findPreference("units"));
        // getNextStartedActivity returns the intent passed to startActivity, so its component
        // names the screen that the click opens.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(UnitsSettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
