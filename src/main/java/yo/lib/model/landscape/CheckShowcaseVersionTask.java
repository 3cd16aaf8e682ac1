/*
 * Checks on a worker thread whether the cached landscape showcase matches the server, and
 * downloads and stores a fresh one when it does not. doStart takes the repository's in-memory
 * showcase. doRun falls back to the database, asks for the server version only when the check
 * interval has passed, and fetches the full showcase when the version differs, the check fails or
 * nothing is cached. update merges the server groups into the cache and queues unknown landscapes
 * in myNewItemMap. doFinish later adds those queued landscapes to the shared
 * LandscapeInfoCollection and marks the ones flagged as new.
 */
package yo.lib.model.landscape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.task2.ThreadTask;
import rs.lib.collect.CollectionUtils;
import rs.lib.core.BuildFlags;
import rs.lib.task.TaskEvent;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.api.ShowcaseWebClient;
import yo.lib.model.landscape.api.model.ServerGroupInfo;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.api.model.ServerShowcaseInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.ShowcaseEntity;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;
import yo.lib.model.server.LandscapeServer;

public class CheckShowcaseVersionTask extends ThreadTask<ShowcaseWithGroups> {
	public static final String LOG_TAG = "CheckShowcaseVersionTask";
	/**
	 * These two codes set isFirstLoad on a freshly created cache. With both at their default 0, 0
	 * >= 0 gives true, so nothing from a first download is flagged as new.
	 */
	public static int ourInstallVersionCode = 0;
	public static int ourShowcaseIntroductionVersionCode = 0;

	/**
	 * Pairs a LandscapeInfo built for a landscape not yet in the collection with whether it should
	 * be shown as new when it is added.
	 */
	private static class NewItem {
		public LandscapeInfo info;
		public boolean isNew;
	}

	private ShowcaseWithGroups myShowcase;
	private boolean myIsTestingDelay = false;
	private final ShowcaseWebClient myShowcaseWebClient = new ShowcaseWebClient();
	/**
	 * Keyed by the full landscape id. update fills it during the run and doFinish empties it, so
	 * each landscape is queued at most once per task.
	 */
	private Map<String, NewItem> myNewItemMap = new HashMap<>();
	private final LandscapeShowcaseRepository myRepository;

	public CheckShowcaseVersionTask(LandscapeShowcaseRepository repository) {
		myRepository = repository;
	}

	@Override
	protected void doStart() {
		// A showcase already loaded by the repository is reused so that the database read in doRun
		// can be skipped. It is taken before the thread starts, which reads it.
		if (myShowcase == null) {
			myShowcase = myRepository.getShowcase();
		}
		super.doStart();
	}

