/*
 * Downloads a location's server record as JSON, optionally downloads its city's record too, merges
 * both into the shared LocationInfoCollection and queues a database save. doInit adds the primary
 * download as a child task. When it succeeds, its "l" node is kept in myPrimaryLocationNode, and
 * the node's "city" and "e_city_digest" decide whether a second download is added and started. The
 * merge in onDownloadFinish needs that node, so it can run only after a successful primary
 * download. The merge updates or creates the LocationInfo, may move the landscape id to the city,
 * flags landscape changes and adds a LocationInfoSaveTask child.
 */
package yo.lib.model.location;

import android.net.Uri;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.util.HexFormatter;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;

public class LocationInfoDownloadTask extends CompositeTask {

	private ServerLocationInfoRequest myRequest;
	/**
	 * Set once the primary finish callback runs; it is read only in the diagnostic message of
	 * onDownloadFinish.
	 */
	private boolean myOnPrimaryTaskFinishCalled;

	/**
	 * Copied onto each child download when that download is created, so it must be set before
	 * doInit or the city load runs.
	 */
	public boolean manual = false;
	private JsonDownloadTask myPrimaryTask;
	private final LocationManager myLocationManager;
	private JsonDownloadTask myCityTask;
	private LocationInfo myInfo;
	/**
	 * The "l" object of the primary response, set in onPrimaryTaskSuccess; onDownloadFinish throws
	 * if it is still null.
	 */
	private JSONObject myPrimaryLocationNode;

	public LocationInfoDownloadTask(ServerLocationInfoRequest request, LocationManager locationManager) {
		Engine.getInstance().mainThreadController.flush();
		setName("LocationInfoDownloadTask");
		myRequest = request;
		myLocationManager = locationManager;
		setLabel("Loading location details...");
	}

	@Override
	protected void doInit() {
		// The request goes to createUrlRequest, so its id or coordinates and its flags decide the
		// query string.
		String url = createUrlRequest(myRequest);

		myPrimaryTask = new JsonDownloadTask(url);
		myPrimaryTask.manual = manual;
		myPrimaryTask.setUserCanRetryAfterError(getUserCanRetryAfterError());
		myPrimaryTask.setOnFinishCallback(onPrimaryTaskFinish);
		add(myPrimaryTask);
	}

	/**
	 * A failed primary download is ignored here. A success with null JSON is reported, then passed
	 * on to onPrimaryTaskSuccess, which throws on it.
	 */
	private Task2.OnFinishListener onPrimaryTaskFinish = new Task2.OnFinishListener(){

		@Override
		public void onFinish(TaskEvent e) {
			JsonDownloadTask task = (JsonDownloadTask)e.getTypedTarget();
			myOnPrimaryTaskFinishCalled = true;
			if (task.isSuccess()) {
				if (task.getJson() == null){
					Crashlytics.setBool("task.isCancelled()", task.isCancelled());
					Crashlytics.setString("task.getUri()", task.getUrl());
					Crashlytics.logException(new IllegalStateException("task.getJson() is null, though task is success"));
				}
				String url = task.getUrl();
				onPrimaryTaskSuccess(task.getJson(), url);
			}
		}
	};
	
	private void onPrimaryTaskSuccess(JSONObject json, String url) {
		if (json == null) throw new IllegalStateException("json is null");
		// The third argument is false. A null result is then reported with the request and URL,
		// and an exception carrying the whole response is thrown.
		JSONObject locationNode = JsonUtil.getObject(json, "l", false);
		if (locationNode == null) {
			Crashlytics.setString("request", "" + myRequest);
			Crashlytics.setString("url", url);
			throw new IllegalStateException("locationNode is null, json...\n" + json);
		}
		String id = LocationUtil.normalizeId(JsonUtil.getString(locationNode, "id"));
		if (id == null) throw new IllegalStateException("id is null\nlocationNode...\n" + JsonUtil.toText(locationNode) + ", json...\n" + json);

		myPrimaryLocationNode = locationNode;
		String cityId = JsonUtil.getString(locationNode, "city");
		String cityDigest = JsonUtil.getString(locationNode, "e_city_digest");
		// Three city cases. If the city is not yet in the collection, a city download starts and
		// the merge waits for it (return). If it is known and the server digest differs from the
		// stored one, a reload starts. If it is known but has no digest, only an analytics assert
		// is logged.
		if (cityId != null) {
			LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
			if (cityInfo == null) {
				loadCityInfo(cityId);
				return;
			} else if (cityDigest != null) {
				String oldDigest = cityInfo.getServerInfo().getDigest();
				if (!ObjectUtils.equal(oldDigest, cityDigest)) {
					loadCityInfo(cityId);
				}
			} else {
				AppLog.logAnalyticsAssert("LocationInfoDownloadTask.onPrimaryTaskSuccess(), city digest missing", "myRequest=" + myRequest);
			}
		}
		
		// A null argument means no city record takes part in the merge.
		onDownloadFinish(null);
	}
	
