/*
 * Drives the location search panel. It opens the panel into a container, lists Home and the recent
 * locations, turns typed text into delayed server searches, and turns a chosen row into a
 * selection that closes the panel. Text from the view reaches textListener, which either filters
 * the recents locally or posts a SearchTask that calls search(). The finish listener of that JSON
 * download parses the results into LocationItems. A row with no cached LocationInfo first goes
 * through loadInfo, and selectLocationAndClose then closes the panel and dispatches
 * selectedSignal. Calls are expected on the main thread, one of the open methods must come before
 * close, and the animating flag blocks re-entry while a transition runs.
 */
package yo.host.ui.location.organizer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.android.util.DeviceInfo;
import rs.lib.android.util.SpeechUtils;
import rs.lib.android.util.ViewMatrixUtil;
import rs.lib.collect.CollectionUtils;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.TaskEvent;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.core.event.Signal;
import rs.lib.time.TimeUtils;
import rs.lib.util.HexFormatter;
import rs.lib.util.ObjectUtils;

import yo.activity.BackStackController;
import yo.activity.MainFragment;
import app.ActivityResultController;
import app.PermissionCallback;
import app.R;
import yo.host.Host;
import yo.host.location.GeoLocationRequestTask;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.host.settings.UiSettings;
import yo.host.ui.location.organizer.event.LandscapeResultEvent;
import yo.host.ui.location.organizer.event.LocationPropertiesEvent;
import yo.host.ui.location.organizer.action.PermissionRequest;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LocationServer;
import yo.lib.model.server.YoServer;
import yo.skyeraser.ui.transition.ViewTransitioner;

public class LocationSearchController {
	/**
	 * Receives a SearchResult from selectLocationAndClose each time the panel closes through a
	 * selection, back press or outside tap. A null locationId means the panel closed without a
	 * choice.
	 */
	public Signal<Event> selectedSignal = new Signal<Event>();
	/**
	 * Carries a LocationPropertiesEvent when a row's info button is pressed. For the Home row the
	 * id sent is Location.ID_HOME rather than the resolved location id.
	 */
	public Signal<Event> infoSignal = new Signal<Event>();
	/**
	 * Both signals are dispatched with null: closed from onHideAnimationFinished and opened from
	 * onShowAnimationFinished, each after its transition ends.
	 */
	public Signal<Object> closedSignal = new Signal<Object>();
	public Signal<Object> openedSignal = new Signal<Object>();
	/**
	 * The host must perform the permission request and call the request's PermissionCallback.
	 * dispose clears every listener.
	 */
	public Signal<PermissionRequest> permissionSignal = new Signal<PermissionRequest>();
	/** Results of screens opened from the organizer that the host screen acts on (LandscapeResultEvent). */
	public Signal<Event> onActivityResultEvent = new Signal<Event>();
	/**
	 * Handler() binds to the looper of the constructing thread. Debounced searches, weather
	 * updates and the reopen after rotation all run there.
	 */
	private Handler handler = new Handler();
	private LocationSearchView searchView;
	private View contentView;
	/**
	 * Set by the open methods and cleared at the start of close, before the hide animation runs.
	 * It therefore turns false while the panel is still fading out.
	 */
	private boolean visible;
	/**
	 * Together with homeChanged, this is what back, the back button and an outside tap report
	 * through selectLocationAndClose. close resets both.
	 */
	private String homeLocationId;
	private boolean homeChanged;
	/**
	 * Last parsed server results. search() uses them to skip the progress state when results are
	 * already on screen.
	 */
	private List<LocationItem> suggestions;
	private JsonDownloadTask suggestionsTask;
	private LocationInfoDownloadTask infoTask;
	/**
	 * Trimmed query that a SearchTask reads when it runs. It is cleared on every text change, so a
	 * stale task searches for null and search() returns early.
	 */
	private String searchText;
	/**
	 * Row waiting for its LocationInfo download. infoFinishListener selects it once the download
	 * succeeds.
	 */
	private LocationItem pendingItem;
	/**
	 * Set only through openInContainer(true). buildSuggestions then offers just the IP-derived
	 * location, and selectLocationAndClose reports any selection as Home.
	 */
	private boolean ipMode = false;
	/**
	 * True only while setSearchText calls setText. A query change reported during that call is
	 * searched at once, without the delay.
	 */
	private boolean settingText;
	/**
	 * TaskEvent of the last failed download, kept with lastError so that onHomeClicked (wired to
	 * retry) can resume it.
	 */
	private TaskEvent completionTask;
	private SearchTask searchTask;
	/**
	 * Debounce in milliseconds. Each keystroke cancels the previous SearchTask, so a query is
	 * searched only after 500 ms with no further change.
	 */
	private long searchDelay = 500L;
	private ViewTransitioner transitioner;
	/**
	 * True from the start of a show or hide transition until its end. The open methods, close and
	 * the voice and touch handlers return early while it is set.
	 */
	private boolean animating;
	private TaskError lastError;
	/**
	 * Set once the user turns on tracking in this session. It makes buildSuggestions show Home as
	 * the current location even before the location manager reports geo-location as enabled.
	 */
	private boolean geoLocationEnabled = false;
	/**
	 * Despite its name, this holds whether the keyboard was showing. close stores
	 * searchView.isKeyboardShown() here and in UiSettings, and the open methods read it back to
	 * decide whether to focus the editor.
	 */
	private boolean voiceEnabled = true;
	/**
	 * Reused by touchListener for every touch, so no Rect is allocated per event.
	 */
	private Rect globalRect = new Rect();
	private BackStackController callback;
	private Fragment fragment;
	private final LocationManager locationManager;
	/**
	 * Computed by updateLocationFlags. When true and Home is not already the current location, the
	 * Home row offers "Use current location".
	 */
	private boolean useCurrentLocation;
	/**
	 * Set when a favorite is toggled or a recent is removed, and passed to listeners in
	 * SearchResult.
	 */
	private boolean recentsChanged;
	/**
	 * One-shot geo request for Home. While it is non-null and Home is not tracked,
	 * buildSuggestions marks the Home row as loading.
	 */
	private GeoLocationRequestTask homeGeoTask;
	private WeatherLoadController weatherLoader;
	private boolean showWeather = true;
	/**
	 * Must be set through setActivityLauncher before voice input, full search or app settings are
	 * used, because each of these registers a one-shot onResult handler on it.
	 */
	private ActivityResultController activityLauncher;

	/**
	 * Reads the location manager from the Host singleton. updateShowWeather runs while
	 * suppressExtras is still false, so only the stored preference decides showWeather here.
	 */
	public LocationSearchController(Fragment fragment) {
		this.fragment = fragment;
		this.locationManager = Host.getInstance().getModel().getLocationManager();
		this.weatherLoader = new WeatherLoadController();
		updateShowWeather();
		this.timeTicker = new TimeTicker();
	}

	/**
	 * Tears down tasks, view and signals without running the hide path. It ends by asserting that
	 * the time ticker is stopped.
	 */
	public void dispose() {
		ObjectUtils.assertMainThread();
		fragment = null;
		// Disposed while shown (the screen goes away with the organizer open): the hide that
		// would stop the ticker does not come, so it is stopped here.
		if(visible) {
			detachListeners();
			if (timeTicker.isRunning()) timeTicker.stop();
		}
		cancelInfoLoad();
		cancelGeoRequest();
		cancelSearch();
		if (searchView != null) searchView.dispose();
		permissionSignal.clear();

		// A pending LocationChangeNotifier is fired once more before it is dropped.
		if (geoRequest != null) {
			geoRequest.fireChanged();
			geoRequest = null;
		}

		callback = null;
		weatherLoader.dispose();
		// Removes every listener on the weather loader's locationChanged signal, not only
		// weatherLoadedListener.
		weatherLoader.locationChanged.removeAll();

		ObjectUtils.assertFalse(timeTicker.isRunning(), "Ouch!");
	}

