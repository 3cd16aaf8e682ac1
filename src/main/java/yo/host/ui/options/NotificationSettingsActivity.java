/*
 * Hosts the notification settings as a preference fragment. setupSettings inflates
 * notification_settings, translates titles, removes rows the device API level does not support,
 * and configures the theme list. onStart sets the title and loads every value from
 * ForecastFeatures, attaching this fragment as the listener. Each switch click or theme change
 * saves all values right away, and onPause saves once more. The master "show" switch enables or
 * disables three dependent rows.
 */
package yo.host.ui.options;

import android.os.Build;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.R;
import rs.lib.locale.LocaleManager;
import yo.host.Host;
import yo.host.settings.ForecastFeatures;
import yo.lib.android.BaseActivity;
import yo.lib.model.repository.Options;

public class NotificationSettingsActivity extends BaseActivity {
    public NotificationSettingsActivity() {
        super(Host.getInstance().uiRunner, android.R.id.content);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
    }

    @Override
    protected androidx.fragment.app.Fragment createFragment(Bundle savedInstanceState) {
        return new NotificationSettingsFragment();
    }

    public static class NotificationSettingsFragment extends BaseSettingsFragment {
        public NotificationSettingsFragment() {
        }

        @Override
        protected void setupSettings(Bundle bundle) {
            this.addPreferencesFromResource(R.xml.notification_settings);
            PreferenceScreen preferenceScreen = (PreferenceScreen)this.findPreference("root");
            Preference show = this.findPreference("show");
            show.setTitle((CharSequence) LocaleManager.translate("Ongoing notification"));
            Preference showForecast = this.findPreference("show_forecast");
            showForecast.setTitle((CharSequence) LocaleManager.translate("Weather forecast"));
            // A locked license only adds a summary. The switch stays enabled and is still loaded
            // and saved.
            if (Host.getInstance().getModel().getLicenseManager().isLocked()) {
                showForecast.setSummary(LocaleManager.translate("Available in Full Version"));
            }

            Preference showOnLockScreen = this.findPreference("show_on_lock_screen");
            showOnLockScreen.setTitle((CharSequence) LocaleManager.translate("Show on Lock Screen"));
            // Removed rows are no longer found by key, which is why loadSettings, saveSettings and
            // setSubPreferencesEnabled null-check this key.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                preferenceScreen.removePreference(showOnLockScreen);
            }

            Preference showTemperature = this.findPreference("show_temperature_in_status_bar");
            showTemperature.setTitle((CharSequence) LocaleManager.translate("Temperature in Status Bar"));
            showTemperature.setSummary(LocaleManager.translate("Show temperature for \"Home\" location"));
            // Kept only from API 16 through API 25. It is removed through its parent so the
            // removal works even when the row sits inside a category.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                showTemperature.getParent().removePreference(showTemperature);
            }

