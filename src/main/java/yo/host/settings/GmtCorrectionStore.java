/*
 * Every getter reads the general object of the read options, and every setter goes through edit,
 * which applies the change to the write options on the main thread and then invalidates them. On
 * top of these typed accessors sit many one-key flags and counters, a clock offset with its
 * correction count, and small named setting objects. Those objects build their keys from a base
 * name plus a suffix. Several getters are aliases of others, such as isTimeSwiped for
 * isTutorialShown.
 */
package yo.host.settings;

import android.net.Uri;

import org.json.JSONObject;

import rs.lib.Engine;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;
import yo.lib.model.repository.Options;

/**
 * The app's general settings, kept as JSON under "general" in the options tree like the other
 * stores: launch counting, the GMT correction of the device clock, first-run and guide flags,
 * screen options and a few named values. Readers never create missing objects; every setter
 * invalidates the write options so the change is saved.
 */
public class GmtCorrectionStore {
    private static final String PATH = "general";

    /** How long after a check the next new-landscapes check is due: one day. */
    public static final long newLandscapesCheckDelay = 24 * 60 * 60 * 1000L;

    /**
     * Each instance stores under its own base key, so the two guides keep separate _enabled and
     * _last_time entries.
     */
    public static final TimedGuideSetting storageMigrationGuide = new TimedGuideSetting("storageMigrationGuide");
    public static final TimedGuideSetting backgroundLocationGuide = new TimedGuideSetting("backgroundLocationGuide");
    public static final LongSetting alarmGuideTime = new LongSetting("alarmGuideTime", 0L);
    public static final PermissionRequestSetting wallpaperLocationPermission = new PermissionRequestSetting("wallpaperLocationPermission");

    // --- storage ---

    private static JSONObject read() {
        // Passing false keeps pure reads from adding the general object to the options.
        return JsonUtil.getObject(Options.getRead().getJson(), PATH, false);
    }

    private static JSONObject write() {
        // Passing true lets setters always put into the general object, even on first use.
        return JsonUtil.getObject(Options.getWrite().getJson(), PATH, true);
    }