	/**
	 * Called by both open paths after visible is set. The root view gets the touch listener that
	 * closes the panel on an outside tap.
	 */
	private void setupListeners(View root) {
		this.contentView = root;
		contentView.setOnTouchListener(touchListener);

		if(!(searchView.isInitialized())) {
			searchView.init();
		}

		// onClearClick gets two listeners in this order: in pick-Home mode this one first retries
		// tracking, then cancelListener cancels any pending search.
		searchView.onClearClick.add(value -> {
			if (trackingHome) {
				trackHome2();
			}
		});
		searchView.onBackClick.add(backListener);
		searchView.onQueryChanged.add(textListener);

		searchView.onClearClick.add(cancelListener);
		searchView.onSubmit.add(fullSearchListener);

		searchView.onVoiceClick.add(voiceListener);
		// This local shadows the field and holds only whether speech recognition is available, for
		// setVoiceEnabled. The keyboard flag in the field is left as it was.
		boolean voiceEnabled = SpeechUtils.isAvailable(fragment.getContext());

		searchView.onItemClick.add(suggestionListener);
		searchView.onItemInfoClick.add(infoPressListener);
		searchView.onRetryClick.add(homeClickListener);
		searchView.onIconClick.add(favoriteListener);
		searchView.setVoiceEnabled(voiceEnabled);
		searchView.onItemRemoved.add(removeRecentListener);
		// Added to the location manager, not to the view, so detachListeners removes it
		// explicitly.
		locationManager.onRecentMoved.add(recentMovedListener);
		searchView.onUseCurrentClick.add(selectListener);
	}

	/**
	 * Only homeSearchStarted survives recreation. All other state is rebuilt on the next open.
	 */
	public void saveState(Bundle outState) {
		outState.putBoolean(KEY_HOME_SEARCH_STARTED, homeSearchStarted);
	}

	public void restoreState(Bundle savedState) {
		homeSearchStarted = savedState.getBoolean(KEY_HOME_SEARCH_STARTED);
		log("onRestoreInstanceState: myIsHomeSearchStarted=%b", homeSearchStarted);
	}

	public void setCallback(BackStackController callback) {
		this.callback = callback;
	}

	public void setSuppressExtras(boolean suppressExtras) {
		if (this.suppressExtras != suppressExtras) {
			this.suppressExtras = suppressExtras;
			updateShowWeather();
		}
	}

	/**
	 * Treats the first row as the Home row only when it is flagged home. It stops that row's
	 * spinner and scrolls the list back to the top.
	 */
	private void clearHighlight() {
		ObjectUtils.assertMainThread();
		List<LocationItem> items = searchView.getItems();
		LocationItem home = !items.isEmpty() && items.get(0).home ? items.get(0) : null;
		if(home != null) {
			home.loading = false;
			searchView.scrollTo(0);
		}

	}

	private void requestDetectHome() {
		detectHome2();
	}

	/**
	 * Checks run in this order: system location off opens the location settings; on M and later, a
	 * blocked permission shows the denied dialog; a missing permission is requested through
	 * permissionSignal; otherwise a one-shot request starts at once.
	 */
	private void detectHome2() {
		log("detectHome()");
		if(!locationManager.isAndroidGeoLocationEnabled()) {
			DeviceInfo.openLocationSettings(getActivity());
			return;
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(DeviceInfo.isPermissionBlocked(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				showPermissionDeniedDialog();
				return;
			} else {
				boolean denied = !DeviceInfo.hasPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
				if(denied) {
					String[] permissionArray = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
					// From Q on, background location is requested together with fine location. The
					// callback still looks only at grantResults[0], the fine-location result.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						permissionArray = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
					}
					permissionSignal.dispatch(new PermissionRequest(permissionArray, new PermissionCallback() {
						@Override
						public void onPermissionResult(int[] grantResults) {
							if(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
								LocationSearchController.this.startGeoRequest();
							} else {
								LocationSearchController.this.onPermissionDenied();
							}
						}
					}));
					return;
				}
			}
		}

		startGeoRequest();
	}

