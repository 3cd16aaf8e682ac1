/*
 * Keeps one flag in the "worldCup" store: isEnabled is true once apply() has run, and nothing
 * resets it.
 */
package yo.host.settings.store;

import yo.host.settings.SettingsStore;

/**
 * Whether the world cup badge's tip was dismissed; apply() records the dismissal.
 */
public class HostSettings {
    private static final String PATH = "worldCup";

    public static boolean isEnabled() {
        return SettingsStore.getBoolean(PATH, "tip_dismissed", false);
    }

    public static void apply() {
        SettingsStore.putBoolean(PATH, "tip_dismissed", true);
    }
}