	@Override
	protected void doRun() {
		AppLog.logTagged(LOG_TAG, "run");
		delayTest();

		if (myShowcase == null) {
			myRepository.readFromDatabase();
			myShowcase = myRepository.getShowcase();
		}
		// False means neither the repository nor the database had a showcase, so the server is the
		// only source.
		boolean hasMinimumDbData = myShowcase != null;
		if (hasMinimumDbData) {
			AppLog.logFormatted(LOG_TAG, "run: cache records %d, total=%d",
					myShowcase.groups.size(), myShowcase.showcase.groupCount);
		}

		// version check
		boolean needVersionInfo = isTimeForVersionCheck() && hasMinimumDbData;
		// Stays null both when the check is skipped and when the request fails; needVersionInfo
		// tells these two cases apart below.
		ServerShowcaseInfo versionInfo = null;
		if (needVersionInfo) {
			versionInfo = requestVersion();
		}
		boolean versionOk;
		if (versionInfo != null) {
			// The server timestamp is parsed and compared with the stored update time. Any
			// difference counts as outdated and forces the full download below.
			versionOk = ShowcaseWithGroups.getTimeFromString(versionInfo.versionTimestamp) == myShowcase.getVersionUpdateTime();
			AppLog.logFormatted(LOG_TAG, "run: versionOk=%b", versionOk);
		} else {
			// no check required counts as ok, a failed check does not
			// if no db data then we go to the next step and load data anyway
			versionOk = !needVersionInfo;
		}

		// True here only when a version check succeeded and confirmed the cache. For example:
		// cache present, check due, timestamps equal gives true with no full download.
		boolean gotDataFromServer = versionOk && hasMinimumDbData && versionInfo != null;

		// showcase info
		ServerShowcaseInfo serverShowcase = null;
		// Reached on a version mismatch, on a failed version check (needVersionInfo true with
		// versionInfo null gives versionOk false), or when there is no cache.
		if (!versionOk || !hasMinimumDbData) {
			AppLog.logFormattedIfDebug(LOG_TAG, "run: getting from server ...");
			serverShowcase = myShowcaseWebClient.getShowcase();
			if (serverShowcase == null) {
				AppLog.logTagged(LOG_TAG, "run: ERROR getting showcase");
			} else {
				AppLog.logFormattedIfDebug(LOG_TAG, "run: arrived %d groups", serverShowcase.groups.size());
				gotDataFromServer = true;
			}
		}

		if (serverShowcase != null) {
			if (myShowcase == null) {
				AppLog.logFormattedIfDebug(LOG_TAG, "loadMore: creating cache ...");
				myShowcase = new ShowcaseWithGroups();
				myShowcase.showcase = new ShowcaseEntity();
				// isFirstLoad on a new cache stops update from flagging groups and landscapes as
				// new.
				myShowcase.showcase.isFirstLoad = ourInstallVersionCode >= ourShowcaseIntroductionVersionCode;
				myShowcase.groups = new ArrayList<>();
			}
			if (!versionOk) {
				myShowcase.showcase.isFirstLoad = false; // all new group are new now
			}

			update(myShowcase, serverShowcase);
		}

		boolean needSave = serverShowcase != null;
		if (gotDataFromServer) {
			// Recording the check time restarts the interval that isTimeForVersionCheck measures.
			myShowcase.showcase.versionCheckTimestamp = System.currentTimeMillis();
			// A full save also writes the showcase entity, so the separate entity update is needed
			// only when the version was merely confirmed.
			if (!needSave) {
				myRepository.update(myShowcase.showcase);
			}
		}

		// When a cache exists but nothing new was downloaded, the task ends with no error and
		// without setting a result.
		if (!hasMinimumDbData && serverShowcase == null) {
			finishWithError(new TaskError("error", "Problem getting showcase"));
		} else if (needSave) {
			myRepository.save(myShowcase);
			setResult(myShowcase);
		}
	}

	/**
	 * Rebuilds showcase.groups in server order. Cached groups the server no longer lists are
	 * dropped, and matched groups keep their previous localInfo.
	 */
	private void update(ShowcaseWithGroups showcase, ServerShowcaseInfo serverShowcase) {
		long t = System.currentTimeMillis();

		showcase.showcase.versionTimestamp = serverShowcase.versionTimestamp;
		showcase.showcase.groupCount = serverShowcase.totalGroupCount;

		List<GroupEntity> oldGroups = showcase.groups;
		showcase.groups = new ArrayList<>();

		long now = System.currentTimeMillis();
		List<ServerGroupInfo> groups = serverShowcase.groups;
		for (int i = 0; i < groups.size(); i++) {
			ServerGroupInfo serverGroup = groups.get(i);
			// Linear search by group id over the old list, so the merge costs groups × old groups
			// comparisons.
			int oldGroupIndex = CollectionUtils.indexOf(oldGroups, new CollectionUtils.Predicate<GroupEntity>() {
				@Override
				protected boolean condition() {
					return item.groupId == serverGroup.id;
				}
			});

			boolean isNewGroup = oldGroupIndex == -1;
			GroupEntity group = ShowcaseWithGroups.convertToGroupEntity(serverGroup, showcase.showcase.id);
			// On a first load new groups keep the defaults from convertToGroupEntity instead of
			// being flagged new.
			if (isNewGroup && !showcase.showcase.isFirstLoad) {
				group.localInfo.timestamp = now;
				group.localInfo.isNew = true;
				group.localInfo.isNotified = false;
				AppLog.logFormatted(LOG_TAG, "update: new group %s", serverGroup.id);
			}
			if (!isNewGroup) {
				// Carries over the local new/notified state so a refresh does not reset it.
				group.localInfo = oldGroups.get(oldGroupIndex).localInfo;
			}

			LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
			List<ServerLandscapeInfo> landscapes = group.serverInfo.landscapes;
			if (landscapes == null) {
				throw new IllegalStateException("landscapes are null");
			}
			for (int j = 0; j < landscapes.size(); j++) {
				// The repository map is keyed by the short numeric id, while the collection and
				// myNewItemMap use the resolved full id.
				String landscapeId = Long.toString(landscapes.get(j).id);
				String fullLandscapeId = LandscapeServer.resolvePhotoLandscapeUrl(landscapeId);
				LandscapeInfo info = collection.get(fullLandscapeId);
				// Skips landscapes already in the collection or already queued from an earlier
				// group in this run.
				if (info == null && !myNewItemMap.containsKey(fullLandscapeId)) {
					NewItem newItem = new NewItem();
					newItem.info = new LandscapeInfo(fullLandscapeId, Engine.getInstance().mainThreadController);
					// getLandscapeInfo still reflects the previous showcase because save runs only
					// after update, so a landscape counts as new only when it is absent from the
					// old data, sits in a known group and this is not a first load.
					if (!isNewGroup && !showcase.showcase.isFirstLoad && myRepository.getLandscapeInfo(landscapeId) == null) {
						AppLog.logFormatted(LOG_TAG, "update: new landscape %s", landscapeId);
						newItem.isNew = true;
					}
					myNewItemMap.put(fullLandscapeId, newItem);
				}
			}

			showcase.groups.add(group);
		}

		AppLog.logFormatted(LOG_TAG, "upadate: finished in %d ms", System.currentTimeMillis() - t);
	}

