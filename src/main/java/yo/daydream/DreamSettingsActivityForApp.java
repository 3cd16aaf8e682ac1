/*
 * Hosts a settings screen with one preference that opens the system daydream settings when tapped.
 * The activity sets a translated title and supplies the fragment. The fragment loads the
 * preference XML, retitles that entry and listens for its click.
 */
package yo.daydream;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import app.R;
import rs.lib.locale.LocaleManager;
import yo.host.Host;
import yo.host.ui.options.BaseSettingsFragment;
import yo.lib.android.BaseActivity;

/**
 * Daydream (screen saver) settings opened from the app's settings: the entry that opens the
 * system's daydream settings, where the app can be chosen as the daydream.
 */
public class DreamSettingsActivityForApp extends BaseActivity {

    public DreamSettingsActivityForApp() {
        // Hands the host's UI runner and the content view id to BaseActivity, so
        // Host.getInstance() is reached while the activity is being constructed.
        super(Host.getInstance().uiRunner, android.R.id.content);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setTitle(LocaleManager.translate("Daydream"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new DreamSettingsFragment();
    }

    public static class DreamSettingsFragment extends BaseSettingsFragment {
        @Override
        protected void setupSettings(Bundle savedInstanceState) {
            addPreferencesFromResource(R.xml.dream_settings);
            // The key must match the one declared in dream_settings, because the result is used
            // below without a null check.
            Preference preference = findPreference("set_as_daydream");
            preference.setTitle(LocaleManager.translate("Set As Daydream"));
            preference.setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if ("set_as_daydream".equals(preference.getKey())) {
                Intent intent = new Intent(Settings.ACTION_DREAM_SETTINGS);
                // resolveActivity gives null when no activity handles the action, so the intent is
                // started only when something can receive it and no ActivityNotFoundException is
                // raised.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
                // The click counts as handled even when no activity was started.
                return true;
            }
            // Other keys are left to the default handling.
            return false;
        }
    }
}
