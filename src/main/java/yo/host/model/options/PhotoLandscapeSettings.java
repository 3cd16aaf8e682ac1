/*
 * Stores per-key reminder intervals under the reminders path. The next run itself is delegated to
 * GuideRunStore, so both classes share one stored value.
 */
package yo.host.model.options;

import yo.host.config.store.GuideRunStore;
import yo.host.settings.SettingsStore;

/**
 * Reminders that come back later: for each key the guide's next run (-1 for never) and the
 * interval, which the callers double after each "later".
 */
public class PhotoLandscapeSettings {
    private static final String PATH = "reminders";
    public static final String PHOTO_LANDSCAPE = "photoLandscape";
    public static final String SALE = "sale";
    /**
     * One day in milliseconds, used as the interval until one is stored: 24 × 60 × 60 × 1000 =
     * 86,400,000.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    /** The guide's next run, as GuideRunStore keeps it for GuideController (-1: not again). */
    public static long getNextTime(String key) {
        return GuideRunStore.getNextRun(key);
    }

    public static void setNextTime(String key, long time) {
        // Writes through to GuideRunStore, so this is the value that GuideRunStore.getNextRun
        // returns.
        GuideRunStore.setNextRun(key, time);
    }

    public static long getInterval(String key) {
        return SettingsStore.getLong(PATH, key + "_interval", DAY_MS);
    }

    public static void setInterval(String key, long interval) {
        SettingsStore.putLong(PATH, key + "_interval", interval);
    }
}
