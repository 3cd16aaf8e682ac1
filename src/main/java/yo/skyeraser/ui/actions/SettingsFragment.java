/*
 * Behaves exactly like OptionsFragment; only its tag, "SettingsFragment", differs.
 */
package yo.skyeraser.ui.actions;

/**
 * The properties screen opened from the list of edit actions; always on the back stack.
 */
public class SettingsFragment extends OptionsFragment {

    public SettingsFragment() {
        super("SettingsFragment");
    }
}
