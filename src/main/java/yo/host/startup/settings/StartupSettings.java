/*
 * Reads and writes the "initialized" flag under "startup"; it reads false until setInitializer
 * stores a value, and setInitializer(false) clears it again.
 */
package yo.host.startup.settings;

import yo.host.settings.SettingsStore;

/**
 * Whether the first-run setup (location permission, initial location) has been done.
 */
public class StartupSettings {
    public static boolean getInitializer() {
        return SettingsStore.getBoolean("startup", "initialized", false);
    }

    public static void setInitializer(boolean done) {
        SettingsStore.putBoolean("startup", "initialized", done);
    }
}
