/*
 * Runs a leanback search screen for locations. Typed or spoken queries of at least three
 * characters, or of any length when containsCjk reports CJK text, wait 300 ms on the handler
 * before searchLocations starts a JsonDownloadTask against the server URL from the launching
 * intent. searchListener turns the returned JSON array into SearchItem rows in resultsAdapter, or
 * into a single retry row on error. Clicking a result either finishes at once with a cached
 * LocationInfo or pushes a LocationInfoLoadFragment, whose finish signal reaches
 * locationLoadListener. Both paths end in finishWithLocation, which hands the normalized id and a
 * name back through the activity result and closes the activity.
 */
package yo.tv;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.TaskEvent;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.util.HexFormatter;
import rs.lib.util.ObjectUtils;
import app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.server.LocationServer;
import yo.tv.api25copy.BaseSearchFragment;

public class LocationSearchFragment extends BaseSearchFragment implements BaseSearchFragment.ResultProvider {
	private ArrayObjectAdapter resultsAdapter;
	private String serverUrl;
	private String language;
	/**
	 * Completion listener taken from a failed TaskEvent; the click handler calls it when the user
	 * clicks the error row.
	 */
	private TaskEvent.FinishCallback errorRetry;
	private JsonDownloadTask searchLoader;
	private LocationInfoLoadFragment locationInfoLoader;
	/**
	 * locationId and locationName are set only by selectLocation's loading branch;
	 * finishWithLocation sends back this locationName field, not a name passed as an argument.
	 */
	private String locationId;
	private Exception loadError;
	private String locationName;
	/**
	 * Text of the most recent search, read by searchListener for the "nothing found" message.
	 */
	private String query;
	private TextView hintView;

