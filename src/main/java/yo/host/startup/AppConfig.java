/*
 * Holds build-wide constants and switches (edition, store links, flavour id, languages) as
 * statics, and the host's model as one instance. The instance is built in three steps that must
 * come in this order. The constructor builds the managers, readSettings reads the database and
 * stored settings on a worker thread, and init, on the main thread, starts the listeners, builds
 * the home location and its moment, and starts the licence. DataCache and AdsController share the
 * instance's LicenseManager and follow its state.
 */
package yo.host.startup;

import java.util.HashSet;

import rs.lib.event.EventDispatcher;
import yo.host.settings.HostDebugOptions;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.landscape.LandscapeRepository;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

/**
 * The host's model, built once the options are loaded (HostLoadTask): the locations, the home
 * location and its moment, the licence, the widget and landscape storage settings, and the
 * edition and store constants that the build decides.
 */
public class AppConfig {
    public enum Edition {
        FREE, UNLIMITED
    }

    public enum Store {
        PLAY_STORE, BETA, SAMSUNG_APPS, AMAZON, APPLAND, XIAOMI, HUAWEI
    }

    /**
     * Public and mutable; billing, the store page and the flavour id read it on each call, so a
     * change takes effect on the next call.
     */
    public static Edition edition = Edition.UNLIMITED;
    public static boolean useWebsiteLinks = false;
    /** True while automated tests drive the app: no ads, no interstitials. */
    public static boolean testMode = false;
    /** Whether inspectors may clip their content to their bounds. */
    public static boolean allowClip = true;
    public static boolean defaultEnabled = true;

    public static final String[] supportedLanguages = {
            "en", "ar", "be", "bg", "ca", "cs", "da", "de", "el", "es", "et", "fa", "fi", "fr", "he", "hr", "hu",
            "id", "it", "ja", "ka", "ko", "lt", "lv", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sr", "sv",
            "th", "tr", "uk", "vi", "zh"
    };

    private static final String APP_NAME = "YoWindow";
    private static final String PACKAGE_FREE = "yo.app.free";
    private static final String PACKAGE_UNLIMITED = "yo.app";
    private static final String WEBSITE_URL = "https://yowindow.example";

    public static boolean isFreeEdition() {
        return edition == Edition.FREE;
    }

    /** In-app purchases exist only in the free edition from the Play Store. */
    public static boolean isBillingEnabled() {
        // Example: FREE built for BETA gives true; FREE built for AMAZON, or UNLIMITED built for
        // any store, gives false.
        return isFreeEdition() && (BuildInfo.store == Store.PLAY_STORE || BuildInfo.store == Store.BETA);
    }

    public static String getAppName() {
        return APP_NAME;
    }

    public static String getStorageDirName() {
        return APP_NAME;
    }

    /** The build flavour's id: the edition and the store. */
    public static String getFlavorId() {
        // Example: FREE built for SAMSUNG_APPS gives "free_samsung_apps".
        return edition.name().toLowerCase() + "_" + BuildInfo.store.name().toLowerCase();
    }

    public static String getShortLink() {
        return WEBSITE_URL;
    }

    private static String storeUrlFor(String packageName) {
        // When useWebsiteLinks is set, the website link is used whatever the store. Otherwise
        // Amazon and Samsung get their own schemes, and every other store, including Xiaomi,
        // Huawei and AppLand, gets a market link.
        if (useWebsiteLinks) return WEBSITE_URL + "/download?id=" + packageName;
        switch (BuildInfo.store) {
            case AMAZON:
                return "amzn://apps/android?p=" + packageName;
            case SAMSUNG_APPS:
                return "samsungapps://ProductDetail/" + packageName;
            default:
                return "market://details?id=" + packageName;
        }
    }

    /** This edition's page in its store. */
    public static String getStoreUrl() {
        return storeUrlFor(isFreeEdition() ? PACKAGE_FREE : PACKAGE_UNLIMITED);
    }

    public static String buildStoreUrl() {
        return getStoreUrl();
    }

    /**
     * Always the unlimited package's page, whatever the edition, chosen by the same store rules.
     */
    public static String getUnlimitedStoreUrl() {
        return storeUrlFor(PACKAGE_UNLIMITED);
    }

