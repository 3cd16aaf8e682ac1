/*
 * Builds the list of landscape groups shown in the showcase and publishes it through LiveData as
 * LoadResult states. loadMore, on the main thread, posts loading and starts or joins the shared
 * showcase update task inside a CompositeTask. When that task finishes, onUpdateTaskFinished
 * either posts an error or queues an IO task that rebuilds items from the cached showcase and then
 * posts success. loadTask stays set while a load is in flight, which blocks overlapping loads;
 * saveGroupState writes a group's flags back to the cache.
 */
package yo.host.ui.landscape.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.AppLog;
import rs.lib.collect.CollectionUtils;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.locale.LocaleManager;
import rs.lib.task2.ThreadTask;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.host.startup.LicenseManager;
import yo.host.settings.HostDebugOptions;
import yo.host.ui.landscape.LandscapeEntry;
import yo.host.ui.landscape.LandscapeViewModel;
import yo.host.ui.landscape.event.ObservableList;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;

public class ShowcaseViewItemRepository {
    /**
     * Group count reported by the showcase; canLoadMore compares it with the number of built
     * items.
     */
    private int totalCount;

    private List<LandscapeViewModel> items = new ArrayList<>();

    private MutableLiveData<LoadResult<List<LandscapeViewModel>>> liveData = new ObservableList<>();

    private CompositeTask loadTask;

    /**
     * Runs when the shared update task finishes; its result is read as a ShowcaseWithGroups, which
     * onUpdateTaskFinished also accepts as null.
     */
    private Listener<Event> updateListener = event -> {
        TaskEvent taskEvent = (TaskEvent)event;
        ThreadTask result = (ThreadTask)taskEvent.getTypedTarget();
        ShowcaseWithGroups showcase = (ShowcaseWithGroups)result.getResult();
        onUpdateTaskFinished(showcase);
    };

    /**
     * True before the first load, after an error so the user can retry, or while fewer groups are
     * built than totalCount, e.g. 12 built of 20 reported.
     */
    public boolean canLoadMore() {
        return liveData.getValue() == null
                    || liveData.getValue().isError()
                    || items.size() < totalCount;
    }

    /**
     * Must run on the main thread and only when no load is in progress, checked both through the
     * loading state and through loadTask.
     */
    public void loadMore(int howMuch) {
        AppLog.logTagged("ShowcaseViewItemRepository", "loadMore:");
        ObjectUtils.assertMainThread();
        if (liveData.getValue() != null) {
            ObjectUtils.check(!liveData.getValue().isLoading(), "Already loading");
        }
        if (loadTask != null) {
            throw new IllegalStateException("Task already running");
        }
        liveData.setValue(LoadResult.loading());

        Task2 updateTask = YoRepository.geti().getShowcaseRepository().requestUpdateTask();
        // The listener is attached before the task may be started so its finish cannot be missed;
        // an update task already running for another caller is joined rather than restarted.
        updateTask.getOnFinishSignal().add(updateListener);

        loadTask = new CompositeTask();
        loadTask.add(updateTask);
        if (!updateTask.isRunning()) {
            updateTask.start();
        }

        loadTask.start();
    }

    private void onUpdateTaskFinished(ShowcaseWithGroups showcase) {
        ShowcaseWithGroups existingShowcase = YoRepository.geti().getShowcaseRepository().getShowcase();
        // ok is false only when neither a fresh nor a cached showcase exists; a null update with a
        // cached showcase still rebuilds from the cache.
        boolean ok = !(showcase == null && existingShowcase == null);
        AppLog.logFormatted("ShowcaseViewItemRepository", "handleUpdateTaskFinished: ok=%b", ok);
        if (showcase != null) {
            // a fresh showcase was received
            items.clear();
            totalCount = 0;
        }
        if (!ok) {
            // no showcase at all, report an error
            loadTask = null;
            liveData.setValue(LoadResult.error(null));
            return;
        }
        IOExecutorTask processTask = new IOExecutorTask() {
            @Override
            protected void doRun() {
                prepareResults();
            }

            @Override
            protected void doFinish(TaskEvent e) {
                loadTask = null;
                liveData.setValue(LoadResult.success(items));
            }
        };

        // Added to the same CompositeTask, so loadTask stays set until doFinish clears it and
        // posts the rebuilt items as success.
        loadTask.add(processTask, false, Task2.Companion.parallel());
    }

    private void prepareResults() {
        long t = System.currentTimeMillis();
        ShowcaseWithGroups showcase = YoRepository.geti().getShowcaseRepository().getShowcase();
        // A local list is built and then swapped into the field in one assignment rather than
        // filled in place.
        List<LandscapeViewModel> items = new ArrayList<>(showcase.groups.size());
        for (int i = 0; i < showcase.groups.size(); i++) {
            GroupEntity groupEntity = showcase.groups.get(i);
            LandscapeViewModel groupItem = createGroupItem(groupEntity);
            // The server order is kept in serverIndex so the sort below can keep it stable within each
            // group.
            groupItem.serverIndex = i;
            items.add(groupItem);
        }
        // New groups come first, and within the new and the not-new groups server order is kept;
        // server order A, B(new), C, D(new) sorts to B, D, A, C.
        Collections.sort(items, (a, b) -> {
            if (!a.isNew && !b.isNew) {
                return a.serverIndex - b.serverIndex;
            }
            if (a.isNew && !b.isNew) {
                return -1;
            }
            if (!a.isNew && b.isNew) {
                return 1;
            }
            return a.serverIndex - b.serverIndex;
        });
        this.items = items;
        totalCount = showcase.showcase.groupCount;

        AppLog.logFormattedIfDebug("ShowcaseViewItemRepository", "prepareResults: finished in %d ms", System.currentTimeMillis() - t);
    }

