/*
 * Takes the engine context when constructed. doRun returns early if the weather folder does not
 * exist; otherwise it lists files ending in ".json" and compares each one's lastModified against
 * the current time.
 */
package yo.lib.model.weather.cache;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;

import rs.lib.AppLog;
import rs.lib.Engine;

import yo.lib.model.location.database.IOExecutorTask;

/**
 * Scans the weather cache folder and logs json files older than seven days.
 */
public class WeatherCachePurgeTask extends IOExecutorTask {
	private static final String LOG_TAG = "WeatherCachePurgeTask";
	private Context myContext = Engine.getInstance().getContext();

	@Override
	protected void doRun() {
		AppLog.logFormattedIfDebug(LOG_TAG, "doRun");
		File folder = WeatherCache.getCacheDir(myContext);
		if (!folder.exists()) {
			return;
		}
		FilenameFilter jsonFilter = (dir, name) -> name.endsWith(".json");
		File[] list = folder.listFiles(jsonFilter);
		AppLog.logFormatted(LOG_TAG, "run: %d files found", list.length);
		for (int i = 0; i < list.length; i++) {
			File file = list[i];
			// Seven days is 604,800,000 ms, which fits in an int; matching files are only logged
			// here.
			if (System.currentTimeMillis() - file.lastModified() > 7 * 24 * 60 * 60 * 1000) {
				AppLog.logFormatted(LOG_TAG, "run: removing %s", file.getName());
			}
		}
	}
}
