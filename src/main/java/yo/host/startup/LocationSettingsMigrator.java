/*
 * Loads location, unit, widget and weather settings from the options JSON at startup and writes
 * them back as they change. `init()` runs `readOptions`, which may first import legacy or built-in
 * default locations into the location repository. It then reads recents and favorites, repairs a
 * home with no location info, and ends by purging location infos whose ids `collectAllLocationIds`
 * does not return. `registerListeners()` keeps options in sync afterwards: location list changes
 * rewrite recents and favorites, weather provider changes rewrite the weather node, and the
 * pre-save hook writes unit system and widgets.
 */
package yo.host.startup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.geo.GeoPoint;
import rs.lib.json.JsonUtil;
import rs.lib.unit.UnitFormatter;
import rs.lib.unit.UnitSystem;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.host.settings.HostDebugOptions;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.wallpaper.model.settings.WallpaperSettings;
import yo.widget.WidgetSettings;

public class LocationSettingsMigrator {
    /**
     * Supplies the location manager, widget settings, server setup, the set of used location ids
     * and the `forceRefresh` flag that this class reads and writes.
     */
    private AppConfig host;
    /**
     * Kept in a field so the same listener instance is the one added to `onBeforeSave`. It writes
     * unit system and widgets just before options are saved.
     */
    private Listener<Object> onBeforeSaveListener = (e) -> saveOptions();

    public LocationSettingsMigrator(AppConfig app) {
        this.host = app;
    }

    /**
     * Options are read before `initServer`, so locations, units and widgets are in place by the
     * time the server is set up.
     */
    public void init() {
        this.readOptions();
        this.host.initServer();
        // Only when profiling is enabled and a debug URL is set; running after `initServer` makes
        // it the last URL assigned.
        if (BuildFlags.profilingEnabled)
            if (HostDebugOptions.getServerUrl() != null)
                YoServer.geti().setServerUrl(HostDebugOptions.getServerUrl());
    }

    /**
     * Subscribes to location list changes, location info changes, weather provider changes and the
     * options pre-save hook, then marks the landscape collection's init as complete.
     */
    public void registerListeners() {
        this.host.getLocationManager().onChange.add(this.onLocationsChanged);
        LocationInfoCollection.geti().onChange.add(this.onLocationInfoChanged);

        WeatherManager.geti().onProviderChange.add(this.onWeatherProviderChanged);

        Options.getRead().onBeforeSave.add(this.onBeforeSaveListener);

        LandscapeInfoCollection.geti().initComplete();
    }

    /**
     * Order matters here. Any migration runs first so the repository holds locations before
     * recents and favorites refer to them. The home check follows the manager's `apply()` in
     * `readRecentAndFavorites`. The purge runs last, after every reader above has loaded its
     * settings.
     */
    private void readOptions() {
        try {
            boolean needMigrationFromOptions = LocationRepository.migrationFromOptionsNeeded();
            AppLog.logFormatted("Options", "readFromOptions: migrate locations from options %b", needMigrationFromOptions);
            if (needMigrationFromOptions) {
                importDefaultLocations();
                // Imported infos are stored to the database only when a migration actually ran.
                YoRepository.geti().getLocationRepository().storeLocationInfosToDb();
            }
            readRecentAndFavorites();

            LocationManager locationManager = this.host.getLocationManager();
            String homeId = locationManager.resolveHomeId();
            // A resolved home id with no info in the collection is reported to Crashlytics with
            // that id, and the home is reset to the Oxford location.
            if (LocationInfoCollection.geti().get(homeId) == null) {
                Crashlytics.setString("homeId", homeId);
                Crashlytics.logException(new IllegalStateException("homeInfo is null, Oxford assigned"));
                this.setDefaultHome();
            }

            this.applyUnitSystem();

            this.readWidgets();
            this.readWeather();

            this.purgeUnusedLocations();
        }
        catch (JSONException e) {
            // A malformed options node aborts startup with an unchecked exception rather than
            // continuing with half-read settings.
            throw new RuntimeException(e);
        }
    }

