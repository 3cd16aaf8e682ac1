/*
 * Reads and writes one float under the parallax path of SettingsStore; with nothing stored,
 * getStrength returns 1, the full strength.
 */
package yo.host.config.settings;

import yo.host.settings.SettingsStore;

/**
 * How strongly the landscape follows the device tilt, 0 to 1.
 */
public class ParallaxSettings {
    private static final String PATH = "parallax";

    public static float getStrength() {
        return SettingsStore.getFloat(PATH, "strength", 1f);
    }

    public static void setStrength(float strength) {
        SettingsStore.putFloat(PATH, "strength", strength);
    }
}