	/**
	 * Listens on the active searchLoader's finish signal. Every finish first clears
	 * resultsAdapter, which also removes the "Loading..." row that searchLocations added.
	 */
	private Listener searchListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			onLoadFinish((Event)event);
		}

		public void onLoadFinish(Event event) {
			TaskEvent te = ((TaskEvent)event);
			JsonDownloadTask l = searchLoader;
			Exception error = l.getError();
			resultsAdapter.clear();
			if(error != null) {
				AppLog.log("onLoadFinish(), error...\n" + error.getMessage());
				
				// On failure the event gets one pending async response and its completion listener
				// is kept in errorRetry, so clicking the retry row can call that listener later.
				te.setPendingAsyncResponseCount(1);
				SearchItem item = new SearchItem("error", LocaleManager.translate("Network error") + ". " + LocaleManager.translate("Click to try again."), null);
				Row row = new Row(item);
				resultsAdapter.add(row);
				errorRetry = te.getCompletionListener();
				loadError = error;
			} else {
				// On success the listener detaches and searchLoader is cleared, so onPause and the
				// next searchLocations no longer touch this task.
				searchLoader.getOnFinishSignal().remove(this);
				searchLoader = null;
				// A cancelled task adds no rows, so the list stays empty after the clear above.
				if(l.isCancelled()) return;

				boolean isCjk = HexFormatter.INSTANCE.containsCjk(query);

				JSONArray jsonArray = l.getJsonArray();
				// An empty response shows "nothing found" only for a query that passes the same
				// length rule as onQueryTextChange: "abc" (3 chars) does, "ab" does not, and CJK
				// text of any length does.
				if(jsonArray.length() == 0 && (isCjk || query.length() > 2)) {
					SearchItem item = new SearchItem("info", LocaleManager.format("Nothing was found for \"{0}\"", query), null);
					Row row = new Row(item);
					resultsAdapter.add(row);
				}
				int n = jsonArray.length();
				for(int i = 0; i < n; i++) {
					try {
						JSONObject json = (JSONObject)jsonArray.get(i);
						String code = json.getString("geoname_id");
						String value = json.getString("value");
						// A result row stores its geoname id as type, the "value" field as visible
						// text and the whole object serialized by JsonUtil.toText, which
						// ItemClickListener parses again on click.
						String text = JsonUtil.toText(json);
						SearchItem item = new SearchItem(code, value, text);
						Row row = new Row(item);
						resultsAdapter.add(row);
					}
					catch (JSONException e) {
						// A malformed entry stops the loop; rows added before it stay in the list.
						AppLog.logException(e);
						return;
					}
				}
			}
		}
		
	};
	private Listener locationLoadListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			onLocationInfoLoaded((Event)event);
		}

		public void onLocationInfoLoaded(Event event) {
			locationInfoLoader.onFinishSignal.remove(this);
			String id = locationInfoLoader.locationId;
			LocationInfo locationInfo = locationInfoLoader.info;
			locationInfoLoader = null;
			if(locationInfo != null) {
				finishWithLocation(id, locationInfo);
			}
		}
		
	};
	/**
	 * Used to delay searchRunnable; onPause removes everything posted to it.
	 */
	private final Handler handler = new Handler();

	/**
	 * One reusable runnable whose query is overwritten before each repost, so only the latest text
	 * is searched.
	 */
	private QueryRunnable searchRunnable = new QueryRunnable();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(" - " + LocaleManager.translate("Location Search"));

		serverUrl = getActivity().getIntent().getStringExtra("extraLocationServerUrl");
		// The caller must pass the location server URL; without it onCreate throws.
		if (serverUrl == null) throw new RuntimeException("myServerUrl is null");

		language = getActivity().getIntent().getStringExtra("extraLanguage");

		resultsAdapter = new ArrayObjectAdapter(new SearchResultPresenter());
		setResultProvider(this);
		setOnItemClickedListener(new ItemClickListener());

		// When RECORD_AUDIO isn't granted, voice input goes through an external recognizer
		// activity started with request code 16, whose result comes back in onActivityResult.
		if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
			setSpeechRecognitionCallback(() -> {
				try {
					startActivityForResult(getRecognizerIntent(), 16);
				}
				catch (ActivityNotFoundException e) {
					AppLog.logExceptionWithMessage("Cannot find activity for speech recognizer", e);
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The hint view belongs to the activity layout, not to this fragment's view, so it is
		// looked up on the activity.
		hintView = (TextView)getActivity().findViewById(R.id.search_underline_hint);
		hintView.setText(LocaleManager.translate("Enter at least 3 characters"));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onPause() {
		// Drops a delayed search that hasn't started yet and cancels a download that is still
		// running.
		handler.removeCallbacksAndMessages(null);
		if(searchLoader != null) {
			searchLoader.cancel();
		}

		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 16: {
				switch (resultCode) {
					// Only RESULT_OK puts the recognized speech into the search; other results are
					// ignored.
					case Activity.RESULT_OK:
						setSearchQuery(data, true);
						break;
					default:

						break;
				}
				break;
			}
		}
	}

	@Override
	public ObjectAdapter getResultsAdapter() {
		return resultsAdapter;
	}

	@Override
	public boolean onQueryTextChange(String newQuery) {
		// Every text change clears the results and hides the hint.
		resultsAdapter.clear();

		hintView.setVisibility(View.GONE);

		boolean isCjk = HexFormatter.INSTANCE.containsCjk(newQuery);
		boolean tooShort = !isCjk && newQuery.length() < 3;
		// A short query also cancels a pending search: editing "abc" down to "ab" within 300 ms
		// stops the "abc" search from running.
		if(tooShort) {
			handler.removeCallbacks(searchRunnable);
			return false;
		} else {
			if(!TextUtils.isEmpty(newQuery)) {
				searchRunnable.query = newQuery;
				handler.removeCallbacks(searchRunnable);
				// Removing and reposting restarts the 300 ms delay, so fast typing runs one search
				// for the final text.
				handler.postDelayed(searchRunnable, 300);
			}
		}

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		resultsAdapter.clear();

		boolean isCjk = HexFormatter.INSTANCE.containsCjk(query);
		boolean tooShort = !isCjk && query.length() < 3;
		boolean showHintView = tooShort;
		// Unlike typing, submitting a query that is too short shows the hint.
		hintView.setVisibility(showHintView ? View.VISIBLE : View.GONE);

		if (showHintView) {
			// Place the hint under the start of the search text
			int baseMargin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
			View iconView = getSpeechOrbView();
			// x adds the speech orb's start margin and width, then the start margins of the search
			// bar items view and the text editor; e.g. 20 + 50 + 10 + 8 gives x = 88 px. y is the
			// search bar's top margin plus its height plus base_content_margin.
			int x = 0;
			if(iconView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				x += MarginLayoutParamsCompat.getMarginStart((ViewGroup.MarginLayoutParams)iconView.getLayoutParams());
			}
			x += iconView.getWidth();
			iconView = getSearchBarItemsView();
			if(iconView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				x += MarginLayoutParamsCompat.getMarginStart((ViewGroup.MarginLayoutParams)iconView.getLayoutParams());
			}
			iconView = getSearchTextEditor();
			if(iconView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				x += MarginLayoutParamsCompat.getMarginStart((ViewGroup.MarginLayoutParams)iconView.getLayoutParams());
			}
			SearchBar searchBarView = getSearchBar();
			int y = 0;
			if(searchBarView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				y += ((ViewGroup.MarginLayoutParams)searchBarView.getLayoutParams()).topMargin;
			}
			y += searchBarView.getHeight() + baseMargin;
			hintView.setX(x);
			hintView.setY(y);
		}

		if(tooShort) {
			handler.removeCallbacks(searchRunnable);
			return false;
		} else {
			if(!TextUtils.isEmpty(query)) {
				searchRunnable.query = query;
				handler.removeCallbacks(searchRunnable);
				handler.postDelayed(searchRunnable, 300);
			}
		}

		return true;
	}

	private boolean hasPermission(final String permission) {
		final Context context = getActivity();
		// Checks through the package manager whether this app's package holds the permission.
		return android.content.pm.PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(permission, context.getPackageName());
	}

	private void searchLocations(String query) {
		this.query = query;

		// Detaching before cancelling keeps the replaced task's finish from clearing or filling
		// the list for the new query.
		if(searchLoader != null) {
			searchLoader.getOnFinishSignal().remove(searchListener);
			searchLoader.cancel();
		}

		String url = LocationServer.geti().composeLocationSearchUrl(serverUrl, query, language, 100, "tv");
		// When composeLocationSearchUrl returns null, no loading row is added and no task starts.
		if (url == null) return;

		SearchItem item = new SearchItem("info", LocaleManager.translate("Loading") + "...", null);
		Row row = new Row(item);
		resultsAdapter.add(row);

		searchLoader = new JsonDownloadTask(url);
		searchLoader.getOnFinishSignal().add(searchListener);
		searchLoader.start();
	}

	private void selectLocation(String locationId, String locationName) {
		// A location already in LocationInfoCollection finishes the activity at once; otherwise
		// its info is loaded first.
		LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
		if(locationInfo != null) {
			finishWithLocation(locationId, locationInfo);
		} else {
			this.locationId = locationId;
			this.locationName = locationName;
			// Only one loader may be pending; a second selection while one is loading throws.
			if(locationInfoLoader != null) throw new RuntimeException("Another instance of LocationInfoLoadFragment is still running");

			locationInfoLoader = new LocationInfoLoadFragment();
			locationInfoLoader.locationId = locationId;
			locationInfoLoader.locationName = locationName;
			locationInfoLoader.onFinishSignal.add(locationLoadListener);

			// The loader replaces this fragment in main_dock and goes on the back stack, so Back
			// returns to the results.
			getFragmentManager().beginTransaction()
					.replace(R.id.main_dock, locationInfoLoader)
					.addToBackStack(null)
					.commit();
		}
	}

	private void finishWithLocation(String locationId, LocationInfo info) {
		// A null info only logs through assertFailed and leaves the activity open.
		if (info == null) {
			AppLog.assertFailed("info is null, skipped");
			return;
		}
		String id = LocationUtil.normalizeId(locationId);
		final Intent intent = new Intent();
		// extraLocationId and extraName are the keys TvRootFragment reads in onActivityResult.
		intent.putExtra("extraLocationId", id);
		intent.putExtra("extraName", locationName);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	/**
	 * Header for each list row: type is "error", "info" or a result's geoname id, and json is null
	 * for error and info rows.
	 */
	private static class SearchItem extends HeaderItem {
		public String text;
		public String json;
		public String type;

		public SearchItem(String type, String text, String json) {
			super(text);
			this.text = text;
			this.type = type;
			this.json = json;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private class QueryRunnable implements Runnable {
		public String query;

		@Override
		public void run() {
			searchLocations(query);
		}
	}

	private final class ItemClickListener implements OnItemViewClickedListener {

		@Override
		public void onItemClicked(Presenter.ViewHolder viewHolder, Object item,
				RowPresenter.ViewHolder rowViewHolder, Row row) {

			SearchItem searchItem = (SearchItem) item;
			// The retry row calls the stored completion listener and clears the list.
			if (ObjectUtils.equal(searchItem.type, "error")) {
				errorRetry.onComplete(true, true);
				resultsAdapter.clear();
				return;
			}
			// Info rows ("Loading...", "nothing found") do nothing when clicked.
			if(ObjectUtils.equal(searchItem.type, "info")) return;

			JSONObject json = null;
			try {
				json = new JSONObject(searchItem.json);
			} catch (JSONException e1) {
				AppLog.logException(e1);
			}
			// Id and name come from the stored JSON's geoname_id and name fields, not from the
			// visible "value" text.
			String id = JsonUtil.getString(json, "geoname_id" );
			id = LocationUtil.normalizeId(id);
			String name = JsonUtil.getString(json, "name");
			selectLocation(id, name);
		}
	}
}
