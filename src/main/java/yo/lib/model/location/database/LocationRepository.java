/*
 * Keeps an in-memory map of location entities in step with the app-wide LocationInfoCollection and
 * persists them through the location DAO of OptionsDatabase. At startup, readFromDatabase loads
 * stored rows into the collection on a worker thread; observeLocationInfoCollection then mirrors
 * additions into the entity map. Each entity gets an onChange listener, and a change marks it
 * savePending and posts a deferred call to save. save snapshots the pending entities on the main
 * thread and writes them in a background SaveTask, running at most one task at a time.
 * removeEntities drops entities from memory at once and deletes their rows in the background.
 */
package yo.lib.model.location.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.Task2;
import rs.lib.thread.DeferredCall;
import rs.lib.util.ObjectUtils;
import rs.lib.Engine;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;

public class LocationRepository {

    private static final String LOG_TAG = "LocationRepository";
    public static final String OXFORD_LOCATION_INFO_NODE_STRING = "        {\n" +
            "            \"landscape\": \"com.yowindow.village\",\n" +
            "\t\t    \"server\": {\n" +
            "                \"id\": \"gn:2640729\",\n" +
            "                \"name\": \"Oxford\",\n" +
            "                \"path\": \"2635167/6269131/2640729\",\n" +
            "                \"latitude\": \"51.75\",\n" +
            "                \"longitude\": \"-1.26\",\n" +
            "                \"e_time_zone\": \"01:00\",\n" +
            "                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
            "                \"icao\": \"EGTK\",\n" +
            "                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
            "            }\n" +
            "        }\n" +
            "\t    ]\n" +
            "    }";
    /**
     * Entities keyed by location id; every key here has exactly one listener in myInfoListeners,
     * which putEntity checks by comparing the two map sizes.
     */
    private Map<String, LocationEntity> myEntityMap = new ConcurrentHashMap<>();
    /**
     * onChange listeners keyed by location id, each attached to the locationInfo of the entity
     * under the same id; removeEntity and putEntity detach them when the entity or its info is
     * replaced.
     */
    private Map<String, Listener> myInfoListeners = new HashMap<>();
    private boolean myObservingInfoCollection;
    /**
     * The SaveTask in flight, or null when no save is running; only one task runs at a time.
     */
    private Task2 myRunningSaveTask;
    /**
     * Set when save is requested while a task is running, so onSaveTaskFinish starts one more task
     * instead of overlapping writes.
     */
    private boolean myIsSavePending;

    public LocationRepository() {
    }

