package yo.host.model.options;

import yo.host.settings.SettingsStore;

/**
 * Reminders that come back later: for each key the next time to remind (0 for not yet set, -1
 * for never) and the interval, which the callers double after each "later".
 */
public class PhotoLandscapeSettings {
    private static final String PATH = "reminders";
    public static final String PHOTO_LANDSCAPE = "photoLandscape";
    public static final String SALE = "sale";
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    public static long getNextTime(String key) {
        return SettingsStore.getLong(PATH, key + "_next", 0);
    }

    public static void setNextTime(String key, long time) {
        SettingsStore.putLong(PATH, key + "_next", time);
    }

    public static long getInterval(String key) {
        return SettingsStore.getLong(PATH, key + "_interval", DAY_MS);
    }

    public static void setInterval(String key, long interval) {
        SettingsStore.putLong(PATH, key + "_interval", interval);
    }
}
