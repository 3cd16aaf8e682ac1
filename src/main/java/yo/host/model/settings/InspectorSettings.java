/*
 * Keeps two flags under the inspector path: open, which defaults to true, and used, which this
 * class only ever changes from false to true.
 */
package yo.host.model.settings;

import yo.host.settings.SettingsStore;

/**
 * The main screen's inspector (the weather details panel): whether the user keeps it open, and
 * whether it was ever swiped through (any page change counts as use).
 */
public class InspectorSettings {
    private static final String PATH = "inspector";

    /** Open unless the user closed it. */
    public static boolean isInspectorAllowed() {
        return SettingsStore.getBoolean(PATH, "open", true);
    }

    public static void setInspectorOpen(boolean open) {
        SettingsStore.putBoolean(PATH, "open", open);
    }

    public static boolean isSwiped() {
        return SettingsStore.getBoolean(PATH, "used", false);
    }

    public static void onInspectorAction() {
        // The check skips the write when the flag is already set, so repeated actions store
        // nothing more.
        if (!isSwiped()) SettingsStore.putBoolean(PATH, "used", true);
    }
}