    /**
     * Must run off the main thread because it does a blocking DAO read; a JSONException from the
     * built-in Oxford data is rethrown unchecked.
     */
    public void readFromDatabase() {
        AppLog.logTagged(LOG_TAG, "readFromDatabase");
        ObjectUtils.assertNotMainThread();
        try {
            readLocationInfosFromDb(OptionsDatabase.geti().locationDao());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * True only when the location table has no rows at all.
     */
    public static final boolean migrationFromOptionsNeeded() {
        return OptionsDatabase.geti().locationDao().getCount() == 0;
    }

    /**
     * Writes every info currently in the collection in one insertAll, keyed by the normalized id
     * while the info is looked up by the raw id; blocking, so it is rejected on the main thread.
     */
    public void storeLocationInfosToDb() {
        ObjectUtils.assertNotMainThread();
        AppLog.logTagged(LOG_TAG, "storeLocationInfosToDb");
        Map<String, LocationInfo> infoMap = LocationInfoCollection.geti().getMap();
        List<LocationEntity> entities = new ArrayList<>(infoMap.size());
        Iterator locationIdIterator = infoMap.keySet().iterator();

        while (locationIdIterator.hasNext()) {
            String locationId = (String) locationIdIterator.next();
            String normalizedId = LocationUtil.normalizeId(locationId);
            AppLog.logFormatted(LOG_TAG, "storeLocationInfosToDb: storing %s", normalizedId);
            LocationEntity entity = new LocationEntity();
            entity.locationId = normalizedId;
            entity.locationInfo = LocationInfoCollection.geti().get(locationId);
            entities.add(entity);
        }

        LocationEntity[] array = new LocationEntity[entities.size()];
        entities.toArray(array);
        OptionsDatabase.geti().locationDao().insertAll(array);
    }

    /**
     * Rows are first gathered into a map, so if two rows share a locationId the later one wins.
     */
    private void readLocationInfosFromDb(LocationDao dao) throws JSONException {
        List<LocationEntity> items = dao.getAll();
        Map<String, LocationInfo> infoMap = new HashMap<>();
        int n = items.size();

        int i;
        Map.Entry entry;
        for (i = 0; i < n; ++i) {
            LocationEntity item = items.get(i);
            infoMap.put(item.locationId, item.locationInfo);
        }

        Iterator iterator = infoMap.entrySet().iterator();

        String locationId;
        while (iterator.hasNext()) {
            entry = (Map.Entry) iterator.next();
            locationId = (String) entry.getKey();
            LocationInfo info = (LocationInfo) entry.getValue();
            // Entries without an id are reported to Crashlytics and skipped rather than added.
            if (info.getId() == null) {
                Crashlytics.setString("locationId", locationId);
                Crashlytics.setString("info.toString()", info.toString());
                Crashlytics.logException(new IllegalStateException("info.id is null"));
                continue;
            }

            ServerLocationInfo serverInfo = info.getServerInfo();
            // A district is only added after its city: the city comes from the collection, or else
            // from the stored rows, and is put first. If the city is in neither, the method
            // reports it and returns, so the remaining rows and the Oxford fallback are not
            // processed.
            if (serverInfo.isDistrict()) {
                String districtCityId = LocationUtil.normalizeId(serverInfo.getCityId());
                if (LocationInfoCollection.geti().get(districtCityId) == null) {
                    LocationInfo cityInfo = infoMap.get(districtCityId);
                    if (cityInfo == null) {
                        Crashlytics.setString("id", locationId);
                        Crashlytics.setString("cityId", districtCityId);
                        Crashlytics.logException(new IllegalStateException("cityInfo missing"));
                        return;
                    }

                    LocationInfoCollection.geti().put(cityInfo);
                }
            }

            // Infos already in the collection, including a city added just above, are kept and not
            // replaced.
            if (LocationInfoCollection.geti().get(locationId) == null) {
                LocationInfoCollection.geti().put(info);
            }
        }

        // Oxford is added from the built-in data when it is not stored
        if (!infoMap.containsKey("gn:2640729")) {
            JSONObject jsonObject = new JSONObject(OXFORD_LOCATION_INFO_NODE_STRING);
            LocationInfo oxfordInfo = new LocationInfo(null);
            if (!oxfordInfo.readJson(jsonObject)) {
                throw new RuntimeException("oxford data are broken");
            }

            LocationInfoCollection.geti().put(oxfordInfo);
        }
    }

    /**
     * Target of myValidateAction; posting that action is how changed infos eventually reach save.
     */
    private final Runnable onValidate = () -> {
        save();
    };

    private final DeferredCall myValidateAction = new DeferredCall(onValidate, "LocationRepository.validate");

    /**
     * When false, the main-thread checks in putEntity, removeEntities and onLocationInfoChanged
     * are skipped, and getEntity does not flush the main thread controller.
     */
    private boolean myIsMainThreadProtectionEnabled = true;

    /**
     * Coalesces saves: if a task is running, the request only sets myIsSavePending. For example,
     * three info changes while a write is in progress lead to a single follow-up task that writes
     * all three flagged entities.
     */
    private void save() {
        AppLog.logTagged(LOG_TAG, "save()");
        ObjectUtils.check(myIsStoringToDbEnabled, "Storing disabled!");
        if (!myIsStoringToDbEnabled) {
            return;
        }

        // Flushed before getEntitiesForSaving, which asserts the main thread and takes the pending
        // snapshot.
        Engine.getInstance().mainThreadController.flush();
        if (myRunningSaveTask != null) {
            AppLog.logTagged(LOG_TAG, "save: Attemt to save while saving");
            myIsSavePending = true;
            return;
        }
        
        AppLog.logTagged(LOG_TAG, "saving...");

        myRunningSaveTask = new SaveTask(getEntitiesForSaving());
        myRunningSaveTask.setName("myRunningSaveTask");
        myRunningSaveTask.getOnFinishSignal().add(onSaveTaskFinish);
        try {
            myRunningSaveTask.start();
        } catch (OutOfMemoryError e) {
            AppLog.analyticsAssertAction("LocationRepository, myRunningSaveTask.start(), OutOfMemory");
            myRunningSaveTask.getOnFinishSignal().remove(onSaveTaskFinish);
            myRunningSaveTask = null;
        }
    }

    /**
     * Runs when a SaveTask finishes; it either restarts with a fresh snapshot of the entities
     * flagged since the last one, or clears myRunningSaveTask so the next save starts immediately.
     */
    private Listener onSaveTaskFinish = new rs.lib.core.event.Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            AppLog.logTagged(LOG_TAG, "onSaveTaskFinish()");

            AppLog.logTagged(LOG_TAG, "onEvent: save complete, time=" +
                    (System.currentTimeMillis() - myRunningSaveTask.getStartMs()) + " ms");
            myRunningSaveTask.getOnFinishSignal().remove(onSaveTaskFinish);
            if (myIsSavePending) {
                myIsSavePending = false;
                AppLog.logTagged(LOG_TAG, "restarting save task ...");
                myRunningSaveTask = new SaveTask(getEntitiesForSaving());
                myRunningSaveTask.setName("myRunningSaveTask");
                myRunningSaveTask.getOnFinishSignal().add(onSaveTaskFinish);
                try {
                    myRunningSaveTask.start();
                } catch (OutOfMemoryError e) {
                    AppLog.analyticsAssertAction("LocationRepository, myRunningSaveTask.start(), OutOfMemory");
                    myRunningSaveTask.getOnFinishSignal().remove(onSaveTaskFinish);
                    myRunningSaveTask = null;
                }

            } else {
                myRunningSaveTask = null;
                AppLog.logTagged(LOG_TAG, "save finished");
            }
        }
    };


