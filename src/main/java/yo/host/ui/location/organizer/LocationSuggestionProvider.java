/*
 * Serves search-box location suggestions as a content provider. Each query takes the last URI path
 * segment as the search text, asks the location server for matches with a limit of 20, and returns
 * them as MatrixCursor rows in the SearchManager suggestion columns. The server URL and language
 * are loaded on the first query and reused afterwards. Offline mode, a missing network, an HTTP
 * failure or unparsable JSON each produce one error row, or an empty cursor when the authority
 * contains ".tv". Text of two characters or fewer without CJK characters returns an empty cursor
 * without any request.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.core.BuildFlags;
import rs.lib.download.OfflineState;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.util.HexFormatter;

import app.R;
import yo.lib.model.server.LocationServer;
import yo.lib.model.server.YoServer;

/**
 * Location dropdown suggestion provider. Fetches a JSON array from the location lookup server.
 */
public class LocationSuggestionProvider extends ContentProvider {
    /**
     * Cached together with myServerUrl on the first query that finds myServerUrl null.
     */
    private String myLanguage;
    private String myServerUrl;

    /**
     * The provider is read-only: delete, insert and update change nothing and report no rows or
     * URI.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        AppLog.log("LocationSuggestionProvider.query()");
        boolean isTv = false;
        // Both values load only while myServerUrl is null, so if locationServerUrl is still null,
        // the next query tries again.
        if (myServerUrl == null) {
            myServerUrl = YoServer.geti().locationServerUrl;
            myLanguage = LocaleManager.normalizeLocale(LocaleManager.getLocale());
        }

        // Create cursor
        final MatrixCursor c = new MatrixCursor(new String[]{BaseColumns._ID,
                        SearchManager.SUGGEST_COLUMN_TEXT_1,
                        SearchManager.SUGGEST_COLUMN_TEXT_2,
                        SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                        SearchManager.SUGGEST_COLUMN_ICON_1,
                        SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                        SearchManager.SUGGEST_COLUMN_CONTENT_TYPE,
                }
        );
        // The text is lower-cased with the device's default locale. When the path ends in the
        // generic suggestion segment, nothing was typed, so the query becomes empty.
        String query = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
        if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) {
            query = "";
        }
        // Any authority containing ".tv" switches to TV mode, where the nothing-found and error
        // rows are left out.
        if (uri.getAuthority().indexOf(".tv") != -1) {
            isTv = true;
        }

        // A failure to encode the text as UTF-8 aborts the query with a null cursor.
        try {
            URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            AppLog.logException(e);
            return null;
        }

        if (myServerUrl == null) {
            AppLog.assertFailed("serverUrl is null");
            return null;
        }
        else if (!HexFormatter.INSTANCE.containsCjk(query) && query.length() <= 2) {
            return c;
        }

        String url = LocationServer.geti().composeLocationSearchUrl(myServerUrl, query, myLanguage, 20, "full_search");

        JSONArray json = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        Exception exception = null;

        // This stays false when offline mode short-circuits the check, so the error row then reads
        // "Network not available" rather than "Network error".
        boolean hasConnection = false;
        try {
            byte[] bytes;
            try {
                // The checks run in order, offline lock first and then network availability. The
                // first one that fails sets exception, and the HTTP request is skipped.
                if (OfflineState.isOffline()) {
                    exception = new TaskError("internetAccessLocked", "No connection");
                    ((TaskError) exception).setDetails("InternetAccessLock");
                }

                if (exception == null) {
                    hasConnection = Engine.getInstance().isNetworkAvailable();
                    if (!hasConnection) {
                        exception = new TaskError("noConnection", "No connection");
                    }
                }

                if (exception != null) {
                    // skip execution
                } else {
                    AppLog.log("LocationSuggestionProvider.query(): urlString=" + url);

                    // A new client is built for each query, with a 2 s connect timeout and 5 s
                    // read and write timeouts.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(2, TimeUnit.SECONDS);
                    builder.readTimeout(5, TimeUnit.SECONDS);
                    builder.writeTimeout(5, TimeUnit.SECONDS);
                    OkHttpClient client = builder.build();

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(url);
                    // execute() blocks the calling thread until a response arrives or a timeout
                    // passes. Its IOException is caught below and becomes the exception.
                    Response response = client.newCall(requestBuilder.build()).execute();

                    if (response == null) {
                        AppLog.log("LocationSuggestionProvider.query(): response null!");
                        exception = new Exception("response null!");
                    } else {
                        AppLog.log(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", response.code(), response.isSuccessful()));

                        // The body of a successful response is copied fully into memory, decoded
                        // as UTF-8 and parsed as a JSON array. A parse failure is kept as the
                        // exception.
                        if (response.isSuccessful()) {
                            is = new BufferedInputStream(response.body().byteStream());
                            baos = new ByteArrayOutputStream();
                            copy(is, baos);
                            bytes = baos.toByteArray();
                            AppLog.log(String.format("LocationSuggestionProvider.query(): response bytes read %d", bytes.length));
                            String s = new String(bytes, Charset.forName("UTF-8"));

                            try {
                                json = new JSONArray(s);
                            } catch (Exception e) {
                                exception = e;
                            }
                        } else {
                            // A non-success status becomes a TaskError carrying the HTTP code, and
                            // the response is closed without reading its body.
                            exception = new TaskError("httpError", "Http error " + response.code());
                            response.close();
                        }
                    }
                }
            } catch (IOException e) {
                exception = e;
            }
        } finally {
            // Both streams are closed whatever the outcome. A close failure is only printed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // Every path that leaves exception null has parsed json, so json is non-null here.
        if (exception == null) {
            if (json.length() == 0) {
                if (isTv)
                {
                    // No error row on TV.
                    return c;
                }
                // One placeholder row with id "0" and intent data "error" shows the localized
                // nothing-found message with the query inserted.
                c.addRow(new Object[]{"0", LocaleManager.format("Nothing was found for \"{0}\"", query),
                        "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card, "application/mime"});
                return c;
            }
        }
        else {
            if (isTv)
            {
                return c;
            }
            String error = LocaleManager.translate("Network error");
            // The message depends on whether the network was available: a request that failed
            // gives "Network error", and no connection gives "Network not available".
            c.addRow(new Object[]{"0", hasConnection ? error : LocaleManager.translate("Network not available"),
                    "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card, "application/mime"});
            return c;
        }

        int count = json.length();
        String detailsText = "";

        for (int i = 0; i < count; i++) {
            try {
                // Each element must be an object with geoname_id, name and value. A missing field
                // logs the error and ends the loop, and rows already added are kept.
                JSONObject j = (JSONObject) json.get(i);
                String id = j.getString("geoname_id");
                String title = j.getString("name");
          // Debug builds append the id in quotes to the shown title.
          if (BuildFlags.debugMode) title += " \"" + id + "\"";
                String value = j.getString("value");
                // The details text is what follows the first ", " in value. For example, "Paris,
                // Ile-de-France, France" gives "Ile-de-France, France".
                int skip = value.indexOf(", ");

                if (skip != -1) {
                    detailsText = value.substring(skip + 2);
                }
                // The whole JSON object is stored as the intent data, so the chosen suggestion
                // carries its full record.
                c.addRow(new Object[]{id, title, detailsText, JsonUtil.toText(j), R.drawable.ic_empty, R.drawable.ic_yowindow_card, "application/mime"});
            } catch (JSONException e1) {
                AppLog.logException(e1);
                break;
            }
        }

        return c;

    }

    /**
     * Reads 4096-byte chunks until read returns -1 and writes each chunk to out. It closes neither
     * stream.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        while (true) {
            int read = in.read(buffer);
            if (read == -1) {
                return;
            }
            out.write(buffer, 0, read);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
