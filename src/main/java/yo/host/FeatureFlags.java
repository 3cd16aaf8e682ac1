/*
 * Keeps a map of named values seeded from DEFAULTS. load() replaces the map with the defaults
 * merged with whatever the remote_config preferences hold. The typed getters all read that map and
 * coerce loosely: a value may be stored as its real type or as text, and anything missing or
 * unparseable falls back to false, 0 or an empty string. Listeners on signal only learn that
 * something changed, and read the values again.
 */
package yo.host;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.event.EventDispatcher;

/**
 * Remote configuration: named values that the server can change without a release. No config
 * server is reachable here, so the values are the defaults below, overridden by any value stored
 * under the same key in the "remote_config" preferences (where a fetch would have put it). Each
 * load() that changes a value dispatches signal.
 */
public class FeatureFlags {
    /**
     * When false, load() keeps the defaults and ignores stored values.
     */
    public static boolean enabled = true;

    private static final String PREFS = "remote_config";
    /**
     * Shared by every instance and copied by each constructor and each load(); only the static
     * block below writes to it.
     */
    private static final Map<String, Object> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("transient_weather_radius_meters", 5000L);
        DEFAULTS.put("first_home_weather_provider_is_default", false);
        DEFAULTS.put("offline", false);
        DEFAULTS.put("log_muted", false);
        DEFAULTS.put("location_info_enabled", true);
        DEFAULTS.put("weather_auto_update", true);
        DEFAULTS.put("release_version_code", 0L);
        DEFAULTS.put("sale_discount", 0L);
        DEFAULTS.put("support_gdpr", false);
        DEFAULTS.put("schedule_downloads_when_foreground_service_2", true);
        DEFAULTS.put("post_splash_interstitial", false);
        DEFAULTS.put("show_weather_error_feedback", true);
        DEFAULTS.put("show_region_in_header", false);
        DEFAULTS.put("show_landscape_menu_item", true);
        DEFAULTS.put("rain_notification_checks_weather", true);
        DEFAULTS.put("foreca_radar_enabled", true);
        DEFAULTS.put("foreca_radar_us_enabled", false);
        DEFAULTS.put("foreca_radar_base_url", "");
        DEFAULTS.put("five_star_trick", false);
        DEFAULTS.put("fb_reader_show_menu_item", false);
        DEFAULTS.put("fb_reader_menu_item_text", "");
        DEFAULTS.put("fb_reader_menu_item_url", "");
        DEFAULTS.put("overflow_notification_text", "");
        DEFAULTS.put("overflow_notification_url", "");
        DEFAULTS.put("network_id_new", "");
        DEFAULTS.put("content_provider_id_new", "");
        DEFAULTS.put("psi_minimal_launch_count", 3L);
        DEFAULTS.put("psi_load_timeout_sec", 5L);
        DEFAULTS.put("psi_display_timeout_sec", 5L);
        DEFAULTS.put("job_controller_update_interval_minutes", 30L);
        DEFAULTS.put("aggressive_background_download", false);
        DEFAULTS.put("disable_job_controller_if_aggressive_background_download_allowed", false);
        DEFAULTS.put("exit_ad_minimal_launch_count", 5L);
        DEFAULTS.put("min_version_code", 0L);
        DEFAULTS.put("menu_offer_enabled", false);
        DEFAULTS.put("menu_offer_key", "");
    }

    public EventDispatcher signal = new EventDispatcher();
    /**
     * Starts as a copy of the defaults, so the getters answer before load() is first called.
     */
    private final Map<String, Object> values = new HashMap<>(DEFAULTS);

    /**
     * Reads the stored values over the defaults; dispatches signal when anything changed.
     */
    public void load() {
        // Built fresh from the defaults on every call, so a key removed from the preferences goes
        // back to its default instead of keeping its old stored value.
        Map<String, Object> next = new HashMap<>(DEFAULTS);
        if (enabled) {
            Context context = Engine.getInstance().getContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                Object v = e.getValue();
                // SharedPreferences returns ints as Integer while the numeric defaults are Long.
                // Widening keeps the types the same, so equals below does not treat 5 and 5L as a
                // change. Floats and strings are kept as stored.
                next.put(e.getKey(), v instanceof Integer ? Long.valueOf((Integer) v) : v);
            }
        }
        // Only a real difference dispatches. A first load with nothing stored leaves next equal to
        // the defaults and fires nothing. Turning enabled off after overrides were loaded reverts
        // to the defaults and does fire.
        if (!next.equals(values)) {
            values.clear();
            values.putAll(next);
            signal.dispatch(null);
        }
    }

    public String getValue(String key) {
        Object v = values.get(key);
        // Unlike getString, a missing key gives null, so callers can tell an absent value from an
        // empty one.
        return v == null ? null : String.valueOf(v);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    public boolean getBoolean(String key) {
        Object v = values.get(key);
        if (v instanceof Boolean) return (Boolean) v;
        // A stored string is parsed, so "TRUE" or "true" gives true; numbers and any other text
        // give false.
        return v != null && Boolean.parseBoolean(String.valueOf(v));
    }

    public long getLong(String key) {
        Object v = values.get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            // Values that are not numbers are parsed as text. A Boolean, or a string such as
            // "12.5", fails to parse and yields 0, as does a missing key.
            return v == null ? 0 : Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public double getNumber(String key) {
        Object v = values.get(key);
        // A Long default such as 5000 gives 5000.0; text goes through Double.parseDouble, with 0
        // when that fails.
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return v == null ? 0 : Double.parseDouble(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getInt(String key) {
        // Goes through getLong, so the same 0 fallbacks apply.
        return (int) getLong(key);
    }

    public boolean isEnabled(String key) {
        return getBoolean(key);
    }

    /** An offer that the menu button highlights until the menu is opened once. */
    public boolean isEnabled() {
        // Reads the fixed key menu_offer_enabled; it is a separate method from isEnabled(String),
        // which takes the key from the caller.
        return getBoolean("menu_offer_enabled");
    }

    /** The offer's key, under which its showing is remembered. */
    public String getKey() {
        return getString("menu_offer_key");
    }

    public boolean isOffline() {
        return getBoolean("offline");
    }

    public boolean isLogMuted() {
        return getBoolean("log_muted");
    }

    public boolean isLocationInfoEnabled() {
        return getBoolean("location_info_enabled");
    }

    public boolean isAutoUpdateEnabled() {
        return getBoolean("weather_auto_update");
    }

    public boolean isAggressiveBackgroundDownloadAllowed() {
        return getBoolean("aggressive_background_download");
    }

    /**
     * This version is too old to go on: the server asks for a newer one.
     */
    public boolean isUpdateRequired() {
        // With the default of 0, this can only become true once a stored min_version_code exceeds
        // what DeviceInfo reports.
        return getLong("min_version_code") > DeviceInfo.getVersionCode(Engine.getInstance().getContext());
    }

    public long getSaleDiscount() {
        return getLong("sale_discount");
    }

    /**
     * A release newer than the running one is announced through release_version_code.
     */
    public boolean isNewReleaseAvailable() {
        long release = getLong("release_version_code");
        // The release > 0 test keeps the default 0 from ever announcing a release. For example,
        // 120 stored against a reported 118 gives true.
        return release > 0 && release > DeviceInfo.getVersionCode(Engine.getInstance().getContext());
    }
}