    /**
     * Precondition: the Oxford entry must already be in `LocationInfoCollection`, because its
     * server position is read without a null check.
     */
    private void setDefaultHome() {
        LocationManager locationManager = this.host.getLocationManager();
        String oxfordId = LocationUtil.normalizeId("2640729");
        GeoLocationInfo geoLocationInfo = locationManager.getGeoLocationInfo();
        geoLocationInfo.setLocationId(oxfordId);
        GeoPoint p = LocationInfoCollection.geti().get(oxfordId).getServerInfo().getEarthPosition();
        geoLocationInfo.setCoordinates(p.getLatitude(), p.getLongitude());
        // The geolocation record is committed with Oxford's id and coordinates before the manager
        // settings below are changed.
        geoLocationInfo.apply();

        // Geolocation is turned off, the fixed home and the selection are cleared, and the
        // IP-based location is dropped; the single `apply()` at the end commits these together.
        locationManager.setGeoLocationEnabled(false);
        locationManager.setFixedHomeId(null);
        locationManager.selectLocation(null);
        locationManager.discardIpLocationInfo();
        locationManager.apply();
    }

    /**
     * Pre-save hook. Recents and favorites are not written here; they are rewritten on each
     * location list change instead. A `JSONException` is logged, so the save continues without
     * failing.
     */
    public void saveOptions() {
        try {
            this.writeUnitSystem();
            this.writeWidgets();
        }
        catch (JSONException t) {
            AppLog.logSevere(ObjectUtils.stackTraceToString(t));
        }
    }

    /**
     * The presence check uses the read options, but the removal goes to the write options. With no
     * legacy "locations" node this does nothing.
     */
    private void dropLegacyLocations() {
        JSONObject locationsJson = JsonUtil.getObject(Options.getRead().getJson(), "locations");
        if (locationsJson == null) {
            return;
        }
        AppLog.logTagged("Options", "handleLocationInfosUpdate: dropping locations node");
        JsonUtil.removePath(Options.getWrite().getJson(), "locations");
    }

    private Listener onLocationInfoChanged = (Listener<Event>) this::handleLocationInfoChange;

    /**
     * Pending main-thread work is flushed before options are touched. The writable options are
     * invalidated after the legacy node is dropped.
     */
    private void handleLocationInfoChange(Event e) {
        Engine.getInstance().mainThreadController.flush();
        this.dropLegacyLocations();
        Options.getWrite().invalidate();
    }

