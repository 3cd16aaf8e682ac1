/*
 * Keeps the trial start as a long under "trial"/"start" and returns it exactly as stored.
 */
package yo.host.startup.settings;

import yo.host.settings.SettingsStore;

/**
 * When the trial started; 0 while it has not.
 */
public class TrialSettings {
    public static long getTrialStart() {
        return SettingsStore.getLong("trial", "start", 0);
    }

    public static void setTrialStart(long time) {
        SettingsStore.putLong("trial", "start", time);
    }
}
