/*
 * Keeps two values per guide key under the guideRuns path: the launch number at which the guide
 * should next run, and a show count. It also holds the notification guide's values and the sale
 * cycle start. Keys are built by appending suffixes to the guide key, so each guide's entries stay
 * separate.
 */
package yo.host.config.store;

import yo.host.settings.GmtCorrectionStore;
import yo.host.settings.SettingsStore;

/**
 * When each guide runs next, counted in app launches, and how often it was shown.
 */
public class GuideRunStore {
    private static final String PATH = "guideRuns";
    public static final String photoLandscapeGuideKey = "photoLandscape";
    public static final String saleGuideKey = "sale";

    /** The notification guide's launch. */
    public static long getNotificationGuideRun() {
        // Defaults to 5 when nothing is stored; nothing in this class writes notification_run.
        return SettingsStore.getLong(PATH, "notification_run", 5);
    }

    public static boolean isNotificationGuideShown() {
        return SettingsStore.getBoolean(PATH, "notification_shown", false);
    }

    public static void setNotificationGuideShown(boolean shown) {
        SettingsStore.putBoolean(PATH, "notification_shown", shown);
    }

    /** The launch count at which the guide runs next; -1 for never. */
    public static long getNextRun(String key) {
        return SettingsStore.getLong(PATH, key + "_next_run", defaultRun(key));
    }

    private static long defaultRun(String key) {
        // The photo landscape guide first runs at launch 10, and any other key at launch 4.
        return photoLandscapeGuideKey.equals(key) ? 10 : 4;
    }

    public static void setNextRun(String key, long run) {
        SettingsStore.putLong(PATH, key + "_next_run", run);
    }

    /** Schedules the guide to run after this many more launches. */
    public static void setNextRunAfter(String key, long launches) {
        // Counts forward from the launch count in GmtCorrectionStore: at launch 7 with 3 more
        // launches, the next run becomes 10.
        SettingsStore.putLong(PATH, key + "_next_run", GmtCorrectionStore.getLaunchCount() + launches);
    }

    public static void setShowCount(String key, long count) {
        SettingsStore.putLong(PATH, key + "_show_count", count);
    }

    public static long getShowCount(String key) {
        return SettingsStore.getLong(PATH, key + "_show_count", 0);
    }

    public static long getSaleCycleStart() {
        return SettingsStore.getLong(PATH, "sale_cycle_start", 0);
    }

    public static void setSaleCycleStart(long time) {
        SettingsStore.putLong(PATH, "sale_cycle_start", time);
    }
}