            Preference warnings = this.findPreference("warnings");
            warnings.setTitle((CharSequence) LocaleManager.translate("Warnings"));
            Preference umbrella = this.findPreference("umbrella");
            umbrella.setTitle((CharSequence) LocaleManager.translate("Umbrella reminder"));
            umbrella.setSummary(LocaleManager.translate("Rain warning in the morning"));
            Preference enableNotificationPreference = this.findPreference("enable_landscape_notification");
            enableNotificationPreference.setTitle((CharSequence) LocaleManager.translate("New landscapes added"));
            Preference view = this.findPreference("view");
            view.setTitle((CharSequence) LocaleManager.translate("View"));
            this.canShowSettings();
        }

        /**
         * Sets the theme list's translated labels, dialog title and default. The entry values are
         * not set here, so they come from the XML.
         */
        private void canShowSettings() {
            ListPreference listPreference = (ListPreference) this.findPreference("theme");
            listPreference.setTitle((CharSequence) LocaleManager.translate("Theme"));
            listPreference.setEntries(this.getThemeEntries());
            listPreference.setDialogTitle(LocaleManager.translate("Theme"));
            listPreference.setDefaultValue("default");
        }

        private CharSequence[] getThemeEntries() {
            // ListPreference pairs labels with entry values by index, so this order must match the
            // order of the XML values.
            return new CharSequence[]{LocaleManager.translate("Default"), LocaleManager.translate("Day"), LocaleManager.translate("Night")};
        }

        @Override
        public void onStart() {
            super.onStart();
            // The title is set here because the activity's onInitialize sets none.
            this.getActivity().setTitle(LocaleManager.translate("Notifications"));
            this.loadSettings();
        }

        @Override
        public void onPause() {
            this.saveSettings();
            super.onPause();
        }

        /**
         * Only the theme list is handled. Its value is set, its summary shows the chosen label,
         * and everything is saved at once. Returning true lets the library accept the change.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference)preference;
                listPreference.setValue((String)newValue);
                listPreference.setSummary(listPreference.getEntry());
                this.saveSettings();
            }

            return true;
        }

        private void loadSettings() {
            SwitchPreferenceCompat show = (SwitchPreferenceCompat)this.findPreference("show");
            // The dependent rows start enabled or disabled to match the stored master value.
            boolean enabled = ForecastFeatures.isNotificationEnabled();
            show.setChecked(enabled);
            show.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) this);
            this.setSubPreferencesEnabled(enabled);
            SwitchPreferenceCompat onLockScreen = (SwitchPreferenceCompat)this.findPreference("show_on_lock_screen");
            if (onLockScreen != null) {
                onLockScreen.setChecked(ForecastFeatures.isShowOnLockScreen());
                onLockScreen.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) this);
            }

            SwitchPreferenceCompat temperature = (SwitchPreferenceCompat)this.findPreference("show_temperature_in_status_bar");
            if (temperature != null) {
                temperature.setChecked(ForecastFeatures.isShowTemperature());
                temperature.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) this);
            }

            SwitchPreferenceCompat showForecast = (SwitchPreferenceCompat)this.findPreference("show_forecast");
            if (showForecast != null) {
                showForecast.setChecked(ForecastFeatures.isShowForecast());
                showForecast.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) this);
            }

            SwitchPreferenceCompat umbrella = (SwitchPreferenceCompat)this.findPreference("umbrella");
            if (umbrella != null) {
                umbrella.setChecked(ForecastFeatures.isUmbrellaEnabled());
                umbrella.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) this);
            }

            // The summary comes from getEntry. If the stored theme matches no entry value,
            // getEntry returns null and the summary is cleared.
            ListPreference theme = (ListPreference)this.findPreference("theme");
            if (theme != null) {
                theme.setValue(ForecastFeatures.getTheme());
                theme.setOnPreferenceChangeListener((Preference.OnPreferenceChangeListener) this);
                theme.setSummary(theme.getEntry());
            }

            SwitchPreferenceCompat enableLandscapeNotification = (SwitchPreferenceCompat)this.findPreference("enable_landscape_notification");
            if (enableLandscapeNotification != null) {
                enableLandscapeNotification.setChecked(ForecastFeatures.isLandscapeNotifications());
                enableLandscapeNotification.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) this);
            }

        }

        /**
         * Writes every switch still present on the screen, plus the theme, then applies. Only
         * "show" is read without a null check, so it must exist in the XML. This runs on every
         * click, every theme change and every pause, so the same values may be written repeatedly.
         */
        private void saveSettings() {
            SwitchPreferenceCompat show = (SwitchPreferenceCompat)this.findPreference("show");
            ForecastFeatures.setNotificationEnabled(show.isChecked());
            SwitchPreferenceCompat onLockScreen = (SwitchPreferenceCompat)this.findPreference("show_on_lock_screen");
            if (onLockScreen != null) {
                ForecastFeatures.setShowOnLockScreen(onLockScreen.isChecked());
            }

            SwitchPreferenceCompat umbrella = (SwitchPreferenceCompat)this.findPreference("umbrella");
            if (umbrella != null) {
                ForecastFeatures.setUmbrellaEnabled(umbrella.isChecked());
            }

            SwitchPreferenceCompat temperature = (SwitchPreferenceCompat)this.findPreference("show_temperature_in_status_bar");
            if (temperature != null) {
                ForecastFeatures.setShowTemperature(temperature.isChecked());
            }

            SwitchPreferenceCompat showForecast = (SwitchPreferenceCompat)this.findPreference("show_forecast");
            if (showForecast != null) {
                ForecastFeatures.setShowForecast(showForecast.isChecked());
            }

            SwitchPreferenceCompat enableLandscapeNotification = (SwitchPreferenceCompat)this.findPreference("enable_landscape_notification");
            if (enableLandscapeNotification != null) {
                ForecastFeatures.setLandscapeNotifications(enableLandscapeNotification.isChecked());
            }

            ListPreference theme = (ListPreference)this.findPreference("theme");
            // A null theme value is skipped, leaving the stored theme unchanged.
            if (theme != null && theme.getValue() != null) {
                String themeValue = theme.getValue();
                ForecastFeatures.setTheme(themeValue);
            }

            Options.getWrite().apply();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String preferenceKey = preference.getKey();
            if ("show".equalsIgnoreCase(preferenceKey)) {
                SwitchPreferenceCompat show = (SwitchPreferenceCompat)preference;
                this.setSubPreferencesEnabled(show.isChecked());
            }

            this.saveSettings();
            return true;
        }

        /**
         * Only lock screen, forecast and status-bar temperature depend on the master switch.
         * Umbrella, theme and landscape rows stay enabled. Keys removed for the API level are
         * skipped by the null check.
         */
        private void setSubPreferencesEnabled(boolean enabled) {
            String[] subPreferencesKeys = new String[]{"show_on_lock_screen", "show_forecast", "show_temperature_in_status_bar"};

            for(int i = 0; i < subPreferencesKeys.length; ++i) {
                Preference subPreference = this.findPreference(subPreferencesKeys[i]);
                if (subPreference != null) {
                    subPreference.setEnabled(enabled);
                }
            }

        }
    }
}
