/*
 * Prepares the common state of the home-screen tests in a fixed order. First the stub server
 * starts on a folder of sample documents. Then the served weather files for the home location are
 * rewritten so that the app treats them as current. Then the host is loaded, and the home
 * location's info is fetched if needed, selected and applied. serveCurrent lets a test replace the
 * current weather later. waitFor is re-exported so that tests need only one static import.
 */
package yo.widget;

import java.io.File;

import yo.host.Host;
import yo.host.ui.HostScreensTestSupport;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.stub.server.StubServer;

/**
 * What the home-screen tests share: the server stand-in with the sample documents, the host loaded
 * as the app loads it, and Oxford (whose weather the documents hold) as the home location.
 */
public final class HomeScreenTestSupport {
    /**
     * The served weather files are named after this id with the colon replaced by an underscore,
     * as gn_2640729.json.
     */
    public static final String HOME_ID = "gn:2640729";

    private HomeScreenTestSupport() {
    }

    /**
     * Returns the started server so that the caller can stop it after the test.
     */
    public static StubServer startWithHome(File dir) throws Exception {
        StubServer server = HostScreensTestSupport.startServer(dir);
        // The files are rewritten before the host loads, so the first weather the host can request
        // is already the rewritten weather.
        freshenWeather(dir);
        HostScreensTestSupport.loadHost();
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        // The location info is downloaded only when the collection does not hold it yet; otherwise
        // the existing entry is selected as it is.
        if (LocationInfoCollection.geti().get(HOME_ID) == null) {
            ServerLocationInfoRequest request = new ServerLocationInfoRequest(HOME_ID);
            request.clientItem = "app";
            LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, lm);
            task.start();
            // selectHomeLocation below needs the entry, so the code blocks until the download task
            // has finished.
            waitFor(task::isFinished);
        }
        lm.selectHomeLocation(LocationInfoCollection.geti().get(HOME_ID));
        lm.apply();
        return server;
    }

    /**
     * The sample weather of home was observed at a fixed time; it is moved to now (the forecast to
     * today), so that the app does not take it for old weather. It tells that no snow lies: the
     * forecast ends at 18:00, and from 15:00 on the day has no temperature range, so in the season
     * map's winter the season would stay winter without a snow level (no animals then).
     */
    private static void freshenWeather(File dir) throws Exception {
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
        day.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // Both formats are set to UTC, so the rewritten timestamps and days do not depend on the
        // zone of the machine running the tests.
        time.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        String today = day.format(new java.util.Date(now));
        File current = new File(dir, "weather/current/gn_2640729.json");
        String json = new String(java.nio.file.Files.readAllBytes(current.toPath()), "UTF-8");
        // The update time becomes ten minutes before now. WidgetsTest relies on this when it
        // expects an "Observed 1x min ago" text. The regex allows any spacing after each colon and
        // any old value.
        json = json.replaceAll("\"updateTime\": *\\{\"value\": *\"[^\"]*\"\\}", "\"updateTime\": {\"value\": \"" + time.format(new java.util.Date(now - 10 * 60000L)) + "\"}");
        // String.replace changes every occurrence, so every precipitation object in the file gets
        // a snow level of 0 as its first member.
        json = json.replace("\"precipitation\": {", "\"precipitation\": {\"snow\": {\"level\": \"0\"}, ");
        java.nio.file.Files.write(current.toPath(), json.getBytes("UTF-8"));
        File forecast = new File(dir, "weather/forecast/gn_2640729.json");
        json = new String(java.nio.file.Files.readAllBytes(forecast.toPath()), "UTF-8");
        // Every date that is followed by T moves to today with its time of day kept. For example,
        // a 15:00 entry from any day becomes 15:00 today (UTC). Hour order within the day is kept,
        // but entries from several days would all fall onto today.
        json = json.replaceAll("\\d{4}-\\d{2}-\\d{2}T", today + "T");
        java.nio.file.Files.write(forecast.toPath(), json.getBytes("UTF-8"));
    }

    /** Serves home's current weather, observed a minute ago (by the app's clock). */
    public static void serveCurrent(File dir, String temperature, String clouds, String precipitation, String maxAge) throws Exception {
        // This uses the app's clock (TimeUtils.getNow), whereas freshenWeather uses
        // System.currentTimeMillis.
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
        time.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // precipitation is inserted as raw JSON, so the caller passes an object's text;
        // temperature, clouds and maxAge become JSON strings.
        String json = "{\"httpHeaders\": {\"maxAge\": \"" + maxAge + "\"}, \"weather\": {"
                + "\"provider\": {\"id\": \"metar\"}, "
                + "\"updateTime\": {\"value\": \"" + time.format(new java.util.Date(rs.lib.time.TimeUtils.getNow() - 60000L)) + "\"}, "
                + "\"temperature\": {\"value\": \"" + temperature + "\"}, "
                + "\"sky\": {\"clouds\": {\"value\": \"" + clouds + "\"}, \"precipitation\": " + precipitation + "}}}";
        // This replaces the whole current-weather file, including the snow level that
        // freshenWeather added.
        java.nio.file.Files.write(new File(dir, "weather/current/gn_2640729.json").toPath(), json.getBytes("UTF-8"));
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) {
        HostScreensTestSupport.waitFor(condition);
    }
}
