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

/**
 * The title is set by the fragment in onStart, so onInitialize has nothing to do.
 */
public class NotificationSettingsActivity extends BaseActivity {
    public NotificationSettingsActivity() {
        super(Host.getInstance().uiRunner, android.R.id.content);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
    }

    @Override
    protected androidx.fragment.app.d_2 createFragment(Bundle savedInstanceState) {
        return new NotificationSettingsFragment();
    }

    public static class NotificationSettingsFragment extends BaseSettingsFragment {
        public NotificationSettingsFragment() {
        }

        @Override
        protected void setupSettings(Bundle bundle) {
            this.b(R.xml.notification_settings);
            PreferenceScreen preferenceScreen = (PreferenceScreen)this.a("root");
            Preference show = this.a("show");
            show.d((CharSequence) LocaleManager.translate("Ongoing notification"));
            Preference showForecast = this.a("show_forecast");
            showForecast.d((CharSequence) LocaleManager.translate("Weather forecast"));
            // Locked licenses only get a summary note; the forecast switch itself stays active.
            if (Host.getInstance().getModel().getLicenseManager().isLocked()) {
                showForecast.c(LocaleManager.translate("Available in Full Version"));
            }

            Preference showOnLockScreen = this.a("show_on_lock_screen");
            showOnLockScreen.d((CharSequence) LocaleManager.translate("Show on Lock Screen"));
            // The lock-screen option is removed below API 21. Later code handles the key being
            // gone through null checks.
            if (Build.VERSION.SDK_INT < 21) {
                preferenceScreen.d(showOnLockScreen);
            }

            Preference showTemperature = this.a("show_temperature_in_status_bar");
            showTemperature.d((CharSequence) LocaleManager.translate("Temperature in Status Bar"));
            showTemperature.c(LocaleManager.translate("Show temperature for \"Home\" location"));
            // The status bar temperature option is offered only on API 16 through 25; outside that
            // range it is removed from its parent.
            if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT >= 26) {
                showTemperature.P().d(showTemperature);
            }

            Preference warnings = this.a("warnings");
            warnings.d((CharSequence) LocaleManager.translate("Warnings"));
            Preference umbrella = this.a("umbrella");
            umbrella.d((CharSequence) LocaleManager.translate("Umbrella reminder"));
            umbrella.c(LocaleManager.translate("Rain warning in the morning"));
            Preference enableNotificationPreference = this.a("enable_landscape_notification");
            enableNotificationPreference.d((CharSequence) LocaleManager.translate("New landscapes added"));
            Preference view = this.a("view");
            view.d((CharSequence) LocaleManager.translate("View"));
            this.canShowSettings();
        }

        private void canShowSettings() {
            ListPreference listPreference = (ListPreference) this.a("theme");
            listPreference.d((CharSequence) LocaleManager.translate("Theme"));
            listPreference.a(this.getThemeEntries());
            listPreference.a(LocaleManager.translate("Theme"));
            // This default is overwritten by the stored theme in loadSettings once onStart runs.
            listPreference.c((Object) "default");
        }

        private CharSequence[] getThemeEntries() {
            // The order must match the theme values declared in the XML, since entries pair with
            // values by index.
            return new CharSequence[]{LocaleManager.translate("Default"), LocaleManager.translate("Day"), LocaleManager.translate("Night")};
        }

        @Override
        public void onStart() {
            super.onStart();
            this.getActivity().setTitle(LocaleManager.translate("Notifications"));
            this.loadSettings();
        }

        @Override
        public void onPause() {
            this.saveSettings();
            super.onPause();
        }

