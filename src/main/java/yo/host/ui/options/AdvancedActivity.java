/*
 * Hosts a preference fragment for advanced options. setupSettings builds the screen from XML and
 * replaces titles with translations. onStart copies stored values into the switches and hides rows
 * based on the license lock and a feature flag. onPause writes the switches back and applies the
 * Options write. Clicking the report or advertising row finishes the activity with a result code
 * for the caller.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.R;
import rs.lib.locale.LocaleManager;
import yo.host.FeatureFlags;
import yo.host.Host;
import yo.host.startup.LicenseManager;
import yo.host.settings.GmtCorrectionStore;
import yo.host.settings.HostDebugOptions;
import yo.lib.android.BaseActivity;
import yo.lib.model.repository.Options;

public class AdvancedActivity extends BaseActivity {

    public AdvancedActivity() {
        // Unlike AboutActivity, this passes android.R.id.content along with the runner and
        // supplies its screen through createFragment instead of setContentView.
        super(Host.getInstance().uiRunner, android.R.id.content);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        this.setTitle(LocaleManager.translate("Advanced"));
    }

    @Override
    protected androidx.fragment.app.Fragment createFragment(Bundle savedInstanceState) {
        return new AdvancedSettingsFragment();
    }

    public static class AdvancedSettingsFragment extends BaseSettingsFragment {
        public AdvancedSettingsFragment() {
        }

        @Override
        protected void setupSettings(Bundle bundle) {
            this.addPreferencesFromResource(R.xml.advanced_settings);
            PreferenceScreen preferenceScreen = (PreferenceScreen) this.findPreference("root");
            Preference funPreference = this.findPreference("fun");
            funPreference.setTitle((CharSequence) LocaleManager.translate("I want to have fun"));
            funPreference.setSummary(LocaleManager.translate("Enable surprises"));
            Preference exitConfirmationPreference = this.findPreference("exit_confirmation");
            exitConfirmationPreference.setTitle((CharSequence) LocaleManager.translate("Exit confirmation"));
            Preference advertisingPreference = this.findPreference("advertising");
            advertisingPreference.setTitle((CharSequence) LocaleManager.translate("Advertising"));
            Preference reportPreference = this.findPreference("send_report");
            reportPreference.setTitle((CharSequence) LocaleManager.translate("Send report"));
        }

        @Override
        public void onStart() {
            super.onStart();
            // Values are reloaded on every start, so the switches reflect storage each time the
            // screen becomes visible again.
            this.canShowSettings();
        }

        @Override
        public void onPause() {
            this.saveOptions();
            super.onPause();
        }

        /**
         * Every change is accepted. Values reach storage only through saveOptions in onPause.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return true;
        }

        private void canShowSettings() {
            SwitchPreferenceCompat funPref = (SwitchPreferenceCompat) this.findPreference("fun");
            funPref.setChecked(GmtCorrectionStore.isFunEnabled());

            SwitchPreferenceCompat exitFun = (SwitchPreferenceCompat) this.findPreference("exit_confirmation");
            boolean exitEnabled = GmtCorrectionStore.isExitConfirmation();
            exitFun.setChecked(exitEnabled);
            LicenseManager licenseManager = Host.getInstance().getModel().getLicenseManager();
            // The exit-confirmation row stays visible only while the license is locked.
            // saveOptions still reads it when hidden, so the stored value round-trips unchanged.
            if (!licenseManager.isLocked()) {
                exitFun.setVisible(false);
            }

            Preference advertising = this.findPreference("advertising");
            FeatureFlags flags = Host.getInstance().getPreferences();
            // The row is shown only when both conditions hold. For example, locked with
            // "support_gdpr" off leaves it hidden with no click listener.
            boolean visible = licenseManager.isLocked() && flags.isEnabled("support_gdpr");
            if (visible) {
                // The cast requires the fragment to implement the click listener, and
                // onPreferenceClick below handles this row.
                advertising.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) this);
            } else {
                advertising.setVisible(false);
            }

            SwitchPreferenceCompat tomorrowVisible = (SwitchPreferenceCompat) this.findPreference("tomorrow_visible");
            tomorrowVisible.setChecked(HostDebugOptions.isTomorrowVisible());
            tomorrowVisible.setVisible(true);
            Preference report = this.findPreference("send_report");
            // Only this row is null-checked. The other keys must exist in advanced_settings or the
            // calls above throw.
            if (report != null) {
                report.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) this);
            }

        }

        /**
         * Runs before super.onPause so the three switch states are written while the fragment is
         * still attached. apply then commits the pending Options write.
         */
        private void saveOptions() {
            SwitchPreferenceCompat funPref = (SwitchPreferenceCompat) this.findPreference("fun");
            GmtCorrectionStore.setFunEnabled(funPref.isChecked());
            SwitchPreferenceCompat exitFun = (SwitchPreferenceCompat) this.findPreference("exit_confirmation");
            GmtCorrectionStore.setExitConfirmation(exitFun.isChecked());
            SwitchPreferenceCompat tomorrow = (SwitchPreferenceCompat) this.findPreference("tomorrow_visible");
            HostDebugOptions.setTomorrowVisible(tomorrow.isChecked());
            Options.getWrite().apply();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Keys other than the two handled ones return false so default click handling
            // continues. For example, "advertising" sets result 8, finishes, and returns true.
            boolean handled = true;
            String preferenceKey = preference.getKey();
            // Calling equalsIgnoreCase on the literal keeps a null key from throwing; a null key
            // falls through to false.
            if (!"send_report".equalsIgnoreCase(preferenceKey)) {
                if ("advertising".equalsIgnoreCase(preferenceKey)) {
                    this.getActivity().setResult(8);
                    this.getActivity().finish();
                } else {
                    handled = false;
                }
            } else {
                this.getActivity().setResult(5);
                this.getActivity().finish();
            }

            return handled;
        }
    }
}