    /**
     * Holds the list snapshot built on the main thread, so doRun never reads myEntityMap from the
     * IO thread.
     */
    private class SaveTask extends IOExecutorTask {
        private final List<LocationEntity> myEntities;

        public SaveTask(List<LocationEntity> entities) {
            myEntities = entities;
        }

        @Override
        protected void doRun() {
            AppLog.logTagged(LOG_TAG, "SaveTask() start");
            AppLog.logFormatted(LOG_TAG, "SaveTask() performSave: entities %d", myEntities.size());
            LocationEntity[] array = new LocationEntity[myEntities.size()];
            myEntities.toArray(array);
            OptionsDatabase.geti().locationDao().insertAll(array);
            AppLog.logTagged(LOG_TAG, "SaveTask() finish");
        }
    }

    /**
     * Collects entities with savePending set and clears the flag as it goes, so each change is
     * written by exactly one task; entities changed after this call are flagged again for the next
     * snapshot.
     */
    private List<LocationEntity> getEntitiesForSaving() {
        ObjectUtils.assertMainThread();
        Map<String, LocationEntity> entityMap = myEntityMap;
        List<LocationEntity> entities = new ArrayList<>();
        for (String id : entityMap.keySet()) {
            LocationEntity entity = entityMap.get(id);
            if (entity.savePending) {
                entities.add(entity);
                entity.savePending = false;
            }
        }
        return entities;
    }


    /**
     * When an id already maps to an entity with a different info object, the old entity is removed
     * first so its listener is detached; putEntity then finds no key and attaches a listener to
     * the new info. This path does not mark the entity savePending.
     */
    private void onLocationInfoAdded(LocationInfo info) {
        LocationEntity entity = myEntityMap.get(info.getId());
        if (entity == null) {
            entity = new LocationEntity();
            entity.locationId = info.getId();
        } else if (entity.locationInfo != info) {
            removeEntity(entity);
        }
        entity.locationInfo = info;
        putEntity(entity);
    }

    public void observeLocationInfoCollection() {
        // Registering twice would add duplicate collection handlers, so a second call throws.
        if (myObservingInfoCollection) {
            throw new IllegalStateException("Already observing");
        }
        LocationInfoCollection.geti().onInfoAdded.add(this::onLocationInfoAdded);
        LocationInfoCollection.geti().onInfoRemoved.add(this::onLocationInfoRemoved);
        myObservingInfoCollection = true;
    }

    /**
     * Only logs; the entity, its listener and its row stay in place until removeEntities is
     * called.
     */
    private void onLocationInfoRemoved(LocationInfo info) {
        LocationEntity entity = myEntityMap.get(info.getId());
        AppLog.logFormatted(LOG_TAG, "onLocationInfoRemoved: %s has entity %b", info.getId(), entity != null);
    }

    public LocationEntity getEntity(String locationId) {
        if (myIsMainThreadProtectionEnabled) {
            Engine.getInstance().mainThreadController.flush();
        }
        return myEntityMap.get(locationId);
    }

