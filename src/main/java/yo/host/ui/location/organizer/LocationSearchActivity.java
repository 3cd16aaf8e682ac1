/*
 * Runs a location search screen whose SearchView shows either recent locations or server
 * suggestions, downloads results for a submitted query into a list, and returns the location the
 * user picks. A submit or ACTION_SEARCH intent reaches startSearch, whose JsonDownloadTask reports
 * to loadListener; a clicked row or ACTION_VIEW intent reaches selectLocation, which finishes at
 * once when LocationInfoCollection holds the info and otherwise runs a LocationInfoDownloadTask
 * reporting to infoListener. searchTask and infoTask each hold the current download and are
 * cleared after a non-error finish. Without the server URL extra the search view is not set up and
 * startSearch does nothing.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.TaskError;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.TaskEvent;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.util.HexFormatter;
import rs.lib.util.ObjectUtils;

import app.R;
import yo.host.Host;
import yo.lib.android.BaseActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LocationServer;

public class LocationSearchActivity extends BaseActivity {

    /**
     * Bind the suggestion's first text column, which queryRecents fills with the location name, to
     * the title view of each recents row.
     */
    private static final String[] FROM_COLUMNS = new String[] {
            SearchManager.SUGGEST_COLUMN_TEXT_1
    };
    private static final int[] TO_VIEW_IDS = new int[] {
            R.id.title,
    };
    private SearchView searchView;
    private ImageView closeButton;
    private Drawable closeDrawable;
    /**
     * Adapter the SearchView builds from the searchable configuration; onQueryTextChange swaps
     * between it and recentsAdapter.
     */
    private android.widget.CursorAdapter suggestionsAdapter;
    private android.widget.CursorAdapter recentsAdapter;
    private View contentView;
    private ListView resultsList;
    private LocationSearchAdapter resultsAdapter;
    private JsonDownloadTask searchTask;
    private String query;
    private LocationInfoDownloadTask infoTask;
    /**
     * Set by selectLocation so that infoListener and the retry button can use the choice after the
     * asynchronous download.
     */
    private String selectedLocationId;
    private String selectedName;
    /**
     * From the extra_show_recents extra: while true, queries of up to two characters show recent
     * locations instead of server suggestions.
     */
    private boolean showRecents;

    /**
     * Set when the extraServerUrl extra is missing; startSearch then returns at once.
     */
    private boolean unexpectedState;
    private TextView searchHint;

    private LinearLayout progressContainer;
    private View errorView;
    private Button retryButton;
    private String language;

    private String serverUrl;
    /**
     * Shows the home-location hint for searches and is passed back in the result intent.
     */
    private boolean initialHomeSearch;
    private TextView hintLabel;

    /**
     * Handles the end of searchTask: on error it shows the retry UI, otherwise it fills
     * resultsAdapter from the JSON array.
     */
    private Listener loadListener = new Listener() {
        @Override
        public void onEvent(Object e) {
            onSearchFinished((Event) e);
        }

        public void onSearchFinished(Event e) {
            JsonDownloadTask task = searchTask;
            TaskEvent te = (TaskEvent)e;
            progressContainer.setVisibility(View.GONE);
            TaskError error = task.getError();
            if (error != null) {
                AppLog.log("onLoadFinish(), error...\n" + error.getMessage());
                // On error this listener and searchTask are both kept, and the retry button hands
                // the event back through its completion listener rather than starting a new
                // search.
                te.markCompleted();
                errorView.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(view -> {
                    retryButton.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.VISIBLE);
                    te.getCompletionListener().onComplete(true, true);
                });
                return;
            }

            searchTask.getOnFinishSignal().remove(this);
            searchTask = null;
            // A cancelled task is dropped after detaching, leaving the list and content visibility
            // as they were.
            if (task.isCancelled()) {
                return;
            }

            showContent();

            JSONArray array = task.getJsonArray();
            int n = array.length();
            // An empty array yields one message row whose id "error" makes item clicks ignore it.
            if (n == 0) {
                String message = LocaleManager.format("Nothing was found for \"{0}\"", query);
                SearchResult sr = new SearchResult(message, "error", message);
                resultsAdapter.add(sr);
                return;
            }
            try {
                for (int i = 0; i < n; i++) {
                    // Each element needs geoname_id, value and feature_code; a missing key throws
                    // JSONException, which stops the loop and keeps the rows added so far.
                    JSONObject object = (JSONObject) array.get(i);
                    String id = object.getString("geoname_id");
                    String title = object.getString("value");
                    String jsonText = JsonUtil.toText(object);
                    String featureCode = object.getString("feature_code");

                    // The value field is the shown title and the whole object is kept as text, to
                    // be parsed again when the row is clicked.
                    SearchResult sr = new SearchResult(title, id, jsonText);
                    // Only feature code AIRP sets an icon; other rows keep iconRes 0, which
                    // getView uses to clear the icon on a reused row.
                    if ("AIRP".equals(featureCode)){
                        sr.iconRes = R.drawable.ic_airport_24px;
                    }
                    resultsAdapter.add(sr);
                }
            }
            catch (JSONException e1) {
                AppLog.logException(e1);
            } catch (Exception e1) {
                // Other exceptions are rethrown with the search URL only in profiling builds and
                // swallowed otherwise.
                if (BuildFlags.profilingEnabled) {
                    RuntimeException throwable = new RuntimeException("searchUrl=" + task.getUrl());
                    throwable.initCause(e1);
                    throw throwable;
                }
            }
        }
    };

    private Listener infoListener = new Listener() {
        @Override
        public void onEvent(Object e) {
            onInfoFinished((Event)e);
        }

        // Handles the end of infoTask and, on success, finishes with the selected location.
        public void onInfoFinished(Event e) {
            TaskEvent te = (TaskEvent)e;
            progressContainer.setVisibility(View.GONE);
            LocationInfoDownloadTask task = infoTask;
            LocationInfo info = task.getInfo();
            // A cancelled download is detached and forgotten with no UI change beyond the hidden
            // progress.
            if (task.isCancelled()) {
                infoTask.getOnFinishSignal().remove(this);
                infoTask = null;
                return;
            }
            if (task.getError() != null) {
                te.markCompleted();
                errorView.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                // Retry calls loadLocationInfo again, which cancels and drops the failed task
                // still held in infoTask before starting a new one.
                retryButton.setOnClickListener(view -> {
                    retryButton.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.VISIBLE);
                    loadLocationInfo(selectedLocationId);
                });
                return;
            }
            showContent();

            infoTask.getOnFinishSignal().remove(this);
            infoTask = null;

            // The name from the chosen search result, when present, replaces the downloaded name
            // and is applied to the info.
            if (selectedName != null) {
                info.setName(selectedName);
                info.apply();
            }
            finishWithLocation(selectedLocationId, info);
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            SearchResult item = resultsAdapter.getItem(position);
            // Skips the message row added for an empty result.
            if ("error".equals(item.id)) {
                return;
            }
            String jsonText = item.jsonText;
            JSONObject json = null;
            try {
                json = new JSONObject(jsonText);
            } catch (JSONException e) {
                AppLog.logException(e);
            }
            // The id and name come from the stored JSON, the id normalized by LocationUtil; the
            // title shown in the list is not used.
            String locationId = LocationUtil.normalizeId(JsonUtil.getString(json, "geoname_id"));
            String name = JsonUtil.getString(json, "name");

            // A missing id fails fast only in profiling builds; otherwise null is passed on to
            // selectLocation.
            if (BuildFlags.profilingEnabled && locationId == null) {
                throw new RuntimeException("locationId is null for item, name=" + name + ", jsonText...\n" + jsonText);
            }
            selectLocation(locationId, name);
        }
    };

    public LocationSearchActivity() {
        super(Host.getInstance().uiRunner);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.location_search);

        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(androidx.core.graphics.drawable.DrawableCompat.wrap(androidx.core.content.ContextCompat.getDrawable(this,
                R.drawable.ic_up)));
        toolbar.setNavigationOnClickListener(view -> navigateUp(this, null));

        searchView = (SearchView) findViewById(R.id.search_view);

        searchHint = (TextView)findViewById(R.id.search_hint);
        searchHint.setText(LocaleManager.translate("Enter at least 3 characters"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        showRecents = getIntent().getBooleanExtra("extra_show_recents", false);
        serverUrl = getIntent().getStringExtra("extraServerUrl");
        // Without a server URL the search view gets no searchable info, listener or adapters, and
        // every search is skipped, but the rest of the layout is still set up.
        if (serverUrl == null) {
            unexpectedState = true;
            AppLog.analyticsAssertAction("LocationSearchActivity.enterUnexpectedState");
        } else {
            language = getIntent().getStringExtra("extraLanguage");
            initialHomeSearch = getIntent().getBooleanExtra("initialHomeSearch", false);
            setupSearchView();
        }
        contentView = findViewById(R.id.search_content);
        resultsAdapter = new LocationSearchAdapter(this, new ArrayList<>());
        resultsList = (ListView) findViewById(R.id.search_list);
        resultsList.setAdapter(resultsAdapter);
        resultsList.setOnItemClickListener(itemClickListener);

        hintLabel = (TextView)findViewById(R.id.hintLabel);

        progressContainer =  (LinearLayout) findViewById(R.id.search_progress_container);
        errorView = findViewById(R.id.errorView);
        TextView label = errorView.findViewById(R.id.label);
        label.setText(LocaleManager.translate("Error"));
        errorView.setVisibility(View.GONE);

        retryButton = (Button)findViewById(R.id.retryButton);
        retryButton.setText(LocaleManager.translate("Retry"));
        retryButton.setVisibility(View.GONE);

        // Handles the launching intent the same way as later ones from onNewIntent, after all
        // views it touches exist.
        handleIntent(getIntent());
    }

    private void setupSearchView() {
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Links the SearchView to this activity's searchable configuration, which supplies the
        // suggestions adapter read back below.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconified(false);

        // The close button is not exposed by SearchView, so it is read by field name
        try {
            Field closeButtonField = SearchView.class.getDeclaredField("d");
            closeButtonField.setAccessible(true);
            closeButton = (ImageView) closeButtonField.get(searchView);
            closeDrawable = closeButton.getDrawable();
        } catch (Exception e) {
            AppLog.logExceptionWithMessage("Error finding close button", e);
        }

        searchView.setQueryHint(LocaleManager.translate("Location Search"));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String eventQueryText) {
                String queryText = eventQueryText.trim();
                boolean isCjk = HexFormatter.INSTANCE.containsCjk(queryText);
                int minLength = LocationSearchController.minQueryLength(queryText);
                // Lengths are of the untrimmed text while minLength comes from the trimmed text. A
                // short non-CJK query shows the hint, a short CJK query shows none; neither is
                // searched and both clear the results. With a minimum of 3, for example, "ab"
                // shows the hint and "abc" starts a search.
                boolean queryTooShort = eventQueryText.length() > 0 && eventQueryText.length() < minLength && !isCjk;
                boolean startSearch = !queryTooShort && !(eventQueryText.length() < minLength && isCjk);

                searchHint.setVisibility(queryTooShort ? View.VISIBLE : View.GONE);
                if (!startSearch) {
                    resultsAdapter.clear();
                } else {
                    startSearch(queryText);
                    searchView.clearFocus();
                    resultsList.requestFocus();
                    // The home-location hint is hidden once a search is submitted from the field.
                    if (initialHomeSearch) {
                        hintLabel.setVisibility(View.GONE);
                    }
                }
                // Returning true marks the submit as handled, so SearchView does not also send its
                // own search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String eventQueryText) {
                eventQueryText = eventQueryText.trim();
                boolean hasText = eventQueryText.length() > 0;

                // Trimmed text longer than two characters, or recents mode off, selects server
                // suggestions; with recents on, "ro" stays on recents, filtered by prefix, and
                // "rom" switches. The adapter is only swapped when it differs from the current
                // one.
                boolean showSearchResult = eventQueryText.length() > 2 || !showRecents;
                searchHint.setVisibility(View.GONE);
                if (showSearchResult && searchView.getSuggestionsAdapter() == recentsAdapter) {
                    AppLog.logTagged("LocationSearchActivity", "onQueryTextChange: switching to search suggestions adapter");
                    searchView.setSuggestionsAdapter(suggestionsAdapter);
                } else if (!showSearchResult && searchView.getSuggestionsAdapter() != recentsAdapter) {
                    AppLog.logTagged("LocationSearchActivity", "onQueryTextChange: switching to recents adapter");
                    searchView.setSuggestionsAdapter(recentsAdapter);
                }
                // With no text the close button is disabled and drawn transparent; the original
                // drawable is restored once text appears.
                if (closeButton != null){
                    closeButton.setEnabled(hasText);
                    closeButton.setImageDrawable( hasText ? closeDrawable :
                            getResources().getDrawable(R.drawable.transparent));
                }
                // Returning false lets SearchView carry on with its default suggestion handling.
                return false;
            }
        });

        // Read after setSearchableInfo, this is the SearchView's own suggestions adapter, kept so
        // it can be restored after recents.
        this.suggestionsAdapter = searchView.getSuggestionsAdapter();
        // Starts with an unfiltered cursor of all recents; RecentsCursorAdapter filters it as the
        // user types.
        this.recentsAdapter = new RecentsCursorAdapter(this, queryRecents("", 70));

        AppLog.logFormatted("LocationSearchActivity", "setupSearchView: myShowRecents=%b", showRecents);
        // Recents mode starts empty on the recents list; otherwise the query extra is put in the
        // field without submitting it.
        if (showRecents) {
            searchView.setSuggestionsAdapter(recentsAdapter);
            searchView.setQuery("", false);
        } else {
            String query = getIntent().getStringExtra("query");
            searchView.setQuery(query, false);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent first, so getIntent() returns the new search rather than the
        // launching one.
        setIntent(intent);
        handleIntent(getIntent());
    }

    /**
     * ACTION_SEARCH carries a typed query in SearchManager.QUERY; ACTION_VIEW comes from a picked
     * suggestion and carries its intent data, "recent:" plus an id as written by queryRecents or
     * else JSON with geoname_id and name, while the value "error" is ignored.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (initialHomeSearch) {
                hintLabel.setVisibility(View.VISIBLE);
                hintLabel.setText(LocaleManager.translate("To get started, pick your home location"));
            }
            if (query != null && !"".equals(query)) {
                startSearch(query);
            }
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String data = intent.getDataString();
            String name = null;
            ObjectUtils.assertNotNull(data, "search suggestion data null");
            if (data == null) {
                AppLog.assertLabeled("search suggestion data null");
            } else if (ObjectUtils.equal(data, "error")) {
                return;
            } else {
                JSONObject json = null;
                String locationId = null;
                if (data.startsWith("recent:")) {
                    locationId = data.replace("recent:", "");
                    // The name of a recent comes from LocationInfoCollection, which queryRecents
                    // also read to list it.
                    name = LocationInfoCollection.geti().get(locationId).getName();
                } else {
                    try {
                        json = new JSONObject(data);
                    } catch (JSONException e) {
                        String errorMessage = "data...\n\"" + data + "\"\nexception...\n" + e;
                        if (BuildFlags.profilingEnabled) {
                            throw new RuntimeException(errorMessage);
                        }
                        AppLog.logSevere(errorMessage);
                    }
                    locationId = LocationUtil.normalizeId(JsonUtil.getString(json, "geoname_id"));
                    name = JsonUtil.getString(json, "name");
                }

                selectLocation(locationId, name);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Replaces any current search: the list is cleared, a still-running task is cancelled, and a
     * new JsonDownloadTask reporting to loadListener is started with content hidden and progress
     * shown.
     */
    private void startSearch(String queryText) {
        if (unexpectedState) {
            return;
        }
        query = queryText;

        resultsAdapter.clear();
        // A non-null searchTask here means the previous one has not finished or has failed; it is
        // logged and cancelled only if still running.
        if (searchTask != null) {
            AppLog.logSevere("myLoadTask is not null");
            if (searchTask.isRunning()) {
                searchTask.cancel();
            }
        }
        String searchUrl = buildSearchUrl(queryText);
        if (searchUrl == null) {
            return;
        }

        hideContent();
        progressContainer.setVisibility(View.VISIBLE);
        searchTask = new JsonDownloadTask(searchUrl);
        searchTask.manual = true;
        searchTask.getOnFinishSignal().add(loadListener);
        searchTask.start();
    }

    private String buildSearchUrl(String query) {
        return LocationServer.geti().composeLocationSearchUrl(serverUrl, query, language, 100, "full_search");
    }

    /**
     * Remembers the choice, then finishes at once when LocationInfoCollection already has the
     * info, or downloads it first.
     */
    private void selectLocation(String locationId, String name) {
        selectedLocationId = locationId;
        selectedName = name;

        LocationInfoCollection infoCollection = LocationInfoCollection.geti();

        LocationInfo info = infoCollection.get(locationId);
        if (info != null) {
            finishWithLocation(locationId, info);
        } else {
            loadLocationInfo(locationId);
        }
    }

    private void loadLocationInfo(String locationId) {
        // Only one info download at a time; an earlier one is cancelled.
        if (infoTask != null) {
            infoTask.cancel();
            infoTask = null;
        }

        // A null id throws in profiling builds; otherwise it is logged and nothing starts, leaving
        // content and progress unchanged.
        if (locationId == null) {
            String errorMessage = "locationId is null, unexpected";
            if (BuildFlags.profilingEnabled) {
                throw new RuntimeException(errorMessage);
            }
            AppLog.logAnalyticsAssert("LocationSearchActivity.loadInfo(), locationId=null", ObjectUtils.currentStackTrace());
            return;
        }
        LocationManager lm = Host.getInstance().getModel().getLocationManager();

        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        request.clientItem = "LocationSearchActivity";

        infoTask = new LocationInfoDownloadTask(request, lm);
        infoTask.getOnFinishSignal().add(infoListener);
        infoTask.start();
        hideContent();
        progressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the normalized id, the selected name (null when none was given) and the home-search
     * flag as RESULT_OK data; a null info only reports an assertion and leaves the activity open.
     */
    private void finishWithLocation(String locationId, LocationInfo info) {
        if (info == null) {
            String errorMessage = "info is null, skipped";
            AppLog.assertFailed(errorMessage);
        } else {
            String normalizedId = LocationUtil.normalizeId(locationId);
            Intent intent = new Intent();
            intent.setClass(this, LocationSearchActivity.class);
            intent.putExtra("extraLocationId", normalizedId);
            intent.putExtra("extraName", selectedName);
            intent.putExtra("initialHomeSearch", initialHomeSearch);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private void hideContent() {
        contentView.setVisibility(View.GONE);
    }

    private void showContent() {
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds suggestion rows from the recent locations, keeping those whose name starts with
     * query, ignoring case; an empty query keeps all. Each row's _id is its index in the recents
     * list and its intent data is "recent:" plus the id, which handleIntent decodes. For example,
     * recents named Paris, Prague and Rome with query "pr" give one row: 1, Prague, "", "recent:"
     * plus Prague's id.
     */
    public Cursor queryRecents(String query, int suggestLimit) {
        String[] columNames = {
                "_id",
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA,
        };

        MatrixCursor c = new MatrixCursor(columNames);
        LocationManager mainlm = Host.getInstance().getModel().getLocationManager();
        List<String> recentsIds = mainlm.getRecentLocations();

        int count = recentsIds.size();
        for (int i = 0; i < count; i++) {
            String locId = recentsIds.get(i);
            LocationInfoCollection collection = LocationInfoCollection.geti();
            LocationInfo info = collection.get(locId);
            String locName = info.getName();
            if (query.isEmpty() || locName.toLowerCase().startsWith(query.toLowerCase())) {
                c.addRow(new Object[]{i, info.getName(), "", "recent:" + locId});
            }
        }
        return c;
    }

    /**
     * List adapter for search results, showing each SearchResult's title and icon in a
     * location_search_activity_list_item row.
     */
    private static class LocationSearchAdapter extends ArrayAdapter<SearchResult> {

        public LocationSearchAdapter(Context context, List<SearchResult> searchResults) {
            super(context, R.layout.location_search_activity_list_item, searchResults);
        }

        @Override
        public View getView(int position, View result, ViewGroup parent) {
            // Reuses a recycled row when given one; text and icon are both reset below.
            if (result == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = inflater.inflate(R.layout.location_search_activity_list_item, parent, false);
            }

            SearchResult item = getItem(position);
            TextView titleView = result.findViewById(R.id.location_search_list_item);
            titleView.setText(item.toString());

            ImageView iconView = result.findViewById(R.id.icon);
            iconView.setImageResource(item.iconRes);

            return result;
        }


    }

    /**
     * One result row: id holds the geoname id, or "error" for the message row, and jsonText the
     * source object parsed again on click.
     */
    private static class SearchResult {
        public String title;
        public String id;
        public String jsonText;
        public int iconRes;

        public SearchResult(String title, String id, String jsonText) {
            this.title = title;
            this.id = id;
            this.jsonText = jsonText;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Inner, not static, because filtering calls the activity's queryRecents.
     */
    private class RecentsCursorAdapter extends androidx.cursoradapter.widget.SimpleCursorAdapter {

        public RecentsCursorAdapter(Context context, Cursor c) {
            super(context, R.layout.location_search_activity_recent_item, c, FROM_COLUMNS, TO_VIEW_IDS, 0);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence query) {
            String s = (query == null) ? "" : query.toString();
            return queryRecents(s.trim(), 70);
        }

    }
}
