/*
 * Loads the cached weather record for a request, first from WeatherManager's in-memory cache and,
 * if it is not there, from its JSON file on disk. A JsonDiskLoadTask reads the file, and an
 * IOExecutorTask turns the JSON into a record; onRecordTaskFinish then stores the result in the
 * in-memory cache and finishes. WeatherLoadTask also calls buildCacheRecord to create an empty
 * record of the right type.
 */
package yo.lib.model.weather;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.json.JsonDiskLoadTask;
import rs.lib.Engine;

import yo.lib.model.location.database.IOExecutor;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.CurrentWeatherRecord;
import yo.lib.model.weather.model.ForecastWeatherRecord;

public class WeatherLoadFromCacheTask extends Task2 {
    private Context myContext = Engine.getInstance().getContext();
    private WeatherCacheRecord myCacheRecord;
    private WeatherRequest myRequest;

    public WeatherLoadFromCacheTask(WeatherRequest request) {
        setThreadController(Engine.getInstance().mainThreadController);
        // A null request id would break both the file name and the switch in buildCacheRecord, so
        // it is rejected up front.
        if (request.getRequestId() == null) {
            throw new IllegalStateException("requestId is null");
        }
        setName("WeatherLoadFromCacheTask, request=" + request.getRequestId());
        setMyLabel("Updating weather");
        this.myRequest = request;
        WeatherCacheRecord record = WeatherManager.geti().getCache().getRecord(this.myRequest, false);
        if (record != null) {
            this.myCacheRecord = record;
        }
    }

    @Override
    protected boolean doNeed() {
        // The task only needs to run when the constructor found no record in memory; otherwise
        // getRecord already returns it.
        return this.myCacheRecord == null;
    }

    @Override
    protected void doStart() {
        String location = this.myRequest.getLocationId();
        String requestId = this.myRequest.getRequestId();
        File file = new File(WeatherCache.getCacheDir(this.myContext), WeatherCache.createCacheFileName(location, requestId, this.myRequest.resolveServerProviderId()));
        final JsonDiskLoadTask task = new JsonDiskLoadTask(file);
        // An absent cache file is expected here; the finish handler treats null JSON the same way
        // as no file.
        task.setSkipIfMissing(true);
        task.setExecutor(IOExecutor.geti().getExecutor());
        task.getOnFinishSignal().addOnce(event -> {
            JSONObject json = task.getJson();
            if (json == null) {
                WeatherLoadFromCacheTask.this.onRecordTaskFinish();
            } else {
                new IOExecutorTask() {
                    @Override
                    protected void doRun() {
                        WeatherCacheRecord record = WeatherLoadFromCacheTask.buildCacheRecord(WeatherLoadFromCacheTask.this.myRequest);
                        record.readJson(json);
                        WeatherLoadFromCacheTask.this.myCacheRecord = record;
                    }

                    @Override
                    protected void doFinish(TaskEvent event) {
                        WeatherLoadFromCacheTask.this.onRecordTaskFinish();
                    }
                }.start();
            }
        });
        task.start();
    }

    private void onRecordTaskFinish() {
        // A cancelled task does nothing here and so never calls done().
        if (!isCancelled()) {
            WeatherCache cache = WeatherManager.geti().getCache();
            // Another task may have filled the in-memory cache while this one read the disk; in
            // that case the existing entry is kept and the record just read is dropped.
            WeatherCacheRecord cachedRecord = cache.getRecord(this.myRequest, false);
            if (cachedRecord != null) {
                this.myCacheRecord = cachedRecord;
                done();
                return;
            }
            if (this.myCacheRecord == null) {
                // When no file existed, an empty record is built, so the cache always gets an
                // entry and getRecord is not null after done().
                this.myCacheRecord = buildCacheRecord(this.myRequest);
            }
            cache.putRecord(this.myCacheRecord);
            done();
        }
    }

    public static WeatherCacheRecord buildCacheRecord(WeatherRequest request) {
        String locationId = request.getLocationId();
        String requestId = request.getRequestId();
        String providerId = request.resolveServerProviderId();
        WeatherCacheRecord cacheRecord;
        // nowcasting shares ForecastWeatherRecord with forecast; any other id throws.
        switch (request.getRequestId()) {
            case "current":
                cacheRecord = new CurrentWeatherRecord(locationId, requestId, providerId);
                break;
            case "forecast":
                cacheRecord = new ForecastWeatherRecord(locationId, requestId, providerId);
                break;
            case "nowcasting":
                cacheRecord = new ForecastWeatherRecord(locationId, requestId, providerId);
                break;
            default:
                throw new IllegalArgumentException("Unknown request id " + request.getRequestId());
        }
        return cacheRecord;
    }

    public WeatherCacheRecord getRecord() {
        return this.myCacheRecord;
    }

    public WeatherRequest getRequest() {
        return this.myRequest;
    }
}
