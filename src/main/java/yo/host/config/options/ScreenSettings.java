/*
 * Reads and writes one float under the screen path of SettingsStore; until something is stored,
 * the read yields -1.
 */
package yo.host.config.options;

import yo.host.settings.SettingsStore;

/**
 * The main screen's brightness; -1 leaves the system brightness.
 */
public class ScreenSettings {
    private static final String PATH = "screen";

    public static float getBrightness() {
        return SettingsStore.getFloat(PATH, "brightness", -1f);
    }

    public static void setBrightness(float brightness) {
        SettingsStore.putFloat(PATH, "brightness", brightness);
    }
}