	/**
	 * Moves the queued infos into the collection; the count logged afterwards is the number
	 * actually added.
	 */
	@Override
	protected void doFinish(TaskEvent event) {
		if (myNewItemMap.isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		Iterator<NewItem> it = myNewItemMap.values().iterator();
		while (it.hasNext()) {
			NewItem newItem = it.next();
			LandscapeInfo next = newItem.info;
			// An info the collection already holds at this point is dropped, so the existing
			// object is kept and is not counted.
			if (collection.contains(next)) {
				it.remove();
				continue;
			}
			collection.put(next);
			if (newItem.isNew) {
				next.setNew(true);
				next.setNotified(false);
				next.setTimestamp(now);
			}
		}
		AppLog.logFormatted(LOG_TAG, "doFinish: %d LandscapeInfo added", myNewItemMap.size());
		myNewItemMap.clear();
	}

	private void finishWithError(final TaskError error) {
		// errorFinish is posted to the task's thread controller instead of being called from the
		// worker thread; the lambda returns null only to satisfy its type.
		getThreadController().callSoon(() -> { errorFinish(error); return null; });
	}

	private void delayTest() {
		// Sleeps 10 s only when myIsTestingDelay is set; an interruption is printed and the run
		// continues.
		if (myIsTestingDelay) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null on a failed request, which doRun treats as a failed version check.
	 */
	private ServerShowcaseInfo requestVersion() {
		AppLog.logFormattedIfDebug(LOG_TAG, "getting version from server");
		ServerShowcaseInfo showcaseInfo = myShowcaseWebClient.getShowcaseVersion();
		if (showcaseInfo == null) {
			AppLog.logTagged(LOG_TAG, "run: ERROR getting version");
		}
		return showcaseInfo;
	}

	/**
	 * The interval is 10 s when logging is enabled and one day otherwise. Example: last check at
	 * 09:00, now 08:59 the next day gives 23 h 59 min, not more than a day, so false. With no
	 * showcase the result is always false.
	 */
	private final boolean isTimeForVersionCheck() {
		long permissibleInterval;
		if (BuildFlags.loggingEnabled) {
			permissibleInterval = TimeUnit.SECONDS.toMillis(10);
		} else {
			permissibleInterval = TimeUnit.DAYS.toMillis(1);
		}
		return myShowcase != null ? System.currentTimeMillis() - myShowcase.showcase.versionCheckTimestamp > permissibleInterval : false;
	}
}