        @Override
        public boolean a(Preference preference, Object newValue) {
            // Only list changes are handled here. The new value is applied, the summary shows the
            // chosen entry, and everything saves right away. Switches save through the click
            // handler instead.
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference)preference;
                listPreference.b((String)newValue);
                listPreference.c(listPreference.q());
                this.saveSettings();
            }

            return true;
        }

        private void loadSettings() {
            SwitchPreferenceCompat show = (SwitchPreferenceCompat)this.a("show");
            boolean enabled = ForecastFeatures.isNotificationEnabled();
            show.f(enabled);
            show.a((Preference.d_2) this);
            // Sub-options follow the master switch as soon as the screen loads, not only after it
            // is toggled.
            this.setSubPreferencesEnabled(enabled);
            SwitchPreferenceCompat onLockScreen = (SwitchPreferenceCompat)this.a("show_on_lock_screen");
            if (onLockScreen != null) {
                onLockScreen.f(ForecastFeatures.isShowOnLockScreen());
                onLockScreen.a((Preference.d_2) this);
            }

            SwitchPreferenceCompat temperature = (SwitchPreferenceCompat)this.a("show_temperature_in_status_bar");
            if (temperature != null) {
                temperature.f(ForecastFeatures.isShowTemperature());
                temperature.a((Preference.d_2) this);
            }

            SwitchPreferenceCompat showForecast = (SwitchPreferenceCompat)this.a("show_forecast");
            if (showForecast != null) {
                showForecast.f(ForecastFeatures.isShowForecast());
                showForecast.a((Preference.d_2) this);
            }

            SwitchPreferenceCompat umbrella = (SwitchPreferenceCompat)this.a("umbrella");
            if (umbrella != null) {
                umbrella.f(ForecastFeatures.isUmbrellaEnabled());
                umbrella.a((Preference.d_2) this);
            }

            ListPreference theme = (ListPreference)this.a("theme");
            if (theme != null) {
                theme.b(ForecastFeatures.getTheme());
                // The theme list gets a change listener; every switch gets a click listener.
                theme.a((Preference.c_2) this);
                theme.c(theme.q());
            }

            SwitchPreferenceCompat enableLandscapeNotification = (SwitchPreferenceCompat)this.a("enable_landscape_notification");
            if (enableLandscapeNotification != null) {
                enableLandscapeNotification.f(ForecastFeatures.isLandscapeNotifications());
                enableLandscapeNotification.a((Preference.d_2) this);
            }

        }

        private void saveSettings() {
            SwitchPreferenceCompat show = (SwitchPreferenceCompat)this.a("show");
            ForecastFeatures.setNotificationEnabled(show.b());
            SwitchPreferenceCompat onLockScreen = (SwitchPreferenceCompat)this.a("show_on_lock_screen");
            if (onLockScreen != null) {
                ForecastFeatures.setShowOnLockScreen(onLockScreen.b());
            }

            SwitchPreferenceCompat umbrella = (SwitchPreferenceCompat)this.a("umbrella");
            if (umbrella != null) {
                ForecastFeatures.setUmbrellaEnabled(umbrella.b());
            }

            SwitchPreferenceCompat temperature = (SwitchPreferenceCompat)this.a("show_temperature_in_status_bar");
            if (temperature != null) {
                ForecastFeatures.setShowTemperature(temperature.b());
            }

            SwitchPreferenceCompat showForecast = (SwitchPreferenceCompat)this.a("show_forecast");
            if (showForecast != null) {
                ForecastFeatures.setShowForecast(showForecast.b());
            }

            SwitchPreferenceCompat enableLandscapeNotification = (SwitchPreferenceCompat)this.a("enable_landscape_notification");
            if (enableLandscapeNotification != null) {
                ForecastFeatures.setLandscapeNotifications(enableLandscapeNotification.b());
            }

            ListPreference theme = (ListPreference)this.a("theme");
            // A theme that was never chosen leaves the stored value as it was.
            if (theme != null && theme.p() != null) {
                String themeValue = theme.p();
                ForecastFeatures.setTheme(themeValue);
            }

            // Runs on every click and every list change, as well as on pause.
            Options.getWrite().apply();
        }

        @Override
        public boolean a(Preference preference) {
            String preferenceKey = preference.C();
            // Toggling the master switch enables or disables the dependent options right away,
            // before saving.
            if ("show".equalsIgnoreCase(preferenceKey)) {
                SwitchPreferenceCompat show = (SwitchPreferenceCompat)preference;
                this.setSubPreferencesEnabled(show.b());
            }

            this.saveSettings();
            return true;
        }

        private void setSubPreferencesEnabled(boolean enabled) {
            // Keys removed for the SDK level return null and are skipped.
            String[] subPreferencesKeys = new String[]{"show_on_lock_screen", "show_forecast", "show_temperature_in_status_bar"};

            for(int i = 0; i < subPreferencesKeys.length; ++i) {
                Preference subPreference = this.a(subPreferencesKeys[i]);
                if (subPreference != null) {
                    subPreference.a(enabled);
                }
            }

        }
    }
}
