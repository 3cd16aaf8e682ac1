/*
 * Fetches a station list over HTTP on a background thread, parses the JSON into StationEntry rows,
 * and returns the chosen row as the activity result. Control runs from onInitialize to load, then
 * to the worker thread, which posts onLoaded back to the main thread; onStationSelected ends the
 * screen. The stations list is shared by the adapter and the click handler and changes only on the
 * main thread.
 */
package yo.host.ui.location.properties;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.R;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rs.lib.locale.LocaleManager;
import yo.host.Host;
import yo.lib.android.BaseActivity;
import yo.lib.model.location.StationInfo;

/**
 * Weather stations near a location, asked from the server script ("extraServerScriptUrl") for the
 * position in the extras. Picking one returns RESULT_OK with the station (EXTRA_STATION, as JSON)
 * and the provider that serves it (EXTRA_PROVIDER_ID).
 */
public class StationListActivity extends BaseActivity {
    public static final String EXTRA_STATION = "extraStation";
    public static final String EXTRA_PROVIDER_ID = "extraProviderId";

    /**
     * Main-thread handler that carries the worker's outcome back to the views; onBeforeDestroy
     * clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Backs the adapter directly, so it is refilled in place and followed by notifyDataSetChanged.
     */
    private final List<StationEntry> stations = new ArrayList<>();
    private ArrayAdapter<StationEntry> adapter;
    private TextView messageView;
    private ProgressBar progress;
    private Thread loadThread;

    public StationListActivity() {
        super(Host.getInstance().uiRunner);
    }

    /** One station of the list with the provider that serves it. */
    static class StationEntry {
        /**
         * The server's own JSON for this station, returned unchanged when it is picked.
         */
        final JSONObject json;
        final String providerId;
        final String label;

        StationEntry(JSONObject json, String providerId, String label) {
            this.json = json;
            this.providerId = providerId;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.station_list_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(LocaleManager.translate("Weather station"));

        messageView = (TextView) findViewById(R.id.message);
        progress = (ProgressBar) findViewById(R.id.progress);
        ListView list = (ListView) findViewById(R.id.list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, stations);
        list.setAdapter(adapter);
        // The position indexes stations, the same list the adapter shows.
        list.setOnItemClickListener((parent, view, position, id) -> onStationSelected(stations.get(position)));
        load();
    }

    /** The request for stations around the position of the launch intent. */
    static String buildUrl(Intent intent) {
        String base = intent.getStringExtra("extraServerScriptUrl");
        // Without a script url there is nothing to request; load then shows the error text.
        if (base == null) return null;
        // Coordinates use Locale.US and four decimals so the separator is always a dot: 52.52
        // becomes 52.5200, and a missing extra becomes 0.0000.
        return Uri.parse(base).buildUpon()
                .appendQueryParameter("request", "stations")
                .appendQueryParameter("lat", String.format(Locale.US, "%.4f", intent.getDoubleExtra("extraLatitudeId", 0)))
                .appendQueryParameter("lon", String.format(Locale.US, "%.4f", intent.getDoubleExtra("extraLongitudeId", 0)))
                .appendQueryParameter("location_id", intent.getStringExtra("extraLocationId"))
                .build().toString();
    }

    /**
     * Reads {"stations": [{"id", "type", "name", "latitude", "longitude", "provider"}...]}; entries
     * without an id are skipped.
     */
    static List<StationEntry> parseStations(String body) throws Exception {
        JSONObject root = new JSONObject(body);
        // A reply without a "stations" array yields an empty list and the "No weather stations
        // found" message; an entry that is not an object throws and fails the whole parse.
        JSONArray array = root.optJSONArray("stations");
        List<StationEntry> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            StationInfo station = StationInfo.fromJson(o);
            if (station == null || station.getId() == null) continue;
            // The server's provider is used when present; otherwise it is pws when station.isPws()
            // is true and metar when it is not.
            String provider = o.optString("provider", station.isPws() ? "pws" : "metar");
            String cleanId = station.getCleanId();
            // Example: clean id EDDT with name Berlin gives "EDDT Berlin"; without a name the text
            // is "EDDT ", which trim turns into "EDDT".
            String label = (cleanId != null ? cleanId + " " : "") + (station.getName() != null ? station.getName() : "");
            result.add(new StationEntry(o, provider, label.trim()));
        }
        return result;
    }

    private void load() {
        final String url = buildUrl(getIntent());
        if (url == null) {
            showMessage(LocaleManager.translate("Error"));
            return;
        }
        progress.setVisibility(View.VISIBLE);
        // The call blocks, so it runs off the main thread; every failure ends with result null and
        // a text in error.
        loadThread = new Thread(() -> {
            List<StationEntry> result = null;
            String error = null;
            try {
                OkHttpClient client = new OkHttpClient();
                // try-with-resources closes the response on every path, including when parsing
                // throws.
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        // A status outside 2xx or a missing body counts as failure, for example
                        // "Http error 404".
                        error = "Http error " + response.code();
                    } else {
                        result = parseStations(response.body().string());
                    }
                }
            } catch (Exception e) {
                error = e.getMessage();
            }
            final List<StationEntry> loaded = result;
            final String loadError = error;
            // Views may be touched only on the main thread, so the outcome is posted to the
            // handler.
            handler.post(() -> onLoaded(loaded, loadError));
        }, "StationListActivity.load");
        loadThread.start();
    }

    private void onLoaded(List<StationEntry> loaded, String error) {
        // Drops a result that arrives after finish has been called.
        if (isFinishing()) return;
        progress.setVisibility(View.GONE);
        // null means the load failed; the error text, when there is one, goes on a second line.
        if (loaded == null) {
            showMessage(LocaleManager.translate("Network error") + (error != null ? "\n" + error : ""));
            return;
        }
        stations.clear();
        stations.addAll(loaded);
        adapter.notifyDataSetChanged();
        if (loaded.isEmpty()) {
            showMessage(LocaleManager.translate("No weather stations found"));
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    private void showMessage(String text) {
        progress.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(text);
    }

    private void onStationSelected(StationEntry entry) {
        Intent result = new Intent();
        // Both extras are strings; the station travels as its JSON text.
        result.putExtra(EXTRA_STATION, entry.json.toString());
        result.putExtra(EXTRA_PROVIDER_ID, entry.providerId);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onBeforeDestroy() {
        // Removes an onLoaded still waiting in the queue so that it does not run on a destroyed
        // screen.
        handler.removeCallbacksAndMessages(null);
    }
}