    /**
     * Reads the legacy "locations/location" array, or a built-in set of six demo cities if it is
     * absent. Entries are added to `LocationInfoCollection` in two passes: a district's parent
     * city is added first, and entries already in the collection are kept. Oxford is then added if
     * no entry carried its id.
     */
    private void importDefaultLocations() throws JSONException {
        String locationsPath = "locations/location";
        JSONArray array = JsonUtil.getArray(Options.getRead().getJson(), locationsPath);
        // No legacy array means a fresh install or an already-cleared node, so the built-in demo
        // list is parsed instead.
        if (array == null) {
            array = new JSONObject("{\n" +
                    "\t\t\"location\" :[\n\t\t{\n" +
                    "         \"landscape\": \"com.yowindow.town\",\n" +
                    "\t\t  \"demo\": \"true\",\n" +
                    "         \"server\": {\n" +
                    "             \"id\": \"gn:3067696\",\n" +
                    "             \"name\": \"Prague\",\n" +
                    "             \"path\": \"3077311/3067695/3067696\",\n" +
                    "             \"latitude\": \"50.09\",\n" +
                    "             \"longitude\": \"14.42\",\n" +
                    "             \"e_time_zone\": \"2:00\",\n" +
                    "             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n" +
                    "             \"icao_id\": \"LKKB\",\n" +
                    "             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n" +
                    "            }\n" +
                    "        },\n" +
                    "        {\n" +
                    "\t\t     \"demo\": \"true\",\n" +
                    "            \"server\": {\n" +
                    "\"icao_distance\": \"1.82548\",\n" +
                    "\"id\": \"5128581\",\n" +
                    "\"latitude\": \"40.71\",\n" +
                    "\"longitude\": \"-74.01\",\n" +
                    "\"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n" +
                    "\"p\": \"8175133\",\n" +
                    "\"e_digest\": \"ca0242db9123aef4dc2bb5e3f405fb13_-5:00\",\n" +
                    "\"elevation\": \"57\",\n" +
                    "\"e_time_zone\": \"-5:00\",\n" +
                    "\"path\": \"6252001/5128638/5128581\",\n" +
                    "\"landscapes\": {\n" +
                    "\"l\": [\n" +
                    "{\n" +
                    "\"id\": \"640\",\n" +
                    "\"name\": \"Empire State Building\",\n" +
                    "\"v\": \"9\",\n" +
                    "\"geoname_id\": \"5128581\"\n" +
                    "},\n" +
                    "{\n" +
                    "\"id\": \"150\",\n" +
                    "\"name\": \"Liberty Statue\",\n" +
                    "\"geoname_id\": \"5128581\"\n" +
                    "},\n" +
                    "{\n" +
                    "\"id\": \"203\",\n" +
                    "\"name\": \"Lower Manhattan\",\n" +
                    "\"geoname_id\": \"5128581\"\n" +
                    "},\n" +
                    "{\n" +
                    "\"geoname_id\": \"5128581\",\n" +
                    "\"name\": \"New York skyline\",\n" +
                    "\"id\": \"204\"\n" +
                    "},\n" +
                    "{\n" +
                    "\"id\": \"210\",\n" +
                    "\"name\": \"Brooklyn Bridge\",\n" +
                    "\"geoname_id\": \"5128581\"\n" +
                    "},\n" +
                    "{\n" +
                    "\"id\": \"147\",\n" +
                    "\"name\": \"Chrysler Building\",\n" +
                    "\"geoname_id\": \"5128581\"\n" +
                    "}\n" +
                    "]\n" +
                    "},\n" +
                    "\"country_name\": \"United States\",\n" +
                    "\"icao_name\": \"MANHATTAN/DWNTWN\",\n" +
                    "\"name\": \"New York\",\n" +
                    "\"icao_id\": \"KJRB\"\n" +
                    "}\n" +
                    "\t\t  },\n" +
                    "         {\n" +
                    "             \"landscape\": \"com.yowindow.valley\",\n" +
                    "\t\t      \"demo\": \"true\",\n" +
                    "             \"server\": {\n" +
                    "                 \"id\": \"gn:2775220\",\n" +
                    "                 \"name\": \"Innsbruck\",\n" +
                    "                 \"path\": \"2782113/2763586/2775220\",\n" +
                    "                 \"latitude\": \"47.26\",\n" +
                    "                 \"longitude\": \"11.39\",\n" +
                    "                 \"e_time_zone\": \"2:00\",\n" +
                    "                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n" +
                    "                 \"icao_id\": \"LOWI\",\n" +
                    "                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n" +
                    "                 \"currentProviderId\": \"metar\",\n" +
                    "                 \"forecastProviderId\": \"yrno\"\n" +
                    "             }\n" +
                    "         },\n" +
                    "\n" +
                    "\n" +
                    "        {\n" +
                    "            \"landscape\": \"com.yowindow.oriental\",\n" +
                    "\t\t     \"demo\": \"true\",\n" +
                    "\t\t    \"server\": {\n" +
                    "                \"id\": \"gn:1850147\",\n" +
                    "                \"name\": \"Tokyo\",\n" +
                    "                \"path\": \"1861060/1850144/1850147\",\n" +
                    "                \"latitude\": \"35.61\",\n" +
                    "                \"longitude\": \"139.58\",\n" +
                    "                \"e_time_zone\": \"9:00\",\n" +
                    "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
                    "                \"icao\": \"RJTT\",\n" +
                    "                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n" +
                    "            }\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"landscape\": \"com.yowindow.seaside\",\n" +
                    "\t\t     \"demo\": \"true\",\n" +
                    "\t\t    \"server\": {\n" +
                    "                \"id\": \"gn:5368361\",\n" +
                    "                \"name\": \"Los Angeles\",\n" +
                    "                \"path\": \"6252001/5332921/5368361\",\n" +
                    "                \"latitude\": \"34.05\",\n" +
                    "                \"longitude\": \"-118.24\",\n" +
                    "                \"e_time_zone\": \"-8:00\",\n" +
                    "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
                    "                \"icao\": \"KCQT\",\n" +
                    "                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n" +
                    "            }\n" +
                    "        },\n" +
                    "        {\n" +
                    "  \"demo\": \"true\",\n" +
                    "  \"server\": {\n" +
                    "    \"id\": \"2643743\",\n" +
                    "    \"name\": \"London\",\n" +
                    "    \"path\": \"2635167/6269131/2643743\",\n" +
                    "    \"latitude\": \"51.51\",\n" +
                    "    \"longitude\": \"-0.13\",\n" +
                    "    \"p\": \"7556900\",\n" +
                    "    \"elevation\": \"25\",\n" +
                    "    \"country_name\": \"United Kingdom\",\n" +
                    "    \"e_digest\": \"9663e929e368fb4f64e43460267de3b1_01:00\",\n" +
                    "    \"e_time_zone\": \"01:00\",\n" +
                    "    \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n" +
                    "    \"feature_code\": \"PPLC\",\n" +
                    "    \"icao_id\": \"EGRB\",\n" +
                    "    \"landscapes\": {\n" +
                    "        \"l\": [\n" +
                    "        {\n" +
                    "            \"id\": \"1717\",\n" +
                    "                \"v\": \"2\",\n" +
                    "            \"name\": \"Shard and Bridge Tower\",\n" +
                    "            \"geoname_id\": \"2643743\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"id\": \"558\",\n" +
                    "                \"geoname_id\": \"2643743\",\n" +
                    "            \"v\": \"3\",\n" +
                    "            \"name\": \"Parliament\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"name\": \"Saint Paul Cathedral\",\n" +
                    "                \"v\": \"3\",\n" +
                    "            \"geoname_id\": \"2643743\",\n" +
                    "            \"id\": \"504\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"geoname_id\": \"2643743\",\n" +
                    "                \"v\": \"2\",\n" +
                    "            \"name\": \"Ayuntamiento\",\n" +
                    "            \"id\": \"1852\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"id\": \"506\",\n" +
                    "                \"geoname_id\": \"2643743\",\n" +
                    "            \"name\": \"Tower Bridge\",\n" +
                    "            \"v\": \"3\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"id\": \"505\",\n" +
                    "                \"geoname_id\": \"2643743\",\n" +
                    "            \"v\": \"2\",\n" +
                    "            \"name\": \"Tower\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"v\": \"2\",\n" +
                    "                \"name\": \"London skyline\",\n" +
                    "            \"geoname_id\": \"2643743\",\n" +
                    "            \"id\": \"502\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"geoname_id\": \"2643743\",\n" +
                    "                \"name\": \"Buckingham Palace\",\n" +
                    "            \"v\": \"2\",\n" +
                    "            \"id\": \"501\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"id\": \"1851\",\n" +
                    "                \"name\": \"North Bank\",\n" +
                    "            \"v\": \"2\",\n" +
                    "            \"geoname_id\": \"2643743\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"name\": \"The Shard 2\",\n" +
                    "                \"geoname_id\": \"2643743\",\n" +
                    "            \"id\": \"2223\"\n" +
                    "        }\n" +
                    "]\n" +
                    "    }\n" +
                    "    }\n" +
                    "    }\n" +
                    "]\n" +
                    "       }")
                    .getJSONArray("location");
        }

        // The map is keyed by normalized id, so a later entry with the same normalized id replaces
        // an earlier one.
        Map<String, LocationInfo> locationInfos = new HashMap<>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject locationJson = array.getJSONObject(i);
            JSONObject serverJson = JsonUtil.getObject(locationJson, "server", false);
            String id = JsonUtil.getString(serverJson, "id");

            id = LocationUtil.normalizeId(id);
            // The `readJson` result is not checked for these entries, unlike the Oxford entry
            // below.
            LocationInfo info = new LocationInfo(null);
            info.readJson(locationJson);
            locationInfos.put(id, info);
        }