	/**
	 * The city request copies the primary request's background flag, force-update flag and client
	 * item, so both URLs carry the same extra parameters.
	 */
	private void loadCityInfo(String cityId) {
		ServerLocationInfoRequest cityRequest = new ServerLocationInfoRequest(cityId);
		cityRequest.setBackground(myRequest.isBackground());
		cityRequest.setForceUpdate(myRequest.isForceUpdate());
		if (myRequest.clientItem == null){
			Crashlytics.logException(new IllegalStateException("myRequest.clientItem missing"));
		}
		cityRequest.clientItem = myRequest.clientItem;
		cityRequest.background = myRequest.background;
		
		String url = createUrlRequest(cityRequest);

		myCityTask = new JsonDownloadTask(url);
		myCityTask.manual = manual;
		myCityTask.setUserCanRetryAfterError(getUserCanRetryAfterError());
		myCityTask.getOnFinishSignal().add(onCityTaskFinish);
		add(myCityTask);
		// The child is started explicitly right after it is added to this composite.
		myCityTask.start();
	}
	
	/**
	 * If the city download is cancelled, this whole task is cancelled as well. A city failure that
	 * is not a cancellation is ignored.
	 */
	private Listener<Event> onCityTaskFinish = (e) -> {
		JsonDownloadTask task = (JsonDownloadTask)((TaskEvent)e).getTypedTarget();
		if (task.isCancelled()) {
			if (!this.isCancelled()) this.cancel();
		} else if (task.isSuccess()) {
			onCityTaskSuccess(task.getJson());
		}
	};
	
	private void onCityTaskSuccess(JSONObject json) {
		JSONObject locationNode = JsonUtil.getObject(json, "l", false);
		if (json == null) {
			throw new IllegalStateException("locationNode is null, myCityTask.url=" + myCityTask.getUrl() + ", json...\n" + json);
		}
		String id = LocationUtil.normalizeId(JsonUtil.getString(locationNode, "id"));
		LocationInfo cityInfo = LocationInfoCollection.geti().get(id);
		// A known city is updated in place and marked as fully changed through requestDelta().all.
		// An unknown one is created from the node and put into the collection.
		if (cityInfo != null){
			cityInfo.getServerInfo().readServerNode(locationNode);
			cityInfo.requestDelta().all = true;
		}
		else{
			ServerLocationInfo serverInfo = new ServerLocationInfo(locationNode);
			cityInfo = new LocationInfo(serverInfo);
			LocationInfoCollection.geti().put(cityInfo);
		}

		onDownloadFinish(cityInfo);
	}
		
	private void onDownloadFinish(LocationInfo cityInfo){
		// Guards calls made before a primary success. The message lists the request, the callback
		// flag and the primary task's state.
		if (myPrimaryLocationNode == null) {
			throw new IllegalStateException("myPrimaryLocationNode is null, request=" + myRequest + ", myOnPrimaryTaskFinishCalled=" + myOnPrimaryTaskFinishCalled + ", myPrimaryTask.isSuccess()=" +
					(myPrimaryTask == null ? "null" : myPrimaryTask.isSuccess()));
		}
		String id = LocationUtil.normalizeId(JsonUtil.getString(myPrimaryLocationNode, "id"));
		// A missing id is only reported, so no info is merged, nothing is saved and getInfo stays
		// null.
		if (id == null){
			AppLog.logAnalyticsAssert("LocationInfoDownloadTask.doFinish(), node.id is null", "request=" + myRequest + ", node...\n" + JsonUtil.toText(myPrimaryLocationNode));
		}
		else {			
			myInfo = LocationInfoCollection.geti().get(id);
			ServerLocationInfo.LandscapeItem[] oldLandscapeItems = null;
			if (myInfo != null){
				ServerLocationInfo serverInfo = myInfo.getServerInfo();
				// The previous landscape items are kept before readServerNode overwrites them, so
				// checkLandscapeUpdates can compare old with new.
				oldLandscapeItems = serverInfo.getLandscapeItems();
				serverInfo.readServerNode(myPrimaryLocationNode);
				myInfo.requestDelta().all = true;
			}
			else{
				ServerLocationInfo serverInfo = new ServerLocationInfo(myPrimaryLocationNode);
				myInfo = new LocationInfo(serverInfo);
				LocationInfoCollection.geti().put(myInfo);
			}
			
			// The location's landscape id moves to the city only when the city has none. For
			// example, a location with landscape "L" and a city without one ends with the city
			// holding "L" and the location holding null.
			if (cityInfo != null) {
				String landscapeId = myInfo.getLandscapeId();
				if (landscapeId != null && cityInfo.getLandscapeId() == null) {
					cityInfo.setLandscapeId(landscapeId);
					myInfo.setLandscapeId(null);
				}
			}
			
			checkLandscapeUpdates(myInfo, oldLandscapeItems);
			myInfo.apply();
			LocationInfoCollection.geti().apply();

			// The location comes first in the save list and its city, if any, second.
			List<LocationInfo> locationInfos = new ArrayList<>();
			locationInfos.add(myInfo);
			if (cityInfo != null) {
				locationInfos.add(cityInfo);
			}
			
			add(new LocationInfoSaveTask(locationInfos));
		}
	}
	