    private LandscapeViewModel createGroupItem(GroupEntity groupEntity) {
        String groupId = Long.toString(groupEntity.groupId);
        ServerGroupInfo serverInfo = groupEntity.serverInfo;
        LocalGroupInfo localInfo = groupEntity.localInfo;

        LandscapeViewModel item = new LandscapeViewModel(groupId, LocaleManager.translate(serverInfo.name));

        // The group's isPremium flag is stored in the item's loading field, and the loop below
        // reads it back as the default premium state of its landscapes.
        item.loading = serverInfo.isPremium;

        boolean isNew;

        long newThreshold = TimeUnit.DAYS.toMillis(14);
        long groupAge = System.currentTimeMillis() - localInfo.timestamp;

        // A group is new only if its local record says so and its timestamp is under 14 days old;
        // a timestamp 3 days ago gives age 259200000 ms.
        isNew = (groupAge < newThreshold) && localInfo.isNew;
        item.isNew = isNew;
        if (item.isNew) {
            item.age = groupAge;
        }

        List<LandscapeEntry> entries = new ArrayList<>();
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        Host host = Host.getInstance();
        LicenseManager licenseManager = host.getModel().getLicenseManager();
        boolean debug = HostDebugOptions.isEnabled();
        for (int i = 0; i < serverInfo.landscapes.size(); i++) {
            ServerLandscapeInfo landscapeInfo = serverInfo.landscapes.get(i);

            LandscapeEntry entry = createLandscapeItem(groupId, landscapeInfo);
            // A landscape with no own isPremium flag inherits the group's; an explicit flag wins,
            // so false on a landscape in a premium group gives false.
            entry.updated = landscapeInfo.isPremium == null && item.loading || (landscapeInfo.isPremium != null && landscapeInfo.isPremium);
            // override premium for the first item, unlocked version and debug
            if (i == 0 || debug || licenseManager.isUnlocked()) {
                entry.updated = false;
            }

            LandscapeInfo localLandscapeInfo = collection.get(entry.id);

            // Landscapes are marked new only inside groups that are not new themselves, when a
            // local copy exists with a timestamp under 14 days old; the local flag then has the
            // final say.
            entry.isNew = !item.isNew&&localLandscapeInfo!=null&&System.currentTimeMillis()-localLandscapeInfo.getTimestamp()<newThreshold;

            // take isNew from the local landscape info
            if (entry.isNew && localLandscapeInfo!=null) {
                entry.isNew = localLandscapeInfo.isNew();
            }

            entries.add(entry);
        }
        item.landscapes = entries;

        return item;
    }

    /**
     * Derives the photo and thumbnail URLs from the numeric landscape id, so id 42 resolves both
     * from the string "42".
     */
    public static LandscapeEntry createLandscapeItem(String groupId, ServerLandscapeInfo landscape) {
        String thumbId = Integer.toString(landscape.id);
        String url = LandscapeServer.resolvePhotoLandscapeUrl(thumbId);

        LandscapeEntry item = new LandscapeEntry(groupId, url);
        item.name = landscape.name;
        item.showTitle = false;

        String thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(thumbId);
        if (BuildFlags.traceThumbnail) {
        }
        item.thumbnailUrl = thumbnailUrl;
        item.downloads = landscape.downloads;
        if (BuildFlags.traceThumbnail) {
        }
        // Download counts are shown only for the group whose id is "13", compared ignoring case.
        item.showDownloads = "13".equalsIgnoreCase(groupId);

        item.hasNightView = landscape.views != null && Arrays.binarySearch(landscape.views, LandscapeViewInfo.ID_NIGHT) >= 0;
        return item;
    }

    /**
     * Changes the in-memory GroupEntity first and persists it afterwards on a background IO task,
     * so readers of the cached showcase see the new flags at once.
     */
    public void saveGroupState(LandscapeViewModel item) {
        ShowcaseWithGroups showcase = YoRepository.geti().getShowcaseRepository().getShowcase();

        try {
            // A non-numeric categoryId is logged and the save is skipped.
            int groupId = Integer.parseInt(item.categoryId);
            GroupEntity group = CollectionUtils.find(showcase.groups, new CollectionUtils.Predicate<GroupEntity>() {
                @Override
                protected boolean condition() {
                    return item.groupId == groupId;
                }
            });
            if (group != null) {
                group.localInfo.isNew = item.isNew;
                group.localInfo.isNotified = true;

                IOExecutorTask task = new IOExecutorTask() {
                    @Override
                    protected void doRun() {
                        YoRepository.geti().getShowcaseRepository().update(group);
                    }
                };
                task.start();
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public LiveData<LoadResult<List<LandscapeViewModel>>> getItemsLiveData() {
        return liveData;
    }
}
