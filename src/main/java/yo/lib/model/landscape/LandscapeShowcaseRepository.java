/*
 * Holds the in-memory showcase with its groups, plus a map from server landscape id to server
 * landscape info built from it. Data enters either by reading the options database or through save
 * from the update task, and each path rebuilds the map. requestUpdateTask must run on the main
 * thread, while save and both update methods must run off it. At most one CheckShowcaseVersionTask
 * is held at a time, and its finish callback clears that slot.
 */
package yo.lib.model.landscape;

import java.util.HashMap;
import java.util.Map;

import rs.lib.AppLog;
import rs.lib.task2.ThreadTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.util.ObjectUtils;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.landscape.cache.ShowcaseEntity;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;

public class LandscapeShowcaseRepository {
	private static final String LOG_TAG = "LandscapeShowcaseRepository";
	public static boolean sIsEnabled = true;

	private ShowcaseWithGroups myShowcase;
	private ThreadTask<ShowcaseWithGroups> myUpdateTask;
	/**
	 * Clearing the slot lets the next requestUpdateTask create a new task.
	 */
	private Task2.OnFinishListener onUpdateTaskFinished = new Task2.OnFinishListener() {
		@Override
		public void onFinish(TaskEvent event) {
			myUpdateTask = null;
		}
	};
	// server landscape id to server info
	private Map<String, ServerLandscapeInfo> myLandscapeMap = new HashMap<>();

	/**
	 * Reads the database only while nothing is cached; if no showcase is stored it stays null and
	 * the next call reads again.
	 */
	public synchronized ShowcaseWithGroups retrieveShowcase() {
		if (getShowcase() != null) {
			return getShowcase();
		}

		readFromDatabase();
		return getShowcase();
	}

	public void readFromDatabase() {
		long t = System.currentTimeMillis();
		OptionsDatabase database = OptionsDatabase.geti();
		ShowcaseDao dao = database.showcaseDao();
		// May be null when no showcase is stored; updateLandscapeMap then leaves the map empty.
		myShowcase = dao.getShowcaseWithGroups();
		updateLandscapeMap();

		AppLog.logFormattedIfDebug(LOG_TAG, "readFromDatabase: finished in %d ms", System.currentTimeMillis() - t);
	}

	public ThreadTask<ShowcaseWithGroups> requestUpdateTask() {
		ObjectUtils.assertMainThread();
		AppLog.logTagged(LOG_TAG, "requestUpdateTask");
		// A running task is shared with every caller, but a held task that reports not running
		// throws instead of being replaced.
		if (myUpdateTask != null) {
			if (myUpdateTask.isRunning()) {
				return myUpdateTask;
			}
			throw new IllegalStateException("UpdateTask is running unexpectedly");
		}

		// The task is only created here; the caller has to start it.
		myUpdateTask = new CheckShowcaseVersionTask(this);
		myUpdateTask.setOnFinishCallback(onUpdateTaskFinished);
		return myUpdateTask;
	}

	/**
	 * Expects the short numeric id as a decimal string, matching the Long.toString keys in
	 * updateLandscapeMap.
	 */
	public ServerLandscapeInfo getLandscapeInfo(String id) {
		return myLandscapeMap.get(id);
	}

	public ShowcaseWithGroups getShowcase() {
		return myShowcase;
	}

	public void save(ShowcaseWithGroups showcase) {
		ObjectUtils.assertNotMainThread();
		AppLog.logFormatted(LOG_TAG, "saveShowcase: %s", showcase);
		// Memory and the map are switched before the transaction, so they hold the new showcase
		// even if the write fails.
		myShowcase = showcase;
		updateLandscapeMap();
		OptionsDatabase database = OptionsDatabase.geti();
		ShowcaseDao dao = database.showcaseDao();
		// Delete-then-insert inside one transaction, so the stored showcase and groups are
		// replaced as a whole.
		database.runInTransaction(() -> {
			dao.deleteAll();
			dao.insertAll(myShowcase.showcase);
			GroupEntity[] groups = new GroupEntity[myShowcase.groups.size()];
			myShowcase.groups.toArray(groups);
			dao.insertAll(groups);
		});
	}

	private void updateLandscapeMap() {
		// Clearing first makes a null showcase leave an empty map; an id listed in several groups
		// keeps the info from the last group.
		myLandscapeMap.clear();
		if (myShowcase == null) {
			return;
		}
		for (int i = 0; i < myShowcase.groups.size(); i++) {
			GroupEntity group = myShowcase.groups.get(i);
			for (int j = 0; j < group.serverInfo.landscapes.size(); j++) {
				ServerLandscapeInfo landscape = group.serverInfo.landscapes.get(j);
				myLandscapeMap.put(Long.toString(landscape.id), landscape);
			}
		}
		AppLog.logFormattedIfDebug(LOG_TAG, "updateLandscapeMap: size %d", myLandscapeMap.size());
	}

	/**
	 * Writes only the showcase row; CheckShowcaseVersionTask uses it when a confirmed version
	 * needs just a new check time.
	 */
	public void update(ShowcaseEntity showcaseEntity) {
		AppLog.logFormatted(LOG_TAG, "update: %s", showcaseEntity);
		ObjectUtils.assertNotMainThread();
		OptionsDatabase database = OptionsDatabase.geti();
		ShowcaseDao dao = database.showcaseDao();
		dao.update(showcaseEntity);
	}

	public void update(GroupEntity group) {
		AppLog.logFormatted(LOG_TAG, "update: %s", group);
		ObjectUtils.assertNotMainThread();
		OptionsDatabase database = OptionsDatabase.geti();
		ShowcaseDao dao = database.showcaseDao();
		dao.update(group);
	}
}
