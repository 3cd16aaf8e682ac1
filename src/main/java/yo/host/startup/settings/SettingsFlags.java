/*
 * Reads the "keep_info_panel" flag under "hud" from the settings store; it reads false until a
 * value is stored.
 */
package yo.host.startup.settings;

import yo.host.settings.SettingsStore;

/**
 * Whether the landscape info panel stays open while the hud changes.
 */
public class SettingsFlags {
    public static boolean isEnabled() {
        return SettingsStore.getBoolean("hud", "keep_info_panel", false);
    }
}
