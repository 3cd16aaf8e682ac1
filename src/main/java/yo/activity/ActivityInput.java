/*
 * Turns a launching Intent into the fields the main activity acts on: a location id, a date and
 * time, an optional file or content Uri to open, and whether the plain home screen was asked for.
 * parseIntent is the single entry point. It reads the location id from an extra, a JSON data
 * string or a weather url, and filters the data Uri by scheme. Only after that does it derive
 * homeRequested from everything it gathered. The constructor takes its Context from the Engine
 * singleton, which is used to read content Uris.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.time.TimeUtils;
import rs.lib.util.FileUtils;
import rs.lib.util.ObjectUtils;

import yo.host.ui.landscape.thumbnail.LandscapeFileInfoReader;
import yo.lib.model.location.Location;

public class ActivityInput {
    /**
     * Matches the whole data string, ignoring case: any host, then a path starting with /weather.
     * Only a match lets the location_id query parameter be read.
     */
    private static final Pattern weatherUrlPattern = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE);
    public boolean homeRequested;
    public String locationId;
    public long date;
    public long time;
    /**
     * Set only for file or content Uris that pass the checks in parseIntent; http(s) urls and
     * plain file paths never end up here.
     */
    public Uri uri;
    /** A full-screen ad may follow the splash only on a plain launch of the app. */
    public boolean interstitialAllowed;
    private Context context;

    public ActivityInput() {
        Engine engineInstance = Engine.getInstance();
        context = engineInstance.getContext();
    }

    public void parseIntent(Intent intent) throws UriOpenException {
        String action = intent.getAction();
        String uriString = intent.getDataString();
        locationId = intent.getStringExtra("locationId");
        LandscapeFileInfoReader.FileInfo fileInfo;
        // Parse url.
        if (Intent.ACTION_VIEW.equals(action) && uriString != null && !ObjectUtils.equal(uriString, "error")) {
            JSONObject location = null;
            if (locationId == null) {
                try {
                    // The data may be a json representation of a location. Get the id from it.
                    location = new JSONObject(uriString);
                    // A successful JSON parse keeps location non-null even if no geoname_id is
                    // found, so the Uri checks below are skipped for any JSON data.
                    locationId = rs.lib.json.JsonUtil.getString(location, "geoname_id");
                } catch (JSONException e) {
                    // Any non-JSON data string, such as a url, lands here and falls through to the
                    // url check.
                    location = null;
                }
                // Otherwise take the location id from the query of a weather url.
                if (locationId == null && uriString.indexOf("http://") != -1) {
                    Uri uri = Uri.parse(uriString);
                    Matcher m = weatherUrlPattern.matcher(uriString);
                    if (m.matches()) {
                        String key = "location_id";
                        locationId = uri.getQueryParameter(key);
                    }
                }
            }
            if (location == null) {
                // Drop http(s) urls and file paths.
                if (uriString != null && (uriString.indexOf("http://") == 0 ||
                        uriString.indexOf("https://") == 0 ||
                        FileUtils.isFilePath(uriString))) uriString = null;
                // Only the file and content schemes can set this.uri; any other scheme is logged
                // and otherwise ignored.
                if (uriString != null) {
                    AppLog.logFormatted("YoActivityInput", "parse: view %s", uriString);
                    Uri uri = intent.getData();
                    String scheme = uri.getScheme();
                    if (scheme != null && scheme.startsWith("file")) {
                        this.uri = uri;
                    }
                    if (scheme != null && scheme.startsWith("content")) {
                        // A null FileInfo means the content cannot be read, so uri is cleared and
                        // the caller gets a UriOpenException. Content that is neither an image nor
                        // a landscape just leaves uri unset, with no error.
                        fileInfo = LandscapeFileInfoReader.getInfo(context, uri);
                        if (fileInfo == null) {
                            this.uri = null;
                            throw new UriOpenException("Can not open uri");
                        }
                        if (fileInfo.isImage || fileInfo.isLandscape) {
                            this.uri = uri;
                        }
                    }
                }
            }
        }
        // Checked even without ACTION_VIEW, so a notification intent that carries only a
        // locationId extra is handled here too.
        if (intent.hasCategory("rain_notification")) {
            Bundle bundle = new Bundle();
            Engine.getInstance().firebaseAnalytics.logEvent("morning_rain_notification_app_opened", bundle);
            if (locationId != null) {
                // The resolved home id is switched to the home alias.
                String currentHomeId = yo.host.Host.getInstance().getModel().getLocationManager().resolveHomeId();
                // Mapping to Location.ID_HOME lets a rain notification for the home location still
                // count as a home request below.
                if (locationId.equals(currentHomeId)) {
                    locationId = Location.ID_HOME;
                }
            }
        }
        // Both values are parsed even when the extras are absent; homeRequested below needs both
        // results to be zero according to TimeUtils.isZero.
        date = TimeUtils.parseDate(intent.getStringExtra("date"));
        time = TimeUtils.parseDateTime(intent.getStringExtra("time"));
        // Example: a launcher start (ACTION_MAIN, no extras) gives true. The same start gives
        // false if it has a "date" extra that parses to a non-zero value, an "origin" extra, or an
        // accepted Uri.
        homeRequested = (action == null || Intent.ACTION_MAIN.equals(action))
                && (locationId == null || Location.ID_HOME.equals(locationId))
                && TimeUtils.isZero(time) && TimeUtils.isZero(date)
                && this.uri == null
                && intent.getStringExtra("origin") == null;
        interstitialAllowed = homeRequested;
    }
}