    public static String getPlayStoreUrl() {
        // Ignores both useWebsiteLinks and the build's store.
        return "market://details?id=" + (isFreeEdition() ? PACKAGE_FREE : PACKAGE_UNLIMITED);
    }

    // --- the model ---

    private final LocationManager locationManager;
    private final LicenseManager licenseManager;
    private final WidgetSettings widgetSettings;
    private final LandscapeStorage landscapeStorage;
    private final LocationSettingsMigrator settingsMigrator;
    private final DataCache dataCache;
    private final BillingModel billingModel;
    private final AdsController adsController;
    private final WeatherIconPicker iconPicker;
    /**
     * Both stay null until init() builds them, so getLocation and getMomentModel return null
     * before then.
     */
    private Location location;
    private MomentModel momentModel;
    /** The landscape states kept in the database. */
    private final LandscapeRepository landscapeRepository;
    /** Set by the settings when a fixed home exists: the home's weather is loaded anew at start. */
    public boolean forceRefresh;

    public AppConfig() {
        locationManager = new LocationManager();
        licenseManager = new LicenseManager();
        widgetSettings = new WidgetSettings();
        landscapeStorage = new LandscapeStorage();
        landscapeRepository = new LandscapeRepository();
        // The migrator receives this while construction is still running: dataCache, billingModel,
        // adsController and iconPicker are still null when its constructor runs.
        settingsMigrator = new LocationSettingsMigrator(this);
        // Both take licenseManager, which is created earlier in this constructor.
        dataCache = new DataCache(licenseManager);
        billingModel = new BillingModel();
        adsController = new AdsController(licenseManager);
        iconPicker = new WeatherIconPicker();
    }

    /**
     * Reads the stored settings and the locations database (options must be loaded). The
     * database is not read on the main thread: HostLoadTask calls this on a worker thread.
     */
    public void readSettings() {
        // The landscapes (the native ones, then the stored states) come before the settings that
        // name them.
        landscapeRepository.readFromDatabase();
        settingsMigrator.init();
    }

    /**
     * On the main thread, after readSettings(): listens for changes, then builds the home
     * location and its moment and starts the licence.
     */
    public void init() {
        landscapeRepository.observeInfoCollection();
        settingsMigrator.registerListeners();
        location = new Location(locationManager, "host");
        location.setId(Location.ID_HOME);
        momentModel = new MomentModel(location, "host");
        // The licence starts last; DataCache forwards each licence change to its own onChange
        // listeners.
        licenseManager.start();
    }

    /**
     * The server the app talks to: the one set in the debug options, else the default.
     */
    public void initServer() {
        String url = HostDebugOptions.getServerUrl();
        // With no server yet, one is made with the debug url, which may be null. An existing
        // server keeps its current url when the debug url is null, so clearing the option does not
        // reset a running server.
        if (YoServer.geti() == null) {
            YoServer.instantiate(url);
        } else if (url != null) {
            YoServer.geti().setServerUrl(url);
        }
    }

    /**
     * Every location id that something refers to: the recent and favourite locations, the home,
     * the selection, the geo and IP locations, and the widgets.
     */
    public HashSet<String> collectAllLocationIds() {
        // A set, so an id reached from several places appears once.
        HashSet<String> ids = new HashSet<>();
        for (String id : locationManager.getRecentLocations()) addNormalized(ids, id);
        addNormalized(ids, locationManager.getFixedHomeId());
        addNormalized(ids, locationManager.getSelectedId());
        if (locationManager.getGeoLocationInfo() != null) addNormalized(ids, locationManager.getGeoLocationInfo().getLocationId());
        if (locationManager.getIpLocationInfo() != null) addNormalized(ids, locationManager.getIpLocationInfo().getLocationId());
        for (WidgetInfo info : widgetSettings.getWidgets()) addNormalized(ids, info.locationId);
        return ids;
    }

    private static void addNormalized(HashSet<String> ids, String id) {
        // Null ids and the home alias are skipped. Other ids are normalized before they are added,
        // so two forms of one id count once.
        if (id != null && !Location.ID_HOME.equals(id)) ids.add(LocationUtil.normalizeId(id));
    }

