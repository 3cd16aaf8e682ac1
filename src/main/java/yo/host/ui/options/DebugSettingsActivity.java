/*
 * Shows a debug options screen through a preference fragment built from XML. onStart copies
 * HostDebugOptions values into five switches and fills the minimal-hours list. onPause writes the
 * switches and the chosen hours back, then applies the Options write. Loading and saving both look
 * up preferences by key, so the keys here must match debug_settings.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import app.R;
import rs.lib.core.BuildFlags;
import rs.lib.locale.LocaleManager;
import yo.host.Host;
import yo.host.settings.HostDebugOptions;
import yo.lib.android.BaseActivity;
import yo.lib.model.repository.Options;

public class DebugSettingsActivity extends BaseActivity {

    public DebugSettingsActivity() {
        super(Host.getInstance().uiRunner, android.R.id.content);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        this.setTitle(LocaleManager.translate("Debug"));
    }

    @Override
    protected androidx.fragment.app.Fragment createFragment(Bundle savedInstanceState) {
        return new DebugSettingsFragment();
    }

    public static class DebugSettingsFragment extends BaseSettingsFragment {
        public DebugSettingsFragment() {
        }

        @Override
        protected void setupSettings(Bundle bundleSavedInstance) {
            this.addPreferencesFromResource(R.xml.debug_settings);
            this.canShowSettings();
        }

        private void canShowSettings() {
        }

        @Override
        public void onStart() {
            super.onStart();
            this.loadDebugSettings();
        }

        @Override
        public void onPause() {
            this.saveDebugSettings();
            super.onPause();
        }

        private void loadDebugSettings() {
            // One variable is reused for each switch lookup. Each key must exist in the XML, since
            // the result is used without a null check.
            SwitchPreferenceCompat dashboard = (SwitchPreferenceCompat)this.findPreference("fps_counter");
            dashboard.setChecked(HostDebugOptions.isFpsCounter());
            dashboard = (SwitchPreferenceCompat)this.findPreference("debug_panel");
            dashboard.setChecked(HostDebugOptions.isDebugPanel());
            dashboard = (SwitchPreferenceCompat)this.findPreference("parallax_panel");
            dashboard.setChecked(HostDebugOptions.ParallaxDebugOptions.isParallaxPanel());
            dashboard = (SwitchPreferenceCompat)this.findPreference("debug_visibility");
            dashboard.setChecked(HostDebugOptions.isDebugVisibility());
            dashboard = (SwitchPreferenceCompat)this.findPreference("do_not_lock_landscapes");
            dashboard.setChecked(HostDebugOptions.isDoNotLockLandscapes());
            // This row is shown only when logging is enabled in the build flags. It is still
            // loaded and saved when hidden.
            dashboard.setVisible(BuildFlags.loggingEnabled);
            // The stored number is turned into a string so it can be compared with the list's
            // string entry values.
            String minimalHours = "" + HostDebugOptions.getMinimalHours();
            CustomListPreference pref = (CustomListPreference)this.findPreference("minimal_hours_to_fill_screen");
            String[] hours = new String[19];

            // Fills 19 entries: i=0 gives "6" and i=18 gives "24". Entries and values are the same
            // array, so the label shown is the value stored.
            for(int i = 0; i < 19; ++i) {
                hours[i] = "" + (6 + i);
            }

            pref.setEntries(hours);
            pref.setEntryValues(hours);
            pref.setDialogTitle(LocaleManager.translate("Minimal hours to fill screen"));
            // The current stored hours become the default value rather than the selected value.
            pref.setDefaultValue(minimalHours);
        }

        private void saveDebugSettings() {
            SwitchPreferenceCompat dashboard = (SwitchPreferenceCompat)this.findPreference("fps_counter");
            HostDebugOptions.setFpsCounter(dashboard.isChecked());
            dashboard = (SwitchPreferenceCompat)this.findPreference("debug_panel");
            HostDebugOptions.setDebugPanel(dashboard.isChecked());
            dashboard = (SwitchPreferenceCompat)this.findPreference("parallax_panel");
            HostDebugOptions.ParallaxDebugOptions.setParallaxPanel(dashboard.isChecked());
            dashboard = (SwitchPreferenceCompat)this.findPreference("debug_visibility");
            HostDebugOptions.setDebugVisibility(dashboard.isChecked());
            dashboard = (SwitchPreferenceCompat)this.findPreference("do_not_lock_landscapes");
            HostDebugOptions.setDoNotLockLandscapes(dashboard.isChecked());
            ListPreference hoursPref = (ListPreference)this.findPreference("minimal_hours_to_fill_screen");
            // If nothing has been chosen, the value is null and the stored hours stay unchanged.
            // parseInt cannot fail on values from the 6 to 24 list.
            if (hoursPref != null && hoursPref.getValue() != null) {
                String hours = hoursPref.getValue();
                HostDebugOptions.setMinimalHours(Integer.parseInt(hours));
            }

            // Commits the pending Options writes made above.
            Options.getWrite().apply();
            Options.getWrite().apply();
        }
    }
}