    /** The options are written on the main thread: a worker's change is handed there. */
    private static void edit(Runnable change) {
        // The change and the invalidation run together in one runnable, so the invalidation never
        // runs before the value is written.
        Runnable save = () -> {
            change.run();
            Options.getWrite().invalidate();
        };
        // On the main thread the change applies at once, and a getter right after it sees the new
        // value. From any other thread it is posted, so a read right after the setter can still
        // return the old value.
        if (Engine.getInstance().isMainThread()) save.run();
        else Engine.getInstance().mainThreadController.post(save);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return JsonUtil.getBoolean(read(), key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        // write() is called inside the lambda, so the object is fetched on the thread that applies
        // the change.
        edit(() -> JsonUtil.putBoolean(write(), key, value));
    }

    public static void putBoolean(String key, boolean value) {
        setBoolean(key, value);
    }

    public static int getInt(String key, int defaultValue) {
        return JsonUtil.getInt(read(), key, defaultValue);
    }

    public static void putInt(String key, int value) {
        edit(() -> JsonUtil.putInt(write(), key, value));
    }

    public static long getLong(String key, long defaultValue) {
        return JsonUtil.getLong(read(), key, defaultValue);
    }

    public static void putLong(String key, long value) {
        edit(() -> JsonUtil.putLong(write(), key, value));
    }

    public static String getString(String key) {
        JSONObject json = read();
        // Gives null both when the general object is missing and when the key is missing, since
        // the default passed is null.
        return json == null ? null : JsonUtil.getStringOrDefault(json, key, null);
    }

    public static void putString(String key, String value) {
        edit(() -> {
            JSONObject json = write();
            // A null value removes the key instead of storing it, so getString returns null again
            // afterwards.
            if (value == null) json.remove(key);
            else JsonUtil.putString(json, key, value);
        });
    }

    public static Uri getUri(String key) {
        String s = getString(key);
        // No stored string means no Uri; otherwise whatever text is stored is parsed.
        return s == null ? null : Uri.parse(s);
    }

    // --- version and launches ---

    public static int getLastVersionCode() {
        // -1 means no version was stored; nothing in this class writes last_version_code.
        return getInt("last_version_code", -1);
    }

    /** The version code of the install the app was first started with; -1 when unknown. */
    public static int getVersionCode() {
        return getInt("install_version", -1);
    }

    public static void setInstallVersion(int versionCode) {
        putInt("install_version", versionCode);
    }

    public static long getLaunchCount() {
        // GuideRunStore.setNextRunAfter counts forward from this value.
        return getLong("launch_count", 0);
    }

    public static void setLaunchCount(long count) {
        putLong("launch_count", count);
    }

    public static long getTimestamp() {
        return getLong("timestamp", 0);
    }

    public static void setTimestamp(long value) {
        putLong("timestamp", value);
    }

    public static String getClientId() {
        // Null until setClientId stores a value; storing null removes it again.
        return getString("client_id");
    }

    public static void setClientId(String clientId) {
        putString("client_id", clientId);
    }

    public static void setLastExitTime(long time) {
        // setLastExitTime and getLastPauseMs share the last_exit_time key.
        putLong("last_exit_time", time);
    }

    public static long getLastPauseMs() {
        return getLong("last_exit_time", 0);
    }

    public static long getPurgeTime() {
        return getLong("purge_time", 0);
    }

    public static void setPurgeTime(long time) {
        putLong("purge_time", time);
    }

    // --- GMT correction: the offset between the server clock and the device clock ---

    public static int getGmtOffset() {
        return (int) getLong("gmt_offset", 0);
    }

    /**
     * Stores a new offset and counts it.
     */
    public static void save(long offsetMs) {
        // Makes two separate edits, the offset first and then the count. The count is getCount()
        // read at call time plus one, so a stored 2 becomes 3.
        putLong("gmt_offset", offsetMs);
        putLong("gmt_correction_count", getCount() + 1);
    }

    public static long getCount() {
        return getLong("gmt_correction_count", 0);
    }

    /** The device time corrected by the stored offset. */
    public static long getCurrentTime() {
        // Adds the offset to the device clock: with an offset of -90,000 ms, the result is 90
        // seconds behind System.currentTimeMillis().
        return System.currentTimeMillis() + getGmtOffset();
    }

    public static boolean isAvailable() {
        // True once a count above 0 is stored, even if the saved offset was 0.
        return getCount() > 0;
    }

    /** The device clock is more than one minute off. */
    public static boolean isCorrectionNeeded() {
        // The limit is 60,000 ms in either direction: an offset of 59,000 does not count, and
        // -61,000 does.
        return Math.abs(getGmtOffset()) > 60 * 1000L;
    }

    // --- flags ---

    public static boolean isRated() {
        return getBoolean("rated", false);
    }

    public static void markRated() {
        setBoolean("rated", true);
    }

    public static void markFiveStarShown() {
        putLong("five_star_shown_time", TimeUtils.getNow());
    }

    public static boolean isTutorialShown() {
        return getBoolean("time_swipe_tutorial_shown", false);
    }

    public static void setTutorialShown(boolean shown) {
        setBoolean("time_swipe_tutorial_shown", shown);
    }

    public static boolean isTimeSwiped() {
        return isTutorialShown();
    }

    public static boolean isFirstTutorialStepDone() {
        return getBoolean("tutorial_step_1", false);
    }

    public static boolean isSecondTutorialStepDone() {
        return getBoolean("tutorial_step_2", false);
    }

    public static boolean isThirdTutorialStepDone() {
        return getBoolean("tutorial_step_3", false);
    }

    public static boolean isFourthTutorialStepDone() {
        return getBoolean("tutorial_step_4", false);
    }

    public static boolean isInspectorTutorialDone() {
        return getBoolean("inspector_tutorial_done", false);
    }

    public static boolean isLandscapeCollectionGuideDone() {
        return getBoolean("landscape_collection_guide_done", false);
    }

    public static boolean isLandscapeCollectionOpened() {
        return isLandscapeOrganizerVisited();
    }

    public static boolean isLandscapeOrganizerVisited() {
        // 0 marks a never-visited organizer, which is why a visit stores the current time instead
        // of a flag.
        return getLandscapeOrganizerVisitTime() != 0;
    }

    public static long getLandscapeOrganizerVisitTime() {
        return getLong("landscape_organizer_visit_time", 0);
    }

    public static void markLandscapeOrganizerVisited() {
        putLong("landscape_organizer_visit_time", TimeUtils.getNow());
    }

    public static boolean isPhotoLandscapeGuideDone() {
        return getBoolean("photo_landscape_made", false);
    }

    public static void onPhotoLandscapeMade() {
        setBoolean("photo_landscape_made", true);
        // Sets the made flag and also bumps the counter on every call, so the count keeps growing
        // after the flag is already true.
        countPhotoLandscape();
    }

    public static void countPhotoLandscape() {
        // Reads the count and writes it plus one: a stored 4 becomes 5, and a missing key becomes
        // 1.
        putLong("photo_landscape_count", getLong("photo_landscape_count", 0) + 1);
    }

    public static void countLandscapeSelection() {
        putLong("landscape_selection_count", getLong("landscape_selection_count", 0) + 1);
    }

    public static boolean wasLandscapeSelected() {
        // True once countLandscapeSelection has stored a count of at least 1.
        return getLong("landscape_selection_count", 0) > 0;
    }

    public static void rememberLandscape(String landscapeId) {
        putString("last_landscape", landscapeId);
    }

    /** MainFragment.requestLocationPermission records when it asks. */
    public static boolean isLocationPermissionAsked() {
        // "Asked" means that the request time of wallpaperLocationPermission is not 0.
        return wallpaperLocationPermission.getRequestTime() != 0;
    }

    public static boolean isPermissionWizardDone() {
        return getBoolean("permission_wizard_done", false);
    }

    public static void setPermissionWizardDone() {
        setBoolean("permission_wizard_done", true);
    }

    public static boolean isNotificationBarDisabled() {
        return getBoolean("notification_bar_disabled", false);
    }

    public static boolean isExternalStorageWarningEnabled() {
        return getBoolean("external_storage_warning", true);
    }

    public static void setExternalStorageWarningEnabled(boolean enabled) {
        setBoolean("external_storage_warning", enabled);
    }

    public static boolean isDigestsUpgraded() {
        return getBoolean("digests_upgraded", false);
    }

    public static void setDigestsUpgraded() {
        setBoolean("digests_upgraded", true);
    }

    public static boolean isRegionsUpgraded() {
        return getBoolean("regions_upgraded", false);
    }

    public static void setRegionsUpgraded() {
        setBoolean("regions_upgraded", true);
    }

    /** True when the other edition (full or free) is installed beside this one. */
    public static boolean isBothEditionsInstalled() {
        // Chooses the other edition's package name from this edition's flag, then asks DeviceInfo
        // whether that package is installed.
        String other = yo.host.startup.AppConfig.isFreeEdition() ? "yo.app" : "yo.app.free";
        return rs.lib.android.util.DeviceInfo.isPackageInstalled(rs.lib.Engine.getInstance().getContext(), other);
    }

    public static boolean isPurchased() {
        return getBoolean("purchased", false);
    }

    public static boolean isFeedHidden() {
        return getBoolean("feed_hidden", false);
    }

    public static boolean isEnabled() {
        return getBoolean("info_flow", true);
    }

    public static boolean isNeeded() {
        return getBoolean("world_cup_widget", false);
    }

    public static void onHudShown() {
        putLong("hud_shown_time", TimeUtils.getNow());
    }

    public static void onHudHidden() {
        putLong("hud_hidden_time", TimeUtils.getNow());
    }

    // --- screen and behaviour options (the settings screens) ---

    public static boolean isAutoDetect() {
        return getBoolean("location_auto_detect", true);
    }

    public static boolean isShakeEnabled() {
        return getBoolean("shake", true);
    }

    public static boolean isParallaxEnabled() {
        return getBoolean("parallax", true);
    }

    public static void setParallaxEnabled(boolean enabled) {
        setBoolean("parallax", enabled);
    }

    public static boolean isFunEnabled() {
        return getBoolean("fun", true);
    }

    public static void setFunEnabled(boolean enabled) {
        setBoolean("fun", enabled);
    }

    public static boolean isBadgeEnabled() {
        return getBoolean("badge", true);
    }

    public static boolean isFullScreen() {
        return getBoolean("full_screen", false);
    }

    public static void setFullScreen(boolean value) {
        setBoolean("full_screen", value);
    }

    public static boolean isStatusBarVisible() {
        // Both this and isImmersiveMode derive from full_screen, with no separate keys: full
        // screen hides the status bar and turns immersive mode on.
        return !isFullScreen();
    }

    public static boolean isImmersiveMode() {
        return isFullScreen();
    }

    public static boolean isExitConfirmation() {
        return getBoolean("exit_confirmation", true);
    }

    public static void setExitConfirmation(boolean value) {
        setBoolean("exit_confirmation", value);
    }

    public static boolean isExitAdEnabled() {
        return getBoolean("exit_ad", true);
    }

    public static boolean isAnimatePhotoLandscapes() {
        return getBoolean("animate_photo_landscapes", true);
    }

    public static void setAnimatePhotoLandscapes(boolean value) {
        setBoolean("animate_photo_landscapes", value);
    }

    public static boolean isPhotoLandscapeAnimationEnabled() {
        return isAnimatePhotoLandscapes();
    }

    // --- radar trial ---

    public static long getRadarOpenedAt() {
        return getLong("radar_opened_at", 0);
    }

    public static void setRadarOpenedAt(long time) {
        putLong("radar_opened_at", time);
    }

    public static int getRadarDaysLeft() {
        // -1 means no count has been stored, which is different from 0 days left.
        return getInt("radar_days_left", -1);
    }

    public static void setRadarDaysLeft(int days) {
        putInt("radar_days_left", days);
    }

    // --- named settings ---

    public static class LongSetting {
        private final String key;
        private final long defaultValue;

        /**
         * The constructor is package-private, so instances are made within this package, like the
         * fields at the top of this class.
         */
        LongSetting(String key, long defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public long getValue() {
            // Reads with the default given at construction; alarmGuideTime gives 0 until it is
            // set.
            return getLong(key, defaultValue);
        }

        public void setValue(long value) {
            putLong(key, value);
        }
    }

    /** A guide that may be offered again after a while, until the user says no more. */
    public static class TimedGuideSetting {
        private final String key;

        TimedGuideSetting(String key) {
            this.key = key;
        }

        public boolean isEnabled() {
            // A guide stays enabled until setEnabled(false) has been stored.
            return getBoolean(key + "_enabled", true);
        }

        public void setEnabled(boolean enabled) {
            setBoolean(key + "_enabled", enabled);
        }

        public long getLastTime() {
            return getLong(key + "_last_time", 0);
        }

        public void setLastTime(long time) {
            putLong(key + "_last_time", time);
        }
    }

    public static class PermissionRequestSetting {
        private final String key;

        PermissionRequestSetting(String key) {
            this.key = key;
        }

        public long getRequestTime() {
            // 0 until a request time is stored.
            return getLong(key + "_request_time", 0);
        }

        public void setRequestTime(long time) {
            putLong(key + "_request_time", time);
        }
    }

    /** The last release that the in-app update was offered for. */
    public static class AppUpdate {
        public static long getLastOfferVersionCode() {
            // 0 means no offer has been recorded.
            return getLong("app_update_last_offer_version_code", 0);
        }

        public static void setLastOfferVersionCode(long versionCode) {
            putLong("app_update_last_offer_version_code", versionCode);
        }
    }
}
