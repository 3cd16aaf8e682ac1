/*
 * Copies a fixed list of boolean settings out to a Bundle and back, using the same key names in
 * both directions.
 */
package yo.host.config.options;

import android.os.Bundle;

import yo.host.settings.SettingsStore;

/**
 * The photo editor's remembered choices, handed to the editor in a Bundle and taken back from its
 * result.
 */
public class SkyEraserParams {
    private static final String PATH = "skyEraser";
    private static final String[] BOOLEAN_KEYS = {"tutorial_shown", "auto_horizon"};

    public Bundle toBundle() {
        Bundle b = new Bundle();
        for (String key : BOOLEAN_KEYS) {
            // Settings never stored go out as false, so the Bundle always carries every key.
            b.putBoolean(key, SettingsStore.getBoolean(PATH, key, false));
        }
        return b;
    }

    public void fromBundle(Bundle b) {
        for (String key : BOOLEAN_KEYS) {
            // Only keys present in the result are written, so a missing key leaves the stored
            // choice unchanged.
            if (b.containsKey(key)) SettingsStore.putBoolean(PATH, key, b.getBoolean(key));
        }
    }
}
