/*
 * Keeps the volume in the "sound" store, which reads 0.5 until a value is set.
 */
package yo.host.settings.sound;

import yo.host.settings.SettingsStore;

/**
 * The landscape sound volume, 0 (off) to 1.
 */
public class SoundSettings {
    private static final String PATH = "sound";

    public static float getVolume() {
        return SettingsStore.getFloat(PATH, "volume", 0.5f);
    }

    public static void setVolume(float volume) {
        // Clamped to 0..1 before storing: 1.3 is stored as 1 and -0.2 as 0.
        SettingsStore.putFloat(PATH, "volume", Math.max(0f, Math.min(1f, volume)));
    }
}
