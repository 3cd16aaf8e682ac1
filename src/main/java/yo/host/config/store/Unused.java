/*
 * Reads the inspector's used flag, the same key that InspectorSettings.onInspectorAction sets; it
 * is false until stored.
 */
package yo.host.config.store;

import yo.host.settings.SettingsStore;

/**
 * Whether the inspector was never used (opened): its tutorial waits until then.
 */
public class Unused {
    public static boolean isEnabled() {
        return SettingsStore.getBoolean("inspector", "used", false);
    }
}