        // `HashMap` order is unspecified, so a district may come before its city here. That is why
        // the city is looked up in the map and put into the collection on demand.
        for (Map.Entry<String, LocationInfo> e : locationInfos.entrySet()) {
            String id = e.getKey();
            LocationInfo info = e.getValue();
            ServerLocationInfo server = info.getServerInfo();
            // A district whose city is neither in the collection nor in the map is reported to
            // Crashlytics and skipped, so it is never added.
            if (server.isDistrict()) {
                String cityId = LocationUtil.normalizeId(server.getCityId());
                if (LocationInfoCollection.geti().get(cityId) == null) {
                    LocationInfo cityInfo = locationInfos.get(cityId);
                    if (cityInfo != null) {
                        LocationInfoCollection.geti().put(cityInfo);
                    } else {
                        // this is kind of broken case
                        Crashlytics.setString("id", id);
                        Crashlytics.setString("cityId", cityId);
                        Crashlytics.logException(new IllegalStateException("cityInfo missing"));
                        continue;
                    }
                }
            }

            // An existing collection entry wins over the imported one.
            if (LocationInfoCollection.geti().get(id) == null) {
                LocationInfoCollection.geti().put(info);
            }
        }

        String oxfordId = "gn:2640729";
        // The check uses the imported keys, not the collection. With the built-in demo list none
        // of the six ids matches, so Oxford is always added in that case.
        if (!locationInfos.containsKey(oxfordId)) {
            JSONObject oxford = new JSONObject("        {\n" +
                    "            \"landscape\": \"com.yowindow.village\",\n" +
                    "\t\t    \"server\": {\n" +
                    "                \"id\": \"gn:2640729\",\n" +
                    "                \"name\": \"Oxford\",\n" +
                    "                \"path\": \"2635167/6269131/2640729\",\n" +
                    "                \"latitude\": \"51.75\",\n" +
                    "                \"longitude\": \"-1.26\",\n" +
                    "                \"e_time_zone\": \"01:00\",\n" +
                    "                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
                    "                \"icao\": \"EGTK\",\n" +
                    "                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
                    "            }\n" +
                    "        }\n" +
                    "\t    ]\n" +
                    "    }");
            LocationInfo info = new LocationInfo(null);
            boolean ok = info.readJson(oxford);
            // The Oxford data must parse, because `setDefaultHome` depends on this entry being
            // present.
            if (!ok) throw new RuntimeException("oxford data are broken");
            LocationInfoCollection.geti().put(info);
        }
    }

    /**
     * Every info whose normalized id is neither returned by `collectAllLocationIds` nor Oxford's
     * is removed from both the collection and the location repository.
     */
    private void purgeUnusedLocations() {
        HashSet<String> usedIds = this.host.collectAllLocationIds();

        LocationInfoCollection infoCollection = LocationInfoCollection.geti();
        Map<String, LocationInfo> map = infoCollection.getMap();
        List<String> deleteIds = new ArrayList<>();
        for (String rawId : map.keySet()) {
            // Keys are normalized before the lookup so they compare in the same form as the
            // used-id set.
            String id = LocationUtil.normalizeId(rawId);
            if (usedIds.contains(id)) continue;
            String oxfordId = "2640729";
            String normalizedOxfordId = LocationUtil.normalizeId(oxfordId);
            // the Oxford fallback location is always kept
            if (normalizedOxfordId.equals(LocationUtil.normalizeId(id))) continue;
            deleteIds.add(id);
        }
        AppLog.logFormatted("Options", "purgeLocations: unused %d of %d", deleteIds.size(), map.size());
        // When nothing is unused, the repository is left untouched.
        if (deleteIds.isEmpty()) return;
        for (int i = 0; i < deleteIds.size(); i++) {
            // The collection map is read with `stripGn` applied to the normalized id, while the
            // repository receives the normalized ids themselves.
            String id = LocationUtil.stripGn(deleteIds.get(i));
            LocationInfo info = map.get(id);
            AppLog.log("location purged, id=" + id);
            infoCollection.remove(info);
        }
        LocationRepository lr = YoRepository.geti().getLocationRepository();
        lr.removeEntities(deleteIds);
    }

    /**
     * Must run on the main thread, and the assertion enforces it. Each landscape id found as a key
     * is replaced by its mapped value in stored location infos, the geolocation record and the
     * wallpaper selection. For example, with a map {a→b}, every location using "a" gets "b" and is
     * applied individually; the manager is then invalidated and applied once.
     */
    public void updateLandscapeReferences(Map<String, String> landscapeIdHash) {
        AppLog.logTagged("Options", "updateLandscapeReferences");
        ObjectUtils.assertMainThread();

        LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
        Collection<String> locationIds = locationInfoCollection.cloneCollectedIds();
        boolean hasChanges = false;
        for (String locationId : locationIds) {
            LocationInfo info = locationInfoCollection.get(locationId);
            String oldLandscapeId = info.getLandscapeId();
            // Locations whose landscape id is not a key in the map keep their landscape.
            if (!landscapeIdHash.containsKey(oldLandscapeId)) continue;
            info.setLandscapeId(landscapeIdHash.get(oldLandscapeId));
            AppLog.logFormatted("Options", "updateLandscapeReferences: updating landscapeId=%s, locationId=%s", oldLandscapeId, locationId);
            info.apply();
            hasChanges = true;
        }

        Host host = Host.getInstance();
        LocationManager manager = host.getModel().getLocationManager();

        GeoLocationInfo geoInfo = manager.getGeoLocationInfo();
        if (geoInfo != null) {
            String oldId = geoInfo.getLandscape();
            if (landscapeIdHash.containsKey(oldId)) {
                geoInfo.setLandscape(landscapeIdHash.get(oldId));
                AppLog.logFormatted("Options", "updateLandscapeReferences: updating landscapeId=%s in geolocation", oldId);
                geoInfo.apply();
                hasChanges = true;
            }
        }
        // The manager is invalidated and applied at most once, and only if a location or the
        // geolocation record changed.
        if (hasChanges) {
            manager.invalidate();
            manager.apply();
        }

        // The wallpaper selection is remapped on its own. A null or empty id is left alone, and
        // this step does not count toward `hasChanges`.
        String oldId = WallpaperSettings.getSelectedLandscapeId();
        if (oldId != null && !oldId.isEmpty()) {
            if (landscapeIdHash.containsKey(oldId)) {
                WallpaperSettings.setSelectedLandscapeId(landscapeIdHash.get(oldId));
            }
        }
    }

    /**
     * Cases: favorites present without recents rebuilds recents from the favorites. Otherwise, a
     * missing recents node or a missing favorites node each falls back to the same six built-in
     * demo ids. With both nodes absent, both lists get the defaults.
     */
    private void readRecentAndFavorites() throws JSONException {
        Options options = Options.getRead();
        LocationManager locationManager = this.host.getLocationManager();
        boolean recentReset = false;
        JSONObject recentNode = (JSONObject) JsonUtil.getValue(options.getJson(), "recentLocations");
        JSONObject favoritesNode = (JSONObject) JsonUtil.getValue(options.getJson(), "favoriteLocations");
        boolean hasFavorites = favoritesNode != null ? true : false;
        boolean hasRecent = recentNode != null;

        // favorites without recents: recents are rebuilt from the favorites
        if (hasFavorites && !hasRecent) {
            recentReset = true;
        }
        if (!recentReset) {
            if (recentNode == null) {
                // Lists the same six ids that appear in the built-in demo location set.
                String defaultFavoritesJson = "" +
                        "\t\t    {" +
                        "\t\t      location: [ " +
                        "\t\t\t\t{id:\"gn:3067696\"},\n" +
                        "\t\t\t\t{id:\"gn:5128581\"},\n" +
                        "\t\t\t\t{id:\"gn:2775220\"},\n" +
                        "\t\t\t  \t{ id:\"gn:1850147\"},\n" +
                        "\t\t\t  \t{ id:\"gn:5368361\"},\n" +
                        "\t\t      \t{ id:\"gn:2643743\"}\n" +
                        "\t\t\t\t]\n" +
                        "\t\t    }";
                recentNode = new JSONObject(defaultFavoritesJson);
            }
            if (!hasFavorites) {
                String text = "" +
                        "\t\t    {" +
                        "\t\t      location: [ " +
                        "\t\t\t\t{id:\"gn:3067696\"},\n" +
                        "\t\t\t\t{id:\"gn:5128581\"},\n" +
                        "\t\t\t\t{id:\"gn:2775220\"},\n" +
                        "\t\t\t  \t{ id:\"gn:1850147\"},\n" +
                        "\t\t\t  \t{ id:\"gn:5368361\"},\n" +
                        "\t\t      \t{ id:\"gn:2643743\"}\n" +
                        "\t\t\t\t]\n" +
                        "\t\t    }";
                favoritesNode = new JSONObject(text);
            }
        }

        if (recentReset) {
            // The favorites node stands in for recents here, and the device flag is passed along
            // with it.
            locationManager.readRecentLocationsJson(favoritesNode, DisplayConfig.isSpecialDevice);
        } else {
            locationManager.readRecentLocationsJson(recentNode);
        }
        // Favorites are read in every case, and `apply()` follows only after both lists are
        // loaded.
        locationManager.readFavoriteLocationsJson(favoritesNode);
        locationManager.apply();
        boolean isFixedLocationSet = locationManager.getFixedHomeId() != null;
        // A fixed home id makes the host force a refresh.
        this.host.forceRefresh = isFixedLocationSet;
    }

    /**
     * Each node is removed and replaced by an empty object that the manager fills, so no stale
     * keys survive. A null options root throws here, whereas `writeWidgets` logs and skips in the
     * same situation.
     */
    private void writeRecentAndFavorites() {
        Options options = Options.getWrite();
        if (options.getJson() == null) {
            throw new IllegalStateException("Options.getJson() is null");
        }

        LocationManager locationManager = this.host.getLocationManager();

        JsonUtil.removePath(options.getJson(), "favoriteLocations");
        JSONObject favoritesJson = new JSONObject();
        JsonUtil.putObject2(options.getJson(), "favoriteLocations", favoritesJson);
        locationManager.writeFavoriteLocationsJson(favoritesJson);

        JsonUtil.removePath(options.getJson(), "recentLocations");
        JSONObject rootJson = new JSONObject();
        JsonUtil.putObject2(options.getJson(), "recentLocations", rootJson);
        locationManager.writeRecentLocationsJson(rootJson);
    }

    private Listener onLocationsChanged = (Listener<Event>) this::handleLocationsUpdate;

    /**
     * Runs on every location list change: flush main-thread work, rewrite recents and favorites,
     * drop the legacy node, then invalidate the writable options.
     */
    private void handleLocationsUpdate(Event e) {
        Engine.getInstance().mainThreadController.flush();
        this.writeRecentAndFavorites();
        this.dropLegacyLocations();
        Options.getWrite().invalidate();
    }

    private Listener onWeatherProviderChanged = (e) -> handleWeatherProviderUpdate(e);

    /**
     * The weather manager's state goes straight into the writable "weather" node. Unlike the
     * location handlers, this one neither flushes nor invalidates.
     */
    private void handleWeatherProviderUpdate(Object source) {
        JSONObject weatherJson = JsonUtil.getObject(Options.getWrite().getJson(), "weather", true);
        WeatherManager.geti().writeJson(weatherJson);
    }

    /**
     * With no "weather" node, the weather manager is not read into and keeps its current state.
     */
    private void readWeather() {
        Options options = Options.getRead();
        WeatherManager wm = WeatherManager.geti();
        JSONObject root = (JSONObject) JsonUtil.getValue(options.getJson(), "weather");
        if (root != null)
            wm.readJson(root);
    }

    private void readWidgets() throws JSONException {
        Options options = Options.getRead();
        WidgetSettings widgetSettings = this.host.getWidgetSettings();
        JSONObject root = (JSONObject) JsonUtil.getValue(options.getJson(), "widgets");
        // Widget settings are read only when a "widgets" node exists.
        if (root != null)
            widgetSettings.readFromJson(root);
    }

    /**
     * A null options root is reported to Crashlytics and the write is skipped. Otherwise the
     * "widgets" node is replaced with a fresh object filled by the widget settings.
     */
    private void writeWidgets() throws JSONException {
        Options options = Options.getWrite();
        if (options.getJson() == null) {
            Crashlytics.logException(new IllegalStateException("options.getJson() is null, skipped"));
            return;
        }

        WidgetSettings widgetSettings = this.host.getWidgetSettings();
        JsonUtil.removePath(options.getJson(), "widgets");
        JSONObject root = new JSONObject();
        options.getJson().put("widgets", root);
        widgetSettings.writeToJson(root);
    }

    /**
     * The id falls back in steps: stored "selected", then the formatter's default id, then "us" if
     * the id is unknown. For example, a stored id with no matching system is logged and replaced
     * by "us".
     */
    private void applyUnitSystem() throws JSONException {
        Options options = Options.getRead();
        String selected = null;
        JSONObject root = JsonUtil.getObject(options.getJson(), "unitSystem");
        if (root != null) {
            selected = JsonUtil.getString(root, "selected");
        }

        if (selected == null) {
            selected = UnitFormatter.getInstance().getDefaultId();
        }
        UnitSystem unitSystem = UnitFormatter.getInstance().getUnitSystem(selected);
        if (unitSystem == null) {
            AppLog.logSevere("Unexpected unit system, id=" + selected);
            selected = "us";
            unitSystem = UnitFormatter.getInstance().getUnitSystem(selected);
        }

        // Only the custom system reads its values from "customUnitSystem". A missing node is
        // logged, and the custom system keeps whatever values it had.
        if (ObjectUtils.equal(selected, "custom")) {
            JSONObject customRoot = JsonUtil.getObject(root, "customUnitSystem");
            if (customRoot == null) {
                AppLog.logSevere("customUnitSystem node missing");
            } else {
                unitSystem.readJson(customRoot);
                unitSystem.apply();
            }
        }

        // Selection comes last, after any custom values have been applied.
        UnitFormatter.getInstance().selectUnitSystem(selected);
    }

    /**
     * Mirrors `applyUnitSystem`: the node is reset, the current id is stored, and for "custom" its
     * values go under "customUnitSystem".
     */
    private void writeUnitSystem() throws JSONException {
        JSONObject root = JsonUtil.resetObject(Options.getWrite().getJson(), "unitSystem");
        UnitSystem unitSystem = UnitFormatter.getInstance().getUnitSystem();
        String unitSystemId = unitSystem.getId();
        JsonUtil.putString(root, "selected", unitSystemId);
        if (ObjectUtils.equal(unitSystemId, "custom")) {
            JSONObject customRoot = JsonUtil.getObject(root, "customUnitSystem", true);
            unitSystem.writeJson(customRoot);
        }
    }

}