    public void removeEntities(List<String> locationIds) {
        // Throws off the main thread unless protection is disabled; when it is disabled and the
        // caller is off the main thread, the delete is posted to the engine handler so it always
        // starts from the main thread.
        if (myIsMainThreadProtectionEnabled && !Engine.getInstance().isMainThread()) {
            throw new RuntimeException("Not main thread");
        }
        // Ids without an entity are ignored; if none match, nothing is removed or deleted.
        List<LocationEntity> entities = new ArrayList<>(locationIds.size());
        for (int i = 0; i < locationIds.size(); i++) {
            LocationEntity entity = myEntityMap.get(locationIds.get(i));
            if (entity != null) {
                entities.add(entity);
            }
        }
        if (entities.isEmpty()) {
            return;
        }
        AppLog.logFormatted(LOG_TAG, "removeEntities: %d", entities.size());

        // Memory is updated before the delete is queued, so getEntity stops returning these
        // entities immediately, even though their rows may still exist briefly.
        for (int i = 0; i < entities.size(); i++) {
            removeEntity(entities.get(i));
        }

        if (Engine.getInstance().isMainThread()) {
            deleteEntitiesAsync(entities);
        } else {
            Engine.getInstance().getHandler().post(() -> {
                deleteEntitiesAsync(entities);
            });
        }

    }

    /**
     * Runs the DAO delete on an IOExecutorTask; the list is not used again by the caller after
     * this point.
     */
    private void deleteEntitiesAsync(List<LocationEntity> entities) {
        new IOExecutorTask() {
            @Override
            protected void doRun() {
                AppLog.logFormatted(LOG_TAG, "DeleteTask: run count %d", entities.size());
                LocationEntity[] array = new LocationEntity[entities.size()];
                entities.toArray(array);
                OptionsDatabase.geti().locationDao().delete(array);
                AppLog.logTagged(LOG_TAG, "DeleteTask: finished");
            }
        }.start();
    }

    private void removeEntity(LocationEntity entity) {
        AppLog.logFormatted(LOG_TAG, "removeEntity: %s", entity.locationId);
        myEntityMap.remove(entity.locationId);
        Listener listener = myInfoListeners.remove(entity.locationId);
        if (listener != null) {
            entity.locationInfo.onChange.remove(listener);
        }
    }

    /**
     * Keeps the one-listener-per-entity rule: a new id gets a new listener, and a different info
     * object for an existing id has the old listener moved off the old info. Re-putting the same
     * info, as onLocationInfoChanged does, changes no listener.
     */
    public void putEntity(LocationEntity entity) {
        if (myIsMainThreadProtectionEnabled && !Engine.getInstance().isMainThread()) {
            throw new RuntimeException("Not main thread");
        }
        Map<String, LocationEntity> entityMap = myEntityMap;
        boolean notExists = !entityMap.containsKey(entity.locationId);
        boolean notEqualWithinEntity = !notExists && entityMap.get(entity.locationId).locationInfo != entity.locationInfo;
        if (notEqualWithinEntity) {
            Listener listener = myInfoListeners.remove(entity.locationId);
            entityMap.get(entity.locationId).locationInfo.onChange.remove(listener);
        }

        if (notExists || notEqualWithinEntity) {
            // The listener reads entity.locationInfo when it fires, so it follows later
            // assignments to that field.
            Listener listener = event -> {
                onLocationInfoChanged(entity.locationInfo);
            };
            myInfoListeners.put(entity.locationId, listener);
            entity.locationInfo.onChange.add(listener);
        }

        entityMap.put(entity.locationId, entity);
        ObjectUtils.assertEquals(myInfoListeners.size(), myEntityMap.size());

        if (!myIsStoringToDbEnabled) {
            return;
        }

    }

    /**
     * A change for an id with no entity is treated as a broken state and throws.
     */
    private void onLocationInfoChanged(LocationInfo info) {
        if (myIsMainThreadProtectionEnabled && !Engine.getInstance().isMainThread()) {
            throw new RuntimeException("Not main thread");
        }
        AppLog.logFormatted(LOG_TAG, "onLocationInfoChanged: %s", info.getId());
        LocationEntity entity = myEntityMap.get(info.getId());
        if (entity == null) {
            throw new IllegalStateException("Entity NOT present for " + info.getId());
        }

        entity.locationInfo = info;
        putEntity(entity);

        if (!myIsStoringToDbEnabled) {
            return;
        }
        // The flag is set after putEntity and is cleared only by getEntitiesForSaving; posting the
        // deferred action leads to save.
        entity.savePending = true;
        myValidateAction.postCallback();
    }

    public void setMainThreadProtectionEnabled(boolean enabled) {
        myIsMainThreadProtectionEnabled = enabled;
    }

    /**
     * When false, save returns early and changes are no longer marked savePending.
     */
    private boolean myIsStoringToDbEnabled = true;

    public void setStoringToDbEnabled(boolean storingToDbEnabled) {
        myIsStoringToDbEnabled = storingToDbEnabled;
    }
}
