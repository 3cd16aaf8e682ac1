/*
 * Loads one weather record from its JSON cache file in two steps: a disk load on the IO executor,
 * then, only if JSON was read, a second IO task that builds a record for the request and fills it
 * from that JSON. A missing file is skipped, which leaves getRecord null. The path follows
 * WeatherCache's file naming, using the request's resolved provider id.
 */
package yo.lib.model.weather.cache;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.task.CompositeTask;
import rs.lib.json.JsonDiskLoadTask;

import yo.lib.model.location.database.IOExecutor;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.model.weather.WeatherLoadFromCacheTask;
import yo.lib.model.weather.WeatherRequest;

public class WeatherCacheFileLoadTask extends CompositeTask {

	private final String myPath;
	private WeatherCacheRecord myRecord;

	public WeatherCacheFileLoadTask(WeatherRequest request) {
		myPath = buildFilePath(request);
		File cacheFile = new File(myPath);
		JsonDiskLoadTask loadTask = new JsonDiskLoadTask(cacheFile);
		loadTask.setSkipIfMissing(true);
		loadTask.setExecutor(IOExecutor.geti().getExecutor());
		// Runs after the disk load finishes; the parse task is added to this composite from here,
		// so it follows the load.
		loadTask.getOnFinishSignal().add(event -> {
			// load complete
			JSONObject json = loadTask.getJson();
			if (json == null) {
				return;
			}
			IOExecutorTask ioTask = new IOExecutorTask() {
				@Override
				protected void doRun() {
					WeatherCacheRecord record = WeatherLoadFromCacheTask.buildCacheRecord(request);
					record.readJson(json);
					myRecord = record;
				}
			};
			AppLog.log("WeatherCacheFileLoadTask.loadTask.onFinishSignal(), myPath=" + myPath);
			add(ioTask);
		});
		add(loadTask);
	}

	private static String buildFilePath(WeatherRequest request) {
		String cacheFilePostfix = WeatherCache.createCacheFileName(request.getLocationId(), request.getRequestId(), request.resolveServerProviderId());
		Context context = Engine.getInstance().getContext();
		return new File(WeatherCache.getCacheDir(context), cacheFilePostfix).getAbsolutePath();
	}

	public WeatherCacheRecord getRecord() {
		return myRecord;
	}

	public String getPath() {
		return myPath;
	}
}