    /** The landscape shown for a location (for a district, its city's). */
    public String getLandscapeId(String locationId) {
        // Returns null both when the info is unknown and when it names no landscape;
        // resolveLandscapeId falls back to the default in the second case.
        LocationInfo info = LocationInfoCollection.geti().get(locationManager.resolveId(locationId));
        return info == null ? null : info.resolveLandscapeId();
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public WeatherManager getWeatherManager() {
        return WeatherManager.geti();
    }

    /** The home location. */
    public Location getLocation() {
        return location;
    }

    /** The moment at the home location. */
    public MomentModel getMomentModel() {
        return momentModel;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public WidgetSettings getWidgetSettings() {
        return widgetSettings;
    }

    public LandscapeStorage getLandscapeStorage() {
        return landscapeStorage;
    }

    /**
     * The landscape shown for a location: the one chosen for it, else the default for its place,
     * else LandscapeRepository.DEFAULT_LANDSCAPE_ID for a place that names none.
     * Null while the location's info is not known.
     */
    public String resolveLandscapeId(String locationId) {
        yo.lib.model.location.LocationInfo info = yo.lib.model.location.LocationInfoCollection.geti().get(locationManager.resolveId(locationId));
        if (info == null) return null;
        // Example: info that is known but names no landscape gives DEFAULT_LANDSCAPE_ID, while
        // unknown info gives null.
        String landscapeId = info.resolveLandscapeId();
        return landscapeId != null ? landscapeId : LandscapeRepository.DEFAULT_LANDSCAPE_ID;
    }

    public LocationSettingsMigrator getSettingsMigrator() {
        return settingsMigrator;
    }

    public DataCache getDataCache() {
        return dataCache;
    }

    public BillingModel getBillingModel() {
        return billingModel;
    }

    public AdsController getAdsController() {
        return adsController;
    }

    public WeatherIconPicker getIconPicker() {
        return iconPicker;
    }

    /**
     * What the app knows about the user's account: the forecast days the licence allows.
     */
    public static class DataCache {
        /** Days of forecast shown while the licence is locked. */
        public static final int LOCKED_FORECAST_DAYS = 3;

        public EventDispatcher onChange = new EventDispatcher();
        private final LicenseManager licenseManager;
        private boolean ready;

        DataCache(LicenseManager licenseManager) {
            this.licenseManager = licenseManager;
            // Registered once for the cache's lifetime; every licence change is forwarded with no
            // payload, whether or not start() has run.
            licenseManager.changes.add(e -> onChange.dispatch(null));
        }

        public void start() {
            // Ready is set before dispatching, so listeners already see isReady() as true.
            ready = true;
            onChange.dispatch(null);
        }

        public boolean isReady() {
            return ready;
        }

        /** No subscription exists here. */
        public boolean isSubscriptionPowered() {
            return false;
        }

        /** -1 for no limit. */
        public int getForecastDaysLimit() {
            // Example: an unlocked licence gives -1 and a locked one gives 3.
            return licenseManager.isUnlocked() ? -1 : LOCKED_FORECAST_DAYS;
        }
    }

    /**
     * In-app purchases: the billing stand-in answers unpaid, so nothing is purchased.
     */
    public static class BillingModel {
        public boolean isPurchaseSupported() {
            return AppConfig.isBillingEnabled();
        }

        public boolean isFullVersionPurchased() {
            return false;
        }
    }

    /**
     * Ads run for locked licences only; a reward turns them off for some days (one by default).
     */
    public static class AdsController {
        private static final long DAY_MS = 24 * 60 * 60 * 1000L;
        private final LicenseManager licenseManager;
        /**
         * Starts at zero, so ads are active as soon as the licence is locked. The value is held
         * only in memory.
         */
        private long adFreeUntil;

        AdsController(LicenseManager licenseManager) {
            this.licenseManager = licenseManager;
        }

        public boolean isActive() {
            // Both conditions must hold: the licence is locked and the ad-free time is over.
            return licenseManager.isLocked() && System.currentTimeMillis() >= adFreeUntil;
        }

        public void grantAdFreeReward() {
            grantAdFreeReward(1);
        }

        public void grantAdFreeReward(int days) {
            // Extends from the later of now and the current end, so rewards stack: with 1 day
            // still left, one more day ends 2 days from now. Because DAY_MS is long, days is
            // widened to long before the multiplication.
            adFreeUntil = Math.max(adFreeUntil, System.currentTimeMillis()) + days * DAY_MS;
        }
    }
}
