/*
 * Stores the wall-clock time of the last full-screen ad under the ads path; 0 means no time has
 * been recorded yet.
 */
package yo.host.config.settings;

import yo.host.settings.SettingsStore;

/**
 * When a full-screen ad was last shown.
 */
public class InterstitialStore {
    private static final String PATH = "ads";

    public static long getLastShownMs() {
        return SettingsStore.getLong(PATH, "interstitial_shown_ms", 0);
    }

    public static void markShown() {
        SettingsStore.putLong(PATH, "interstitial_shown_ms", System.currentTimeMillis());
    }
}
