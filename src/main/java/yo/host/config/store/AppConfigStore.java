/*
 * Records a single first-seen timestamp lazily, on the first request.
 */
package yo.host.config.store;

import rs.lib.time.TimeUtils;
import yo.host.settings.SettingsStore;

/**
 * When the app was first configured (its first run).
 */
public class AppConfigStore {
    private static final String PATH = "appConfig";

    /** The first call stores the current time. */
    public static long getTime() {
        long time = SettingsStore.getLong(PATH, "time", 0);
        // A stored 0 marks that no time was kept yet; after the first call, every later call
        // returns the stored value unchanged.
        if (time == 0) {
            time = TimeUtils.getNow();
            SettingsStore.putLong(PATH, "time", time);
        }
        return time;
    }
}
