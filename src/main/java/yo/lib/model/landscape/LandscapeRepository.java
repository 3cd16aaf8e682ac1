/*
 * Keeps the shared LandscapeInfoCollection and the landscape table of the options database in
 * step. readFromDatabase seeds the collection with native landscapes, then copies each stored
 * entity onto its info, creating the info if missing, and remembers the entity in myEntityMap.
 * After observeInfoCollection, change events that carry a full delta for an id cause the matching
 * entity to be refreshed from the info and written on an IO task. readInfo and updateEntity copy
 * the same fields in opposite directions.
 */
package yo.lib.model.landscape;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.landscapes.NativeLandscapes;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeInfoCollectionDelta;
import yo.lib.gl.stage.landscape.LandscapeInfoDelta;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.LandscapeInfoEntity;
import yo.lib.model.location.database.IOExecutorTask;

public class LandscapeRepository {
	private static final String LOG_TAG = "LandscapeRepository";
	public static final String DEFAULT_LANDSCAPE_ID = "com.yowindow.village";
	/**
	 * Collects only ids with at least one delta marked all; the break stops after the first such
	 * delta, and ids with only partial deltas are ignored.
	 */
	private final Listener<Event> onLandscapeCollectionChange = event -> {
		LandscapeInfoCollectionDelta delta = (LandscapeInfoCollectionDelta)((DataEvent) event).data;
		Map<String, ArrayList<LandscapeInfoDelta>> eventMap = delta.map;
		Set<String> landscapeIdSet = new HashSet<>();
		for (String id : eventMap.keySet()) {
			ArrayList<LandscapeInfoDelta> list = eventMap.get(id);
			for (int i = 0; i < list.size(); i++) {
				LandscapeInfoDelta d = list.get(i);
				if (d.all) {
					landscapeIdSet.add(id);
					break;
				}
			}
		}

		if (!landscapeIdSet.isEmpty()) {
			handleLandscapeChange(landscapeIdSet);
		}
	};

	/**
	 * Entities by landscape id, kept so later writes reuse the object loaded from the database
	 * instead of creating a new row object.
	 */
	private HashMap<String, LandscapeInfoEntity> myEntityMap = new HashMap<>();

	@SuppressLint("WrongThread")
	public void readFromDatabase() {
		// Natives are added first, so stored state for a native id is applied to the native info
		// through collection.get below.
		addNativeLandscapes();
		OptionsDatabase db = OptionsDatabase.geti();
		long t = System.currentTimeMillis();
		List<LandscapeInfoEntity> list = db.landscapeDao().getAll();
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		for (int i = 0; i < list.size(); i++) {
			LandscapeInfoEntity entity = list.get(i);
			myEntityMap.put(entity.landscapeId, entity);
			// An info already in the collection is updated in place; only unknown ids get a new
			// LandscapeInfo.
			LandscapeInfo info = collection.get(entity.landscapeId);
			if (info == null) {
				info = new LandscapeInfo(entity.landscapeId, Engine.getInstance().mainThreadController);
				collection.put(info);
			}
			readInfo(info, entity);
		}
		AppLog.logFormatted(LOG_TAG, "readFromDatabase: %d records in %d ms", list.size(), System.currentTimeMillis() - t);
	}

	public void observeInfoCollection() {
		// Until this is called, changes in the collection are not persisted; nothing here removes
		// the listener.
		LandscapeInfoCollection.geti().onChange.add(onLandscapeCollectionChange);
	}

	private void handleLandscapeChange(Set<String> delta) {
		AppLog.logFormatted(LOG_TAG, "handleLandscapeChange: count=%d", delta.size());
		// Entities are built on the calling thread and the finished list is written on an IO task;
		// the task is started even when the list is empty.
		final List<LandscapeInfoEntity> list = new ArrayList<>();
		for (String id : delta) {
			LandscapeInfoEntity e = updateEntity(id);
			if (e == null) {
				continue;
			}
			AppLog.logFormattedIfDebug(LOG_TAG, "handleLandscapeChange: updating %s", id);
			list.add(e);
		}

		new IOExecutorTask() {
			@Override
			protected void doRun() {
				LandscapeDao dao = OptionsDatabase.geti().landscapeDao();
				LandscapeInfoEntity[] array = new LandscapeInfoEntity[list.size()];
				list.toArray(array);
				AppLog.logFormatted(LOG_TAG, "storing %d entities", array.length);
				dao.insertAll(array);
				AppLog.logTagged(LOG_TAG, "storing finished");
			}
		}.start();
	}


	private LandscapeInfoEntity updateEntity(String id) {
		LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
		// If the assertion does not throw, the null check makes the id be skipped by
		// handleLandscapeChange.
		ObjectUtils.assertNotNull(info, "landscapeInfo null");
		if (info == null) {
			return null;
		}

		LandscapeInfoEntity entity = myEntityMap.get(id);
		if (entity == null) {
			if (BuildFlags.debugMode) {
				AppLog.logFormatted(LOG_TAG, "updateEntity: creating entity %s", id);
			}
			entity = new LandscapeInfoEntity();
			myEntityMap.put(id, entity);
		}

		entity.landscapeId = info.getId();
		entity.isNew = info.isNew();
		entity.isNotified = info.isNotified();
		entity.isReloadPending = info.isReloadPending();
		entity.timestamp = info.getTimestamp();
		// 2 is the landscape orientation, 1 the portrait one
		entity.landscapeOrientationInfo = info.getOrientationInfo(2).copy();
		entity.portraitOrientationInfo = info.getOrientationInfo(1).copy();
		entity.filesExpirationGmt = info.getFilesExpirationGmt();

		return entity;
	}

	/**
	 * Orientation ids 2 and 1 match those written by updateEntity.
	 */
	private void readInfo(LandscapeInfo info, LandscapeInfoEntity entity) {
		info.setNew(entity.isNew);
		info.setNotified(entity.isNotified);
		info.setReloadPending(entity.isReloadPending);
		info.setTimestamp(entity.timestamp);
		info.setOrientationInfo(2, entity.landscapeOrientationInfo);
		info.setOrientationInfo(1, entity.portraitOrientationInfo);
		info.setFilesExpirationGmt(entity.filesExpirationGmt);
	}

	private void addNativeLandscapes() {
		NativeLandscapes.Item[] natives = NativeLandscapes.natives;
		for (int i = 0; i < natives.length; i++) {
			// Natives for which create returns null are left out of the collection.
			LandscapeInfo info = NativeLandscapes.create("landscape", natives[i]);
			if (info == null) {
				continue;
			}
			LandscapeInfoCollection.geti().put(info);
		}
	}
}
