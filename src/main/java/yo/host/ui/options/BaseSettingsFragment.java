/*
 * Ties androidx's preference setup to the subclass hook: onCreatePreferences passes only the saved
 * state on to setupSettings and drops rootKey, so a subclass always builds its screen from its own
 * root.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Base of the settings screens: the screen's preferences are set up in setupSettings, and the
 * fragment itself listens to clicks and changes of the preferences it registers with. By default a
 * click is not handled and every change is accepted.
 */
public abstract class BaseSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setupSettings(savedInstanceState);
    }

    protected abstract void setupSettings(Bundle savedInstanceState);

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // False lets the preference carry on with its own click handling, such as opening its
        // dialog.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // True lets the new value be stored and the preference updated.
        return true;
    }
}
