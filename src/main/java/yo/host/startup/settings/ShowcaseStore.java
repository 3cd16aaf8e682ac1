/*
 * Keeps one flag per key under the "showcase" path of the settings store; a key reads false until
 * markShown stores true for it.
 */
package yo.host.startup.settings;

import yo.host.settings.SettingsStore;

/**
 * Which offers (by key) the menu has already highlighted.
 */
public class ShowcaseStore {
    private static final String PATH = "showcase";

    public static boolean isShown(String key) {
        return SettingsStore.getBoolean(PATH, key, false);
    }

    /**
     * Only true is written here, so a key once marked stays shown.
     */
    public static void markShown(String key) {
        SettingsStore.putBoolean(PATH, key, true);
    }
}