	/**
	 * Handles the end of homeGeoTask. A found location becomes Home in the manager even if the
	 * panel no longer has a Home row.
	 */
	private final Listener<Event> geoResultListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			onGeoResult((Event) event);
		}

		public void onGeoResult(Event event) {
			GeoLocationRequestTask task = (GeoLocationRequestTask)((TaskEvent) event).getTypedTarget();
			LocationInfo info = task.locationInfo;
			String locationId = info == null ? null : info.getId();
			log("onGeoLocationRequestFinished: location=%s", locationId);
			final LocationItem home;
			if (info != null) {
				locationManager.selectHomeLocation(info);
			}
			List<LocationItem> items = searchView.getItems();
			// With no Home row on screen, the task is only released and nothing else is updated.
			home = !items.isEmpty() && items.get(0).home ? items.get(0) : null;
			if (home == null) {
				cancelGeoRequest();
				return;
			}

			if (info != null) {
				home.title = homePrefix() + info.formatTitle();
				home.locationId = info.getId();
				// The change is recorded for the close report only when the selected location is
				// Home. Otherwise it stays in the manager and on the row.
				if(Location.ID_HOME.equals(locationManager.getSelectedId())) {
					LocationSearchController.this.homeLocationId = home.locationId;
					homeChanged = true;
				}
			} else if (task.getError() != null) {
				Toast.makeText(fragment.getActivity(), LocaleManager.translate("Network error, location information is not accessible. Because of this, the location cannot be selected now."), Toast.LENGTH_LONG).show();
			}

			// Clears homeGeoTask, so buildSuggestions stops marking Home as loading.
			cancelGeoRequest();
			home.loading = false;
			searchView.scrollTo(0);
		}
	};

	/**
	 * Runs when the info download fails. It marks the event completed, shows the error and keeps
	 * event and error for the retry in onHomeClicked.
	 */
	private Listener infoErrorListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			onInfoError((Event) event);
		}

		public void onInfoError(Event event) {
			TaskEvent e = (TaskEvent)event;
			TaskError error = LocationSearchController.this.infoTask.getError();
			e.markCompleted();
			LocationSearchController.this.showError(error);
			completionTask = e;
			LocationSearchController.this.lastError = error;
		}
	};

	/**
	 * Runs once when the info download ends. A cancelled task is cleared. A failed task is kept so
	 * that onHomeClicked still sees infoTask != null and can retry.
	 */
	private Listener infoFinishListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			onInfoFinish((Event) event);
		}

		public void onInfoFinish(Event event) {
			log("onInfoLoadFinish");
			if(BuildFlags.debugMode) {}

			LocationSearchController.this.infoTask.getOnErrorSignal().remove(infoErrorListener);
			if (LocationSearchController.this.infoTask.isCancelled()) {
				infoTask = null;
				return;
			}

			if (LocationSearchController.this.infoTask.getError() != null) {
				return;
			}

			hideProgress();
			infoTask = null;
			pendingItem.locationId = LocationUtil.normalizeId(pendingItem.locationId);
			// In pick-Home mode, a loaded location becomes the fixed Home and the panel closes.
			// Otherwise it is selected as an ordinary location.
			if(trackingHome) {
				setFixedHome(pendingItem.locationId);
				selectLocationAndClose(pendingItem.locationId, true);
			} else {
				selectLocation(pendingItem);
			}
		}
	};

	/**
	 * The work is posted to the handler, so it runs later and the view may already be gone, hence
	 * the null check. A location that is not currently listed (index -1) is ignored.
	 */
	private final Listener<String> weatherLoadedListener = locationId -> {
		handler.post(() -> {
			AppLog.logFormattedIfDebug("LocationSearchController", "onWeatherLoadingFinished: %s", locationId);
			if(searchView == null) return;
			List<LocationItem> items = searchView.getItems();
			int itemIndex = CollectionUtils.indexOf(items, new CollectionUtils.Predicate<LocationItem>() {
				@Override
				protected boolean condition() {
					LocationItem item = (LocationItem)this.item;
					return locationId.equals(item.locationId);
				}
			});

			if(itemIndex == -1) return;
			LocationItem item = items.get(itemIndex);
			fillWeather(item);
			searchView.scrollTo(itemIndex);
		});
	};

	private final TimeTicker timeTicker;
	/**
	 * Refreshes only rows that already carry timeText. buildSuggestions sets it only for favorites
	 * whose time zone differs from Home's.
	 */
	private final Listener<Object> timeTickListener = value -> {
		List<LocationItem> list = searchView.getItems();
		for (int i = 0; i < list.size(); i++) {
			LocationItem item = list.get(i);
			if (item.timeText == null) {
				continue;
			}

			AppLog.logFormattedIfDebug("LocationSearchController", "onTimeTick: updating time for %s", item.locationId);
			updateTime(item);
			searchView.scrollTo(i);
		}
	};

	private Listener hideListener = (Listener<Event>) event -> {
		onHideAnimationFinished();
	};
	private static final String KEY_HOME_SEARCH_STARTED = "KEY_HOME_SEARCH_STARTED";
	/**
	 * When set, rows lose their icons, info buttons, weather and local time, and the Home row is
	 * not selectable.
	 */
	private boolean suppressExtras;
	/**
	 * Pick-Home mode, entered by onPermissionDenied (view state 4). In it, empty text does not
	 * show recents, and a chosen location becomes the fixed Home instead of a plain selection.
	 */
	private boolean trackingHome;
	/**
	 * Last orientation seen. onConfigurationChanged compares it with the new one to detect a
	 * rotation.
	 */
	private int orientation;
	private LocationChangeNotifier geoRequest;
	/**
	 * Persisted across recreation. When set, a result from the search screen becomes the fixed
	 * Home and the recents are shown again instead of closing.
	 */
	private boolean homeSearchStarted;

	/**
	 * Hides progress, shows the error and keeps the event and error. suggestionsTask stays set,
	 * which is what onHomeClicked checks before retrying.
	 */
	private Listener suggestionsErrorListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			onSuggestionsError((Event) event);
		}

		public void onSuggestionsError(Event event) {
			TaskEvent e = (TaskEvent)event;
			JsonDownloadTask task = suggestionsTask;
			hideProgress();
			TaskError error = task.getError();
			e.markCompleted();
			LocationSearchController.this.showError(error);
			LocationSearchController.this.lastError = error;
			completionTask = e;
		}
	};

	/**
	 * Runs once when the suggestions download ends. Its error listener is removed first, because
	 * the error case has already been handled.
	 */
	private Listener suggestionsFinishListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			onSuggestionsFinish((Event) event);
		}

		public void onSuggestionsFinish(Event event) {
			TaskEvent e = (TaskEvent)event;
			JsonDownloadTask task = suggestionsTask;

			hideProgress();

			suggestionsTask.getOnErrorSignal().remove(suggestionsErrorListener);

			boolean finished = task.getError() == null;

			log("onSuggestionsLoadFinish: success=%b", finished);
			// On error, suggestionsTask is deliberately left set, so the retry in onHomeClicked
			// can still find it.
			if(!finished) {
				return;
			}

			suggestionsTask = null;
			if (task.isCancelled()) {
				return;
			}

			JSONArray jsonArray;
			jsonArray = task.getJsonArray();
			log("onSuggestionsLoadFinish: size=%d", jsonArray.length());
			// No rows are shown for an empty result. The "nothing found" message appears only
			// while a query is recorded.
			if (jsonArray.length() == 0) {
				if (searchText != null) {
					String message = LocaleManager.format("Nothing was found for \"{0}\"", searchText);
					searchView.showNoResults(message);
				}
				return;
			}

			List<LocationItem> list = new ArrayList<LocationItem>(jsonArray.length());

			// A broken entry ends parsing; the items read before it are still shown.
			try {
				int i = 0;
				for (int l = jsonArray.length(); i < l; ++i) {
					JSONObject object = (JSONObject)jsonArray.get(i);
					// getString throws JSONException when a key is missing, so an entry lacking
					// geoname_id, value, name or feature_code stops parsing at that point.
					String id = object.getString("geoname_id");
					String title = object.getString("value");
					JsonUtil.toText(object);
					object.getString("name");
					String iconCode = object.getString("feature_code");
					LocationItem item = new LocationItem();
					item.index = i;
					item.title = title;
					item.locationId = id;
					item.selectable = false;
					item.showInfo = false;
					// Only the feature code "AIRP" gets its own icon. Every other entry keeps the
					// default.
					if ("AIRP".equals(iconCode)) {
						item.iconResId = R.drawable.ic_airport_24px;
					}

					list.add(item);
				}
			} catch (JSONException jsonError) {
				AppLog.logException(jsonError);
			} catch (Exception error) {
				if (BuildFlags.profilingEnabled) {
					RuntimeException exception = new RuntimeException("searchUrl=" + task.getUrl());
					exception.initCause(error);
					throw exception;
				}
			}

			// Stored so that the next search() knows results are on screen and skips the progress
			// state.
			suggestions = list;
			showSuggestions(list);
		}
	};

	/**
	 * Handles every query change from the view. It trims the text, drops the pending search and
	 * picks one of four outcomes by length and mode.
	 */
	private Listener<String> textListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			onTextChanged((String) event);
		}

		public void onTextChanged(String text) {
			if (!TextUtils.isEmpty(text)) {
				text = text.trim();
			}

			log("onSearchTextChanged: %s", text);
			searchText = null;
			if (searchTask != null) {
				searchTask.cancelled = true;
			}

			// For example, "Lo" outside pick-Home mode (minimum 3) filters the recents by prefix,
			// while a single CJK character (minimum 1) goes straight to a server search.
			int minQueryLength = minQueryLength(text);
			if (text.length() == 0 && !trackingHome) {
				showRecents();
			} else if (text.length() < minQueryLength && !trackingHome) {
				resetSuggestions();
				filterRecents(text);
			} else if (text.length() < minQueryLength && trackingHome) {
				resetSuggestions();
			} else {
				// 正式なサーチ
				showEmpty();
				searchText = text;
				searchTask = new SearchTask();
				// Text set through setSearchText, such as a voice result, is searched on the next
				// loop. Typed text waits searchDelay, and a newer change cancels this task before
				// it runs.
				if (settingText) {
					handler.post(searchTask);
				} else {
					handler.postDelayed(searchTask, searchDelay);
				}
			}
		}
	};

	private Listener voiceListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			onVoiceRequest((Event) event);
		}

		// The one-shot result handler is registered before the recognizer starts. Only the top
		// match is used, and it becomes the search text.
		public void onVoiceRequest(Event event) {
			if (animating) {
				return;
			}

			Intent intent = SpeechUtils.createRecognizerIntent();
			activityLauncher.onResult.addOnce(result -> {
				if (!result.ok) {
					return;
				}

				List<String> matches = result.data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (matches != null && !matches.isEmpty()) {
					String question = matches.get(0);
					setSearchText(question);
				}
			});
			activityLauncher.startForResult(fragment, intent);
		}
	};

	/**
	 * In pick-Home mode the back button only leaves that mode. Otherwise it closes and reports the
	 * Home state collected so far; a null homeLocationId closes fast with no location.
	 */
	private Listener<Object> backListener = value -> {
		if (trackingHome) {
			stopHomeTracking();
		} else {
			selectLocationAndClose(homeLocationId, homeChanged);
		}
	};

	private Listener homeClickListener = event -> onHomeClicked();

	/**
	 * A running geo request for Home is cancelled before any row is acted on.
	 */
	private Listener<LocationItem> suggestionListener = item -> {
		cancelGeoRequest();
		onSuggestionSelected(item);
	};

	private Listener<LocationItem> favoriteListener = new Listener() {

		@Override
		public void onEvent(Object event) {
			onFavoriteClick((LocationItem) event);
		}

		// The Home row's icon starts Home detection. On any other row the icon toggles the
		// favorite, persists it and, on unfavoriting, drops the row's cached weather.
		public void onFavoriteClick(LocationItem item) {
			if(item.home) {
				requestDetectHome();
			} else {
				recentsChanged = true;
				boolean isFavorite = item.favorite = !item.favorite;
				item.iconResId = favoriteIcon(item.favorite);
				locationManager.setFavoriteLocation(item.locationId, isFavorite);
				if(!isFavorite) {
					weatherLoader.forgetLocation(item.locationId);
				}

			}
		}
	};
	private Listener<Object> cancelListener = value -> cancelSearch();
	private Listener<String> fullSearchListener = text -> onFullSearch(text);
	/**
	 * Closes the panel on ACTION_DOWN below the visible bottom of the search view, or on any
	 * ACTION_DOWN on a phone in landscape. It never consumes the touch.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touches are ignored during transitions and when the search view has no visible area
			// on screen.
			if (animating || (!searchView.getGlobalVisibleRect(globalRect) || event.getAction() != MotionEvent.ACTION_DOWN)) {
				return false;
			}

			orientation = fragment.getResources().getConfiguration().orientation;
			boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
			boolean isOutside = globalRect.bottom < event.getRawY();
			boolean isPhoneLandscape = DisplayConfig.isPhone && isLandscape;
			if (!isOutside && !isPhoneLandscape) {
				return false;
			}

			if (isVisible()) {
				selectLocationAndClose(homeLocationId, homeChanged);
			}

			return false;
		}
	};

	/**
	 * Submitting the query opens a separate search screen instead of the inline download. A result
	 * that arrives after the panel has closed is ignored.
	 */
	private void onFullSearch(String text) {
		cancelGeoRequest();
		clearHighlight();
		if (!TextUtils.isEmpty(text)) {
			text = text.trim();
		}

		log("onFullSearch: %s", text);
		if (searchTask != null) {
			searchTask.cancelled = true;
		}

		int minQueryLength = minQueryLength(text);
		int textLength = text.length();
		if (textLength == 0) {
			return;
		}

		boolean isCjk = HexFormatter.INSTANCE.containsCjk(text);
		// For example, "Ro" shows the three-character hint, while CJK text of any non-zero length
		// passes.
		if (textLength < minQueryLength && !isCjk) {
			searchView.showHint(LocaleManager.translate("Enter at least 3 characters"));
			return;
		}

		Intent intent = MainFragment.createLocationSearchIntent(fragment.getActivity(), text, false);
		if (intent == null) {
			return;
		}

		if (this.fragment instanceof MainFragment) {
			((MainFragment)this.fragment).beginBusy();
		}

		activityLauncher.onResult.addOnce(result -> {
			if (!isVisible()) return;
			onLocationSearchResult(result.ok, false, result.data);
			// The busy state begun above is ended only when the result's first extra is true.
			if (fragment instanceof MainFragment && (Boolean) result.extras[0]) {
				((MainFragment)fragment).endBusy();
			}
		});
		activityLauncher.startForResult(fragment, intent);
	}

	private Listener<LocationItem> infoPressListener = item -> {
		onInfoPressed(item);
	};

	private Listener<LocationManager.RecentMoved> recentMovedListener = moved -> {
		onRecentMoved(moved.from, moved.to);
	};

	private Listener<Integer> removeRecentListener = new Listener() {

		@Override
		public void onEvent(Object event) {
			onRemoveRecent((Integer) event);
		}

		// Takes the row at the given position in the view's current list and removes that id from
		// the recents.
		public void onRemoveRecent(Integer position) {
			LocationItem item = searchView.getItems().get(position);
			locationManager.removeRecent(item.locationId);
			recentsChanged = true;
		}
	};

	private Listener<LocationItem> selectListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			onSelect((LocationItem) event);
		}

		// Wired to the "use current location" action. Without permission or system location it
		// enters pick-Home mode; otherwise it starts tracking.
		public void onSelect(LocationItem item) {
			LocationSearchController.this.cancelGeoRequest();
			if (item.loading) {
				item.loading = false;
				searchView.scrollTo(0);
			}

			if (!canUseCurrentLocation()) {
				onPermissionDenied();
			} else {
				trackHome2();
			}
		}
	};

	/**
	 * View positions are the recent indices plus one, because buildSuggestions puts the Home row
	 * first. A move from 2 to 0 becomes notifyItemMoved(3, 1).
	 */
	private void onRecentMoved(int from, int to) {
		log("handleRecentMoved: %d -> %d", from, to);
		List<LocationItem> list = buildSuggestions();
		searchView.setItems(list);
		searchView.scrollTo(from + 1);
		if (from != to) {
			searchView.notifyItemMoved(from + 1, to + 1);
		}
	}

	/**
	 * Wired to retry. Retry applies only when a failed suggestions or info download is still held
	 * with its event and error. The event is then handed back through its completion listener,
	 * with progress shown.
	 */
	private void onHomeClicked() {
		searchView.setState(0);
		if (suggestionsTask != null && completionTask != null && lastError != null) {
			showProgress();
			completionTask.getCompletionListener().onComplete(true, true);
		} else if (infoTask != null && completionTask != null && lastError != null) {
			showProgress();
			completionTask.getCompletionListener().onComplete(true, true);
		}
	}

	/**
	 * Shows the loading state on the Home row and starts a one-shot request with a 10 000 ms
	 * timeout. Its result reaches geoResultListener.
	 */
	private void startGeoRequest() {
		LocationItem home = searchView.getHomeItem();
		home.loading = true;
		home.showCurrentLocation = true;
		searchView.scrollTo(0);
		GoogleGeoLocationMonitor geoMonitor = (GoogleGeoLocationMonitor) locationManager.getGeoLocationMonitor();
		homeGeoTask = new GeoLocationRequestTask(geoMonitor);
		homeGeoTask.getOnFinishSignal().add(geoResultListener);
		homeGeoTask.timeoutMillis = 10000L;
		homeGeoTask.start();
	}

	/**
	 * Runs the same checks as detectHome2, but turns on continuous tracking instead of a single
	 * request. It also leaves pick-Home mode when system location is off.
	 */
	private void trackHome2() {
		log("trackHome()");
		if(!locationManager.isAndroidGeoLocationEnabled()) {
			DeviceInfo.openLocationSettings(getActivity());
			if(trackingHome) {
				stopHomeTracking();
			}
			return;
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(DeviceInfo.isPermissionBlocked(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				showPermissionDeniedDialog();
				return;
			} else {
				boolean denied = !DeviceInfo.hasPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
				if(denied) {
					String[] permissionArray = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						permissionArray = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
					}

					permissionSignal.dispatch(new PermissionRequest(permissionArray, new PermissionCallback() {
						@Override
						public void onPermissionResult(int[] grantResults) {
							if(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
								LocationSearchController.this.enableGeoTracking();
							} else {
								LocationSearchController.this.onPermissionDenied();
							}
						}
					}));
					return;
				}
			}
		}

		enableGeoTracking();
	}

	/**
	 * Records the last geo location as homeLocationId with homeChanged set, so closing reports
	 * Home as changed. Clearing useCurrentLocation removes the "use current location" offer.
	 */
	private void enableGeoTracking() {
		locationManager.setGeoLocationEnabled(true);
		useCurrentLocation = false;
		geoLocationEnabled = true;
		if(trackingHome) {
			stopHomeTracking();
		} else {
			showRecents();
		}

		homeLocationId = locationManager.getLastGeoLocationId();
		homeChanged = true;
	}

	/**
	 * The dialog has only a positive button. It opens the app settings and leaves pick-Home mode.
	 */
	private void showPermissionDeniedDialog() {
		final Activity activity = this.getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(LocaleManager.translate("YoWindow was denied location access.") + " " + LocaleManager.translate("Enable location access in YoWindow system settings."));
		builder.setPositiveButton(LocaleManager.format("Open {0}", LocaleManager.getOptionsLabel()), (dialog, i) -> {
			openAppSettings();
			if(trackingHome) {
				stopHomeTracking();
			}
		});
		builder.create().show();
	}

	/**
	 * On return from settings, permissions may have changed, so refresh recomputes the flags and
	 * rebuilds the rows if the panel is still shown.
	 */
	private void openAppSettings() {
		Intent intent = DeviceInfo.createAppSettingsIntent(fragment.getActivity());
		activityLauncher.onResult.addOnce(event -> {
			if (!isVisible()) return;
			refresh();
		});
		activityLauncher.startForResult(fragment, intent);
	}

	/**
	 * Enters pick-Home mode (view state 4) with the editor unfocused. The user then picks Home by
	 * search instead of by location.
	 */
	private void onPermissionDenied() {
		trackingHome = true;
		searchView.clearFocus();
		searchView.setState(4);
		searchView.requestEditorFocus(false);
	}

	/**
	 * Leaves pick-Home mode: back to state 0 with the recents shown and any pending search
	 * cancelled. The editor gets focus if the keyboard was up before, otherwise the keyboard is
	 * shown.
	 */
	private void stopHomeTracking() {
		trackingHome = false;
		searchView.clearFocus();
		searchView.setState(0);
		searchView.scrollTo(0);
		showRecents();
		cancelSearch();
		if (voiceEnabled) {
			searchView.requestEditorFocus(false);
		} else {
			searchView.showKeyboard();
		}
	}

	private void onInfoPressed(LocationItem item) {
		log("onInfoPressed: %s", item);
		clearHighlight();
		cancelGeoRequest();
		String locationId = item.home?Location.ID_HOME:item.locationId;
		// A non-home row without an id is treated as a broken invariant and throws.
		if(TextUtils.isEmpty(locationId)) throw new RuntimeException("locationId can't be null");
		Bundle data = new Bundle();
		data.putString("extra_location_id", locationId);
		data.putBoolean("extra_is_home", item.home);
        LocationPropertiesEvent action = new LocationPropertiesEvent(9, data);
        infoSignal.dispatch(action);
   	}

	/**
	 * A row with cached LocationInfo, or the Home row, is handled at once. Otherwise it is kept in
	 * pendingItem and infoFinishListener completes the choice after loadInfo.
	 */
	private void onSuggestionSelected(LocationItem item) {
		log("onSuggestionSelected: %s", item);

	    String locationId = item.locationId;
		boolean hasLocationInfo = LocationInfoCollection.geti().get(locationId) != null;
		if (hasLocationInfo || item.home) {
	    	item.locationId = LocationUtil.normalizeId(locationId);
			if(trackingHome) {
				setFixedHome(item.locationId);
				selectLocationAndClose(item.locationId, true);
			} else {
				selectLocation(item);
			}
	        return;
	    }

	    pendingItem = item;
	    loadInfo(locationId);
   }

	private void selectLocation(LocationItem item) {
		if(item == null) {
			selectLocationAndClose(null, false);
		} else {
			selectLocationAndClose(item.locationId, item.home);
		}
	}

	/**
	 * A null id closes the panel without animation. Otherwise the fade-out starts, the callback is
	 * told and then the signal fires, so listeners already see visible as false.
	 */
	private void selectLocationAndClose(String locationId, boolean isHome) {
		log("selectLocationAndClose: id=%s, home=%b", locationId, isHome);
		cancelInfoLoad();
		if(locationId == null) {
			close(true);
			selectedSignal.dispatch(new SearchResult(null, isHome, recentsChanged));
		} else {
			// When opened to pick Home, any selection is reported as Home.
			if (ipMode) {
				isHome = true;
			}

			close(false);

			if(callback != null) {
				callback.selectLocation(locationId, isHome);
			}

			selectedSignal.dispatch(new SearchResult(locationId, isHome, recentsChanged));
		}
	}

	/**
	 * A null id is reported and ignored. Any earlier info download is cancelled and the list is
	 * cleared before progress is shown.
	 */
	private void loadInfo(String locationId) {
		log("loadInfo: %s", locationId);
		if (locationId == null) {
			if(BuildFlags.profilingEnabled) throw new RuntimeException("locationId is null, unexpected");
			AppLog.logAnalyticsAssert("LocationSearchController.loadInfo(), locationId=null", ObjectUtils.currentStackTrace());
			return;
		}

		this.cancelInfoLoad();
		resetSuggestions();
		showProgress();
		if (BuildFlags.debugMode) {
		}

		ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
		request.clientItem = "LocationSearchController";
		infoTask = new LocationInfoDownloadTask(request, locationManager);
		infoTask.setUserCanRetryAfterError(true);

		// The error listener stays attached across retries. The finish listener runs once and
		// removes the error listener itself.
		infoTask.getOnErrorSignal().add(infoErrorListener);

		infoTask.getOnFinishSignal().addOnce(infoFinishListener);
		infoTask.manual = true;
		infoTask.start();
	}

	/**
	 * Both listeners are removed before cancel, so a cancelled download is never treated as
	 * finished or failed.
	 */
	private void cancelInfoLoad() {
		if (infoTask == null) {
			return;
		}

		log("cancelInfoLoadTask: task cancelled");

		infoTask.getOnErrorSignal().remove(infoErrorListener);

		infoTask.getOnFinishSignal().remove(infoFinishListener);
		this.infoTask.cancel();
		this.infoTask = null;
   	}

	public boolean isVisible() {
		return this.visible;
	}

	/**
	 * Recomputes the "use current location" flag and rebuilds the recents, for example after
	 * returning from the system settings.
	 */
	public void refresh() {
		ObjectUtils.assertMainThread();
		updateLocationFlags();
		showRecents();
	}

	/**
	 * Applies the result of the location properties screen. A change marks Home as changed so the
	 * next close reports it. A rename only rebuilds the rows and refreshes the renamed one.
	 */
	public void onLocationPropertiesResult(Intent data) {
		ObjectUtils.assertMainThread();
		final String locationId = data.getStringExtra("extra_location_id");
		boolean locationChanged = data.getBooleanExtra("exta_location_changed", false);
		boolean locationRenamed = data.getBooleanExtra("extra_location_renamed", false);
		log("onLocationPropertiesFinish: location=%s, homeChanged=%b, renamed=%b", locationId, locationChanged, locationRenamed);

		if (locationChanged) homeChanged = true;
		// A landscape changed in the properties is passed on, so the host screen shows it.
		if (data.getBooleanExtra("extra_landscape_changed", false)) {
			onActivityResultEvent.dispatch(new LandscapeResultEvent(9, data));
		}


		if (locationChanged) {
			updateLocationFlags();
		}

		// When geo-location was turned off there, the session flag is dropped as well, so Home is
		// no longer shown as current.
		if(!locationManager.isGeoLocationEnabled()) {
			geoLocationEnabled = false;
		}

		if (locationChanged) {
			showRecents();
		} else if (locationRenamed){
			List<LocationItem> items = buildSuggestions();
			int selectedId = CollectionUtils.indexOf(items, new CollectionUtils.Predicate<LocationItem>() {
				@Override
				protected boolean condition() {
					LocationItem item = (LocationItem)this.item;
					return locationId.equals(item.locationId);
				}
			});

			searchView.setItems(items);
			searchView.notifyItemChanged(selectedId);
			searchView.scrollTo(selectedId);
		}
	}

	/**
	 * A result from the separate search screen leads to one of three outcomes: in pick-Home mode
	 * it becomes the fixed Home and closes; after a Home search it becomes the fixed Home and the
	 * list stays open; otherwise it is selected and the panel closes.
	 */
	public void onLocationSearchResult(boolean ok, boolean isHome, Intent data) {
		log("onLocationSearchResult");
		ObjectUtils.assertMainThread();
		if(!ok) {
			if(isHome) showRecents();
			return;
		}

		final String locationId = data.getStringExtra("extraLocationId");
		if(TextUtils.isEmpty(locationId)) {
			return;
		}

		log("onLocationSearchResult: %s", locationId);
		if (trackingHome) {
			setFixedHome(locationId);
			selectLocationAndClose(locationId, true);
		} else if (homeSearchStarted) {
			homeSearchStarted = false;
			setFixedHome(locationId);
			showRecents();
		} else {
			selectLocationAndClose(locationId, false);
		}
	}

	/**
	 * A fixed Home turns off geo-location tracking, and homeChanged makes the next close report
	 * the new Home.
	 */
	private void setFixedHome(String locationId) {
		homeChanged = true;
		homeLocationId = locationId;
		locationManager.setFixedHomeId(locationId);
		locationManager.setGeoLocationEnabled(false);
	}

	/**
	 * A missing view is asserted and ignored. settingText brackets setText so that the resulting
	 * query change is searched without the delay.
	 */
	public void setSearchText(String text) {
		ObjectUtils.assertNotNull(searchView, "Search view NULL");
		if(searchView == null) {
			AppLog.assertLabeled("Search view NULL");
			return;
		}

		settingText = true;
		searchView.setText(text);
		settingText = false;
	}

	/**
	 * Clears the results and any pending search. It keeps state 4 in pick-Home mode so that the
	 * mode survives the reset.
	 */
	private void resetSuggestions() {
		suggestions = null;
		cancelSearch();
		this.searchView.clearItems();
		if(trackingHome) {
			searchView.setState(4);
		} else {
			searchView.setState(0);
		}
	}

	/**
	 * cancel() dispatches the finish signal, so the one-shot finish listener runs now, sees the
	 * cancel, and hides progress and detaches the error listener. suggestionsTask and searchTask
	 * end up null whether or not they were set.
	 */
	private void cancelSearch() {
		if(suggestionsTask != null) {
			log("cancelSearch: task canceled");
			suggestionsTask.cancel();
		}
		suggestionsTask = null;
		if(searchTask != null) {
			searchTask.cancelled = true;
		}
		searchTask = null;
	}

	/**
	 * Builds the request from the server base URL, the normalized locale and the query. Any
	 * earlier search is cancelled first, and a null query does nothing.
	 */
	private void search(String text) {
		log("search: %s", text);
		cancelSearch();
		if(text == null) return;
		String baseUrl = YoServer.geti().locationServerUrl;
		String locale = LocaleManager.getLocale();
		locale = LocaleManager.normalizeLocale(locale);

		String searchUrl = LocationServer.geti().composeLocationSearchUrl(baseUrl, text, locale, 30, "search");
		ObjectUtils.assertNotNull(searchUrl, "searchUrl null");
		if(searchUrl == null) {
			return;
		}

		// Progress is shown only when no earlier results are on screen. For example, refining
		// "Lon" to "Lond" keeps the old list until the new one arrives.
		boolean hasSuggestions = text.length() >= minQueryLength(text) && (suggestions != null && !suggestions.isEmpty());
		if(!hasSuggestions) {
			showProgress();
		}

		JsonDownloadTask task = new JsonDownloadTask(searchUrl);
		task.setUserCanRetryAfterError(true);

		task.getOnErrorSignal().add(suggestionsErrorListener);

		task.getOnFinishSignal().addOnce(suggestionsFinishListener);
		suggestionsTask = task;
		task.start();
	}

	/**
	 * Text with CJK characters needs 1 character, anything else 3. For example, "Pa" is too short
	 * while a single kanji is enough.
	 */
	public static int minQueryLength(String text) {
		boolean isCjk = HexFormatter.INSTANCE.containsCjk(text);
		int minQueryLength = isCjk?1:3;
		return minQueryLength;
	}

	private void showProgress() {
		log("showProgress");
		searchView.setState(1);
	}

	private void log(String message, Object... args) {
		AppLog.logFormatted("LocationSearchController", message, args);
	}

	/**
	 * The ticker listener is added only when the ticker is not running, so repeated calls do not
	 * add it twice. onHideAnimationFinished removes it.
	 */
	private void showRecents() {
		List<LocationItem> items = buildSuggestions();
		searchView.showItems(items, true);
		if(!suppressExtras && !timeTicker.isRunning()) {
			timeTicker.tick.add(timeTickListener);
			timeTicker.start();
		}
	}

	/**
	 * Matches titles by case-insensitive prefix, with "Home: " stripped from the Home row. "pa"
	 * therefore matches "Home: Paris". Icons and the current-location offer are removed from every
	 * row.
	 */
	private void filterRecents(String text) {
		List<LocationItem> list = this.buildSuggestions();
		List<LocationItem> filteredList = new ArrayList<LocationItem>();
		text = text.toLowerCase();

		for(int i = 0; i < list.size(); ++i) {
			LocationItem item = (LocationItem)list.get(i);
			String title = item.title;
			if(item.home) {
				title = title.replace(this.homePrefix(), "");
			}

			item.iconResId = 0;
			item.showCurrentLocation = false;
			if(title.toLowerCase().startsWith(text)) {
				filteredList.add(item);
			}
		}

		this.searchView.showItems(filteredList, true);
	}

	private void showEmpty() {
		this.searchView.showItems(Collections.<LocationItem>emptyList(), true);
	}

	private Activity getActivity() {
		return this.fragment.getActivity();
	}

	private View findView(int rId) {
		return getActivity().findViewById(rId);
	}

	/**
	 * Returns true when the press was used: in pick-Home mode to leave that mode, otherwise to
	 * close and report Home.
	 */
	public boolean handleBack() {
		if(visible) {
			if(trackingHome) {
				stopHomeTracking();
			} else {
				selectLocationAndClose(homeLocationId, homeChanged);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Opens the panel with a caller-provided view. The view is stored even when a transition makes
	 * the call return early. Editor focus waits 200 ms after the slide starts.
	 */
	public void open(LocationSearchView searchView, ViewGroup root) {
		ObjectUtils.assertMainThread();
		ipMode = false;
		recentsChanged = false;
		log("open: myIsAnimating=%b, myIsVisible=%b", animating, visible);
		this.searchView = searchView;
		if(animating) return;
		ObjectUtils.check(!visible, "illegal state");
		updateLocationFlags();
		this.visible = true;
		this.animating = true;
		setupListeners(root);
		if(showWeather) {
			weatherLoader.removeFinishedTasks();
			weatherLoader.locationChanged.add(weatherLoadedListener);
		}

		showRecents();
		View target = this.searchView.findViewById(R.id.suggestions_section);
		transitioner = new ViewTransitioner(contentView);
		transitioner.shown.add((Listener<Event>) event -> {
			contentView.setVisibility(View.VISIBLE);
		});
		transitioner.finished.add((Listener<Event>) event -> {
			onShowAnimationFinished();
		});
		transitioner.showWithSlide(target);
		contentView.postDelayed(() -> {
			voiceEnabled = UiSettings.isKeyboardVisible();
			this.searchView.setInputEnabled(true);
			if (voiceEnabled) {
				this.searchView.requestEditorFocus(false);
			}
		}, 200);
	}

	/**
	 * Inflates the view into search_container. It throws if the panel is already shown or the
	 * container already holds a view, and widens the view to 420 dp on large screens or in
	 * landscape.
	 */
	public void openInContainer(boolean suppressRecentSelection) {
		ObjectUtils.assertMainThread();
		ipMode = suppressRecentSelection;
		recentsChanged = false;
		log("open: myIsAnimating=%b, myIsVisible=%b", animating, visible);

		if(animating) return;
		ViewGroup searchContainer = (ViewGroup) findView(R.id.search_container);

		if(visible) throw new IllegalStateException("Already shown");
		if (searchView != null || searchContainer.getChildCount() > 0) throw new IllegalStateException("SearchView already added");
		LayoutInflater inflater = (LayoutInflater)(searchContainer.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE));
		searchView = (LocationSearchView) inflater.inflate(R.layout.location_search_view, searchContainer, false);

		boolean isLargeScreen = fragment.getResources().getBoolean(R.bool.large_screen);
		orientation = fragment.getResources().getConfiguration().orientation;
		boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isLargeScreen || isLandscape) {
			ViewGroup.LayoutParams params = searchView.getLayoutParams();
			params.width = ViewMatrixUtil.dpToPx(fragment.getContext(),420);
			searchView.setLayoutParams(params);
		}

		searchContainer.addView(searchView);
		updateShowWeather();
		updateLocationFlags();

        this.visible = true;
        this.animating = true;
        setupListeners(findView(R.id.search_container));
		if(showWeather) {
			weatherLoader.removeFinishedTasks();
			weatherLoader.locationChanged.add(weatherLoadedListener);
		}
		showRecents();
		View target = searchView.findViewById(R.id.suggestions_section);
		transitioner = new ViewTransitioner(contentView);
		transitioner.shown.add((Listener<Event>) event -> {
			contentView.setVisibility(View.VISIBLE);
		});
		transitioner.finished.add((Listener<Event>) event -> {
			onShowAnimationFinished();
		});
		transitioner.showWithSlide(target);

		voiceEnabled = UiSettings.isKeyboardVisible();
		this.searchView.setInputEnabled(true);
		if (voiceEnabled) {
			this.searchView.requestEditorFocus(false);
		}
	}

	/**
	 * "Use current location" is offered when tracking is off (and not in IP mode), or when
	 * tracking is on but fine-location permission or system location is missing. For example,
	 * tracking on with location services off gives true.
	 */
	private void updateLocationFlags() {
		boolean hasGpsAccess = !ipMode && !locationManager.isGeoLocationEnabled();

		boolean hasPermission = DeviceInfo.hasPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
		boolean hasAndroidAccess = locationManager.isAndroidGeoLocationEnabled();
		if(locationManager.isGeoLocationEnabled() && (!hasPermission || !hasAndroidAccess)) {
			hasGpsAccess = true;
		}

		useCurrentLocation = hasGpsAccess;
	}

	/**
	 * Keyboard visibility is saved before the transition check, so it is recorded even when the
	 * call returns early. All Home-related state is reset, and a fast close finishes
	 * synchronously.
	 */
	public void close(boolean fast) {
		if(searchView == null) {
			throw new IllegalStateException("SearchView already removed");
		}
		voiceEnabled = searchView.isKeyboardShown();
		UiSettings.setKeyboardVisible(voiceEnabled);
		ObjectUtils.assertMainThread();
		log("close: myIsAnimating=%b, myIsVisible=%b", this.animating, this.visible);
		if(this.animating) return;
		if (!visible) throw new IllegalStateException("Closed already");
		this.visible = false;
		this.animating = true;
		detachListeners();
		cancelInfoLoad();
		cancelSearch();
		cancelGeoRequest();
		trackingHome = false;
		homeSearchStarted = false;
		useCurrentLocation = false;
		homeLocationId = null;
		homeChanged = false;
		if(fast) {
			onHideAnimationFinished();
		} else {
			transitioner  = new ViewTransitioner(contentView);
			transitioner.finished.add(hideListener);
			transitioner.fadeOut();
		}
	}

	/**
	 * On small screens only: rotating to portrait closes at once and reopens on the next loop;
	 * rotating to landscape widens the view to 420 dp.
	 */
	public void onConfigurationChanged() {
		log("onConfigurationChanged");
		if(!visible) {
			throw new IllegalStateException("Window NOT shown");
		}

		boolean isLargeScreen = fragment.getResources().getBoolean(R.bool.large_screen);
		int newOrientation = fragment.getResources().getConfiguration().orientation;
		if (!isLargeScreen) {
			if (orientation != newOrientation) {
				if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
					// The fast close removes the view from search_container synchronously, so the
					// posted openInContainer passes its empty-container check.
					close(true);
					log("onConfigurationChanged: reopening search");
					handler.post(() -> {
						openInContainer(false);
					});
				} else {
					ViewGroup.LayoutParams params = searchView.getLayoutParams();
					params.width = ViewMatrixUtil.dpToPx(fragment.getContext(),420);
					searchView.setLayoutParams(params);
				}

			}
		}

		orientation = newOrientation;
	}

	private void onShowAnimationFinished() {
		log("onShowAnimationFinished");
		transitioner = null;
		animating = false;
		openedSignal.dispatch(null);
	}

	private void detachListeners() {
		contentView.setOnTouchListener(null);
		if (searchView != null) {
			searchView.dispose();
		}

		locationManager.onRecentMoved.remove(recentMovedListener);
    }

	/**
	 * Finishes a close. closedSignal fires before the ticker stops and the view is removed from
	 * its container.
	 */
	private void onHideAnimationFinished() {
		contentView.setVisibility(View.INVISIBLE);
		searchView.reset();
		animating = false;
		transitioner = null;
		closedSignal.dispatch(null);
		if(timeTicker.isRunning()) {
			timeTicker.stop();
		}

		timeTicker.tick.remove(timeTickListener);
		weatherLoader.locationChanged.remove(weatherLoadedListener);
		removeSearchView();
	}

	/**
	 * Only a view that sits in search_container is removed, and searchView is cleared only then.
	 */
	private void removeSearchView() {
		ViewGroup searchContainer = (ViewGroup) this.findView(R.id.search_container);
		if(searchContainer == null || searchContainer.getChildCount() == 0) return;
		if (searchView != null) searchView.dispose();
		searchContainer.removeAllViews();
		searchView = null;
	}

	/**
	 * Builds the rows for the recents list. In IP mode there is a single row for the IP location.
	 * Otherwise the Home row comes first (index -1), followed by each recent that has cached
	 * LocationInfo.
	 */
	private List<LocationItem> buildSuggestions() {
		List<LocationItem> result;
		if(ipMode) {
			result = new ArrayList<LocationItem>();
			IpLocationInfo info = locationManager.getIpLocationInfo();
			if(info != null) {
					LocationInfo locationInfo = LocationInfoCollection.geti().get(info.getLocationId());
					LocationItem item = new LocationItem();
					item.index = 0;
					// The IP location's LocationInfo is read from the collection and used without
					// a null check.
					item.title = locationInfo.getName();
					item.locationId = locationInfo.getId();
					item.selectable = false;
					result.add(item);
			}
		} else {
			List<String> ids = locationManager.getRecentLocations();
			LocationInfoCollection infoBundle = LocationInfoCollection.geti();
			result = new ArrayList<LocationItem>(ids.size());
			LocationItem home = new LocationItem();
			home.iconResId = R.drawable.ic_my_location_grey_24dp;
			home.hint = LocaleManager.translate("\"Home\" is opened on app launch");
			String homeId = locationManager.resolveId(Location.ID_HOME);
			// Home is shown as the current location when tracking is on with permission and system
			// location, or when tracking was turned on during this session.
			boolean currentVisible = locationManager.isGeoLocationEnabled() && DeviceInfo.hasPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) && locationManager.isAndroidGeoLocationEnabled() || geoLocationEnabled;
			if (currentVisible) {
				String lastGeoLocationId = locationManager.getLastGeoLocationId();
				if (lastGeoLocationId != null) {
					homeId = lastGeoLocationId;
				}
				home.iconResId = R.drawable.ic_near_me_grey_24dp;
			}

			String homeTitle = null;

			LocationInfo homeInfo;
			homeInfo = homeId == null ? null : LocationInfoCollection.geti().get(homeId);
			if(homeInfo != null) {
				homeTitle = homePrefix() + homeInfo.formatTitle();
			}

			// Without known info, the title is the translated "Home" followed by " ?" and the row
			// has no location id.
			if (homeTitle == null) {
				homeTitle = LocaleManager.translate("Home") + " ?";
			}

			home.index = -1;
			home.title = homeTitle;
			home.locationId = homeInfo == null ? null : homeInfo.getId();
			home.selectable = !suppressExtras;
			home.home = true;
			home.showInfo = !currentVisible;
			if (geoLocationEnabled) {
				home.showInfo = false;
			}

			if (!currentVisible && homeGeoTask != null) {
				home.loading = true;
			}

			if(!currentVisible && useCurrentLocation) {
				home.showCurrentLocation = true;
				home.currentLocationTitle = LocaleManager.translate("Use current location");
				home.currentLocationIcon = R.drawable.ic_near_me_white_24dp_v;
				home.currentLocationClickable = false;
				if(!canUseCurrentLocation()) {
					// Falls back to the shorter "Change" label when no translation exists for
					// "Change \"Home\"".
					home.currentLocationTitle = LocaleManager.translate(LocaleManager.lookupTranslation("Change \"Home\"") == null?"Change":"Change \"Home\"");
					home.currentLocationIcon = 0;
					home.currentLocationClickable = true;
				}
			}

			if(suppressExtras) {
				home.showInfo = false;
				home.showCurrentLocation = false;
				home.iconResId = 0;
			}

			result.add(home);
			int size = ids.size();
			for(int i = 0; i < size; ++i) {
				String locationId = (String)ids.get(i);
				LocationInfo info = infoBundle.get(locationId);
				if (info == null) {
					String infoName = "id " + locationId;
					// Recents without cached info are logged and left out, so row indices can have
					// gaps.
					AppLog.logSevere(String.format("collectRecents: info null for %s", infoName));
				} else {
					LocationItem item = new LocationItem();
					item.index = i;
					item.title = info.getName();
					item.locationId = locationId;
					item.selectable = true;
					boolean isFavorite = locationManager.isFavorite(locationId);
					item.iconResId = favoriteIcon(isFavorite);
					item.favorite = isFavorite;
					item.showInfo = true;
					item.removable = true;

					if (isFavorite) {
						Bundle b = new Bundle();
						Engine.getInstance().firebaseAnalytics.logEvent("favourite_location_weather_required", b);
						if(showWeather) fillWeather(item);
						float timezone = info.getTimeZone();
						LocationInfo homeInfo1 = infoBundle.get(locationManager.resolveId(Location.ID_HOME));
						// Local time is shown only when the favorite's time zone differs from
						// Home's. For example, a zone of 9.0 against a Home zone of 1.0 gets
						// timeText, which the ticker then keeps current.
						if(!suppressExtras && homeInfo1 != null && homeInfo1.getTimeZone() != timezone) {
							item.timeText = Engine.getInstance().getTimeFormat().formatSeconds(TimeUtils.gmtToLocal(System.currentTimeMillis(), timezone), false, true);
						}
					} else {
						item.weather = null;
						item.weatherLoading = false;
						item.timeText = null;
					}

					if(suppressExtras) {
						item.iconResId = 0;
						item.showInfo = false;
						item.removable = false;
						item.selectable = false;
						item.timeText = null;
					}

					result.add(item);
		        }
		    }
		}

		return result;
		}

	/**
	 * Recomputes the row's local time from the current GMT time and the location's time-zone
	 * offset.
	 */
	private void updateTime(LocationItem item) {
		LocationInfo info = LocationInfoCollection.geti().get(item.locationId);
		item.timeText = Engine.getInstance().getTimeFormat().formatSeconds(TimeUtils.gmtToLocal(System.currentTimeMillis(), info.getTimeZone()), false, true);
	}

	/**
	 * Weather states: a load in progress shows loading; cached weather is shown; no weather and no
	 * recorded failure starts a load; a recorded failure leaves the row blank, so it is not
	 * retried here.
	 */
	private void fillWeather(LocationItem item) {
		String locationId = item.locationId;
		boolean loading = weatherLoader.isLoading(locationId);
		boolean error = weatherLoader.isNotLoaded(locationId);
		Weather weather = weatherLoader.getWeatherInfo(locationId);
		AppLog.logFormattedIfDebug("LocationSearchController", "recent: %s loading=%b, error=%b, hasWeather=%b", locationId, loading, error, weather != null);
		item.weather = null;
		item.weatherLoading = false;
		if (loading) {
			item.weatherLoading = true;
		} else if (weather != null) {
			item.weather = weather;
		} else if (!error) {
			item.weatherLoading = true;
			weatherLoader.loadWeather(locationId);
		}
	}

	/**
	 * Below Android M the permission counts as granted. Either way, system location must be on.
	 */
	private boolean canUseCurrentLocation() {
		boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || fragment.getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED;
		return !granted?false:locationManager.isAndroidGeoLocationEnabled();
	}

	private int favoriteIcon(boolean isFavorite) {
		return isFavorite ? R.drawable.ic_favorite_grey_24dp : R.drawable.ic_favorite_border_grey_24dp;
	}

	private String homePrefix() {
		return LocaleManager.translate("Home") + ": ";
	}

	private void showSuggestions(List<LocationItem> items) {
		log("showSuggestions: count %d", items.size());
		this.searchView.setState(0);
		this.searchView.showItems(items, true);
	}

	private void hideProgress() {
		log("hideProgress");
		this.searchView.setState(0);
	}

	private void showError(TaskError error) {
		log("showError");
		searchView.showError(error.getMessage());
	}

	/**
	 * The listener is removed before cancel, so the cancelled task's finish never reaches
	 * geoResultListener.
	 */
	private void cancelGeoRequest() {
		ObjectUtils.assertMainThread();
		if(homeGeoTask == null) {
			return;
		}
		log("cancelGeoRequest: task cancelled");
		homeGeoTask.getOnFinishSignal().remove(geoResultListener);
		homeGeoTask.cancel();
		homeGeoTask = null;
	}

	/** Opened to pick Home (the recents are not offered). */
	public boolean isHomeSelectionMode() {
		return ipMode;
	}

	public boolean isAnimating() {
		return this.animating;
	}

	/**
	 * Weather is shown only when the preference is on and extras are not suppressed. It is
	 * re-evaluated at construction, in setSuppressExtras and in openInContainer.
	 */
	public void updateShowWeather() {
		Host host = Host.getInstance();
		boolean showWeatherFromPreferences = host.getPreferences().getBoolean("show_weather_in_location_search");
		boolean showWeather2 = showWeatherFromPreferences && !suppressExtras;
		AppLog.logFormattedIfDebug("LocationSearchController", "updateShowWeather: showWeather=%b", showWeatherFromPreferences);
		if(showWeather != showWeather2) {
			showWeather = showWeather2;
		}
	}

	public void setActivityLauncher(ActivityResultController launcher) {
		this.activityLauncher = launcher;
	}

	/**
	 * Event dispatched on selectedSignal. locationId is null when the panel closed without a
	 * selection.
	 */
	public static class SearchResult extends Event {

        public final boolean isHome;
		public final String locationId;
		public final boolean recentsChanged;

		public SearchResult(String locationId, boolean isHome, boolean recentsChanged) {
			super("empty");
			this.isHome = isHome;
			this.locationId = locationId;
			this.recentsChanged = recentsChanged;
		}
	}

	/**
	 * Posted to the handler and never removed from it. The cancelled flag is what stops a
	 * superseded task, and searchText is read only when the task runs.
	 */
	private class SearchTask implements Runnable {
		public boolean cancelled;

		@Override
		public void run() {
			if(this.cancelled) {
				return;
			}
			search(searchText);
		}
	}
}