	/**
	 * This does nothing unless both the old and the new item arrays exist, so a location seen for
	 * the first time flags no landscapes. Each new item gets a LandscapeInfo, created if missing.
	 * An item matched in the old list by equals gets reload-pending when its version grew, for
	 * example from 3 to 5. An unmatched item is marked new, and it is also marked unnotified when
	 * the location is the home location.
	 */
	private void checkLandscapeUpdates(LocationInfo locationInfo, ServerLocationInfo.LandscapeItem[] oldLandscapeItems) {
		ServerLocationInfo serverInfo = locationInfo.getServerInfo();
		ServerLocationInfo.LandscapeItem[] newLandscapeItems = serverInfo.getLandscapeItems();

		if (newLandscapeItems == null || oldLandscapeItems == null) return;
		
		List<ServerLocationInfo.LandscapeItem> oldList = Arrays.asList(oldLandscapeItems);
		LandscapeInfoCollection landscapeCollection = LandscapeInfoCollection.geti();
		for (int i = 0; i < newLandscapeItems.length; i++){
			ServerLocationInfo.LandscapeItem newItem = newLandscapeItems[i];
			String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(newItem.shortId);
			LandscapeInfo info = landscapeCollection.get(landscapeId);
			if (info == null){
				info = new LandscapeInfo(landscapeId);
				landscapeCollection.put(info);
			}
			
			boolean reloadPending = false;
			int oldIndex = oldList.indexOf(newItem);
			if (oldIndex != -1){
				ServerLocationInfo.LandscapeItem oldItem = oldLandscapeItems[oldIndex];
				reloadPending = oldItem.version < newItem.version;
			}
			else {
				info.setNew(true);
				if (myLocationManager.resolveHomeId().equals(locationInfo.getId())) info.setNotified(false);
			}
			
			if(reloadPending) info.setReloadPending(true);
			
			info.apply();
		}
		landscapeCollection.apply();
	}
		
	/**
	 * For example, with server version 2 or higher, id "123" and no flags set, the URL ends in
	 * "&id=123&output=json&format=2". An id takes priority over coordinates. The force-update flag
	 * adds a hex timestamp as no_cache, so every such URL is distinct.
	 */
	private static String createUrlRequest(ServerLocationInfoRequest request) {
		StringBuilder url = YoServer.geti().formatBaseUrlForWorldRequest();
		
		if (YoServer.geti().version < 2) url.append("&detail=full");
		if (request.getId() != null) {
			String id = Uri.encode(request.getId());
			url.append("&id=").append(id);
		}
		else if (request.haveCoordinates()){
			url.append("&lat=").append(LocationManager.formatEarthCoordinate(request.getLatitude())).append("&lon=").append(LocationManager.formatEarthCoordinate(request.getLongitude()));
		}
		else{
			AppLog.logSevere("poor ServerLocationInfoRequest");
		}
		
		if (request.isBackground()) url.append("&background");
		
		if (request.isForceUpdate()) {
			String noCache = HexFormatter.INSTANCE.currentTimeHex();
			url.append("&no_cache=").append(noCache);
		}
		
		if (request.background) url.append("&background");
		if (request.clientItem != null) url.append("&citem=" + request.clientItem);
		
		return url.append("&output=json&format=2").toString();
	}

	public LocationInfo getInfo() {
		return myInfo;
	}

	public ServerLocationInfoRequest getRequest() {
		return myRequest;
	}

}
