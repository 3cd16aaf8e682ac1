/*
 * Keeps Firebase App Indexing in step with the selected location. startTracking subscribes to
 * location manager changes and indexes at once, and each change rebuilds a document and a view
 * action for the resolved location. stopTracking unsubscribes and ends the open action.
 * indexedLocationId and currentAction are the state these steps share, and at most one action is
 * open at a time because each new one is started only after the old one ends.
 */
package yo.activity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.locale.LocaleManager;
import rs.lib.android.util.DeviceInfo;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * Publishes the selected location to Firebase App Indexing.
 */
class AppIndexer {
	private final MainFragment activity;
	private Action currentAction;
	/**
	 * The resolved id that was last indexed; a change that resolves to the same id does nothing.
	 */
	private String indexedLocationId;
	private Listener<Event> locationListener = event -> {
		AppIndexer.this.updateIndex();
	};

	public AppIndexer(MainFragment activity) {
		this.activity = activity;
	}

	public void init() {
	}

	public void startTracking() {
		Host.getInstance().getModel().getLocationManager().onChange.add(locationListener);
		updateIndex();
	}

	/**
	 * The action is ended only when one is open, so endCurrentAction's null assertion is not hit
	 * on a normal stop.
	 */
	public void stopTracking() {
		Host.getInstance().getModel().getLocationManager().onChange.remove(locationListener);
		if (currentAction != null) {
			endCurrentAction();
		}
	}

	private void updateIndex() {
		Engine.getInstance().mainThreadController.flush();
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		String selectedId = locationManager.getSelectedId();
		String url = null;
		String locationId = locationManager.resolveId(selectedId);
		if (!ObjectUtils.equal(indexedLocationId, locationId)) {
			if (currentAction != null) {
				FirebaseUserActions.getInstance().end(currentAction);
				currentAction = null;
			}
			indexedLocationId = locationId;
			String name = LocaleManager.translate("Weather");
			// The home selection, or an id that resolves to null, indexes the general weather
			// page. Any other id adds a location_id query parameter to the URL and the location's
			// title to the name.
			if (locationId == null || Location.ID_HOME.equals(selectedId)) {
				url = "http://weather.example/weather.php";
			} else {
				LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
				if (locationInfo == null) {
					AppLog.logSevere("info missing for locationId=" + locationId + ", skipped");
					// indexedLocationId already holds the new id at this point, so later changes
					// to the same id are skipped as well and no action stays open.
					return;
				}
				url = "http://weather.example/weather.php?location_id=" + locationId;
				name = name + " " + locationInfo.formatTitle();
			}
			activity.getActivity().getPackageName();
			Indexable docToIndex = Indexables.digitalDocumentBuilder().setName(name).setUrl(url).build();
			Task<Void> task = FirebaseAppIndex.getInstance().update(docToIndex);
			task.addOnSuccessListener(aVoid -> {
			});
			// Index failures are logged, except on test devices.
			task.addOnFailureListener(e -> {
				if (!DeviceInfo.isTestDevice()) {
					AppLog.logSevere("App Indexing API: Failed to add note to index. " + e.getMessage());
				}
			});
			String title = name;
			String u = url;
			currentAction = Actions.newView(title, u);
			FirebaseUserActions.getInstance().start(currentAction);
		}
	}

	private void endCurrentAction() {
		if (currentAction == null) {
			AppLog.assertFailed("myAppIndexAction is null");
			return;
		}
		FirebaseUserActions.getInstance().end(currentAction);
		currentAction = null;
	}
}
