/*
 * Writes a batch of LocationInfo objects to the options database as LocationEntity rows. doStart
 * first pairs each info with its stored entity, or a new one keyed by the location id, and clears
 * savePending on it. It then calls super.doStart. doRun inserts all the prepared entities in one
 * insertAll call, so it relies on doStart having filled myEntities first.
 */
package yo.lib.model.location;

import java.util.List;

import rs.lib.AppLog;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.model.location.database.LocationEntity;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.repository.YoRepository;

public class LocationInfoSaveTask extends IOExecutorTask {
    private static final String LOG_TAG = "LocationInfoSaveTask";
    private final List<LocationInfo> myInfos;
    private LocationEntity[] myEntities;

    public LocationInfoSaveTask(List<LocationInfo> infos) {
        myInfos = infos;
    }

    @Override
    protected void doStart() {
        prepareEntitiesToSave();
        super.doStart();
    }

    private void prepareEntitiesToSave() {
        LocationEntity[] entities = new LocationEntity[myInfos.size()];
        LocationRepository locationRepository = YoRepository.geti().getLocationRepository();
        for (int i = 0; i < myInfos.size(); i++) {
            LocationInfo locationInfo = myInfos.get(i);
            // Reusing the repository's existing entity keeps that row's other fields and replaces
            // only the info and the pending flag.
            LocationEntity entity = locationRepository.getEntity(locationInfo.getId());
            if (entity == null) {
                entity = new LocationEntity();
                entity.locationId = locationInfo.getId();
            }
            entity.locationInfo = locationInfo;
            entity.savePending = false;
            entities[i] = entity;
        }
        myEntities = entities;
    }

    @Override
    protected void doRun() {
        AppLog.logFormatted(LOG_TAG, "run: entities count %d", myInfos.size());
        OptionsDatabase.geti().locationDao().insertAll(myEntities);
        AppLog.logTagged(LOG_TAG, "run: finished");
    }
}
