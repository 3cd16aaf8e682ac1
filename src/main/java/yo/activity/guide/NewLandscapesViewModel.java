/*
 * Builds the list of new, not yet notified landscapes for the new-landscapes dialog and marks them
 * notified once the screen is left. refreshShowcase fills landscapeItems, directly when the
 * showcase is cached and on an IO task otherwise. composeItemList turns each new, unnotified,
 * non-empty group into its own category and gathers single new landscapes from the other groups
 * into a leading "newww" category, remembering what it listed in a PendingChanges. onCleared or
 * onExit then applies those changes: landscape infos are flagged and applied, groups are flagged
 * and the showcase is saved on an IO task. Selections reach the guide through selectedLandscape.
 */
package yo.activity.guide;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.collect.CollectionUtils;
import rs.lib.locale.LocaleManager;

import yo.host.ui.landscape.LandscapeEntry;
import yo.host.ui.landscape.LandscapeViewModel;
import yo.host.ui.landscape.event.ObservableList;
import yo.host.ui.landscape.repository.ShowcaseViewItemRepository;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;

public class NewLandscapesViewModel extends ViewModel {
    /**
     * Items listed by the last composeItemList call that found anything. applyPendingChanges
     * consumes and nulls it, so each set of marks is written at most once.
     */
    private PendingChanges myPendingChanges;
    public void refreshShowcase() {
        ShowcaseWithGroups landscapes = YoRepository.geti().getShowcaseRepository().getShowcase();
        if (landscapes != null) {
            landscapeItems.setValue(composeItemList());
        } else {
            // The showcase is not cached yet, so it is fetched on an IO task and the list is
            // delivered with postValue, the LiveData call meant for use off the main thread.
            IOExecutorTask.execute(()-> {
                YoRepository.geti().getShowcaseRepository().retrieveShowcase();
                landscapeItems.postValue(composeItemList());
            });
        }
    }

    public List<LandscapeViewModel> composeItemList() {
        long t = System.currentTimeMillis();
        List<LandscapeViewModel> landscapeViewModels = new ArrayList<>();
        LandscapeViewModel newCategory = new LandscapeViewModel("newww", LocaleManager.translate("Landscapes"));
        newCategory.landscapes = new ArrayList<>();
        ShowcaseWithGroups landscapes = YoRepository.geti().getShowcaseRepository().retrieveShowcase();
        LandscapeInfoCollection landscapeInfoCollection = LandscapeInfoCollection.geti();
        PendingChanges pendingChanges = new PendingChanges();
        AppLog.logFormatted("NewLandscapeViewModel", "composeItemList: processing %d groups", landscapes.groups.size());
        for (int i = 0; i < landscapes.groups.size(); i++) {
            GroupEntity group = landscapes.groups.get(i);
            LocalGroupInfo localGroupInfo = group.localInfo;
            // The group id, as a decimal string, becomes the category id of that group's entries.
            String categoryName = Long.toString(group.groupId);
            // A whole group becomes its own category only when it is new, not yet notified and has
            // landscapes. Otherwise its landscapes are checked one by one.
            if (localGroupInfo.isNew && !localGroupInfo.isNotified && !group.serverInfo.landscapes.isEmpty()) {
                LandscapeViewModel landscapeViewModel = new LandscapeViewModel(categoryName, LocaleManager.translate(group.serverInfo.name));
                landscapeViewModel.landscapes = buildLandscapeItems(categoryName, group.serverInfo.landscapes);
                landscapeViewModels.add(landscapeViewModel);
                pendingChanges.newGroups.add(group);
            } else {
                List<LandscapeEntry> newLandscapes = new ArrayList<>();
                for (int j = 0; j < group.serverInfo.landscapes.size(); j++) {
                    ServerLandscapeInfo landscapeInfo = group.serverInfo.landscapes.get(j);
                    // Each landscape is looked up by the photo landscape URL built from its
                    // numeric id. Unknown, not new or already notified landscapes are skipped.
                    LandscapeInfo info = landscapeInfoCollection.get(LandscapeServer.resolvePhotoLandscapeUrl(Integer.toString(landscapeInfo.id)));
                    if (info == null || !info.isNew() || info.isNotified()) continue;
                    // Single new landscapes all get the "newww" category id, so they end up
                    // together in one category.
                    newLandscapes.add(ShowcaseViewItemRepository.createLandscapeItem("newww", landscapeInfo));
                    pendingChanges.newLandscapeInfos.add(info);
                }
                if (!newLandscapes.isEmpty()) {
                    newCategory.landscapes.addAll(newLandscapes);
                }
            }
        }

        if (!newCategory.landscapes.isEmpty()) {
            // The mixed category goes first. For example, two new groups plus three single new
            // landscapes give newww(3), group A, group B.
            landscapeViewModels.add(0, newCategory);
        }

        AppLog.logFormatted("NewLandscapeViewModel", "composeItemList: finished in %d ms, landscapes=%d, categories %d",
            System.currentTimeMillis() - t, newCategory.landscapes.size(), landscapeViewModels.size());

        // A scan that found nothing keeps any earlier pending changes instead of replacing them
        // with an empty set.
        if (!pendingChanges.isEmpty()) {
            myPendingChanges = pendingChanges;
        }
        return landscapeViewModels;
    }

    /**
     * Runs when the ViewModel is cleared. onExit lets the screen apply the marks earlier, and the
     * null reset in applyPendingChanges prevents a second write.
     */
    public void onCleared() {
        applyPendingChanges();
    }

    public void onExit() {
        applyPendingChanges();
    }

    private void applyPendingChanges() {
        if (myPendingChanges != null) {
            markInfosNotified(myPendingChanges.newLandscapeInfos);
            markGroupsNotified(myPendingChanges.newGroups);
            myPendingChanges = null;
        }
    }

    /**
     * Each info is flagged and applied one at a time on the calling thread.
     */
    private void markInfosNotified(List<LandscapeInfo> infos) {
        if (infos.isEmpty()) return;
        long t = System.currentTimeMillis();
        for (int i = 0; i < infos.size(); i++) {
            LandscapeInfo info = infos.get(i);
            info.setNotified(true);
            info.apply();
        }
        AppLog.logFormatted("NewLandscapeViewModel", "updateLandscapeInfos: items %d in %d ms", infos.size(), System.currentTimeMillis() - t);
    }

    /**
     * Flags a group only if its id is still found among the cached showcase's groups, then saves
     * that showcase on an IO task.
     */
    private void markGroupsNotified(List<GroupEntity> groups) {
        if (groups.isEmpty()) return;
        long t = System.currentTimeMillis();
        LandscapeShowcaseRepository landscapeShowcaseRepository = YoRepository.geti().getShowcaseRepository();
        ShowcaseWithGroups showcase = landscapeShowcaseRepository.getShowcase();
        for (int i = 0; i < groups.size(); i++) {
            GroupEntity group = groups.get(i);
            int found = CollectionUtils.indexOf(showcase.groups, new CollectionUtils.Predicate<GroupEntity>() {
                @Override
                protected boolean condition() {
                    return ((GroupEntity) item).id == group.id;
                }
            });
            if (found != -1) {
                group.localInfo.isNotified = true;
            }
        }
        AppLog.logFormatted("NewLandscapeViewModel", "updateGroups: items %d in %d ms", groups.size(), System.currentTimeMillis() - t);
        new IOExecutorTask() {
            @Override
            protected void doRun() {
                landscapeShowcaseRepository.save(showcase);
            }
        }.start();
    }

    public LiveData<LandscapeEntry> getSelectedLandscape() {
        return selectedLandscape;
    }

    public LiveData<List<LandscapeViewModel>> getLandscapeItems() {
        return landscapeItems;
    }

    public void setSelectedLandscape(LandscapeEntry landscape) {
        selectedLandscape.setValue(landscape);
    }

    /**
     * Returns the id of the first landscape of the first category, skipping a leading "newww"
     * category when another follows. For example, [newww, 42] gives the first landscape of 42,
     * [newww] alone gives its own first landscape, and an empty or unset list gives null.
     */
    public String getSelectedLandscapeId() {
        List<LandscapeViewModel> items = landscapeItems.getValue();
        if (items == null || items.size() == 0) {
            return null;
        }
        LandscapeViewModel first = items.get(0);
        // && binds tighter than ||, so this is true for a lone "newww" entry or for any first
        // entry that is not "newww".
        boolean firstIsNew = first.categoryId.equals("newww") && items.size() == 1 || !first.categoryId.equals("newww");
        return firstIsNew ? first.landscapes.get(0).id : items.get(1).landscapes.get(0).id;
    }

    /**
     * Both LiveData fields are ObservableList instances typed as MutableLiveData: setValue is used
     * on the cached path and postValue from the IO task.
     */
    private MutableLiveData<List<LandscapeViewModel>> landscapeItems = new ObservableList<>();
    private MutableLiveData<LandscapeEntry> selectedLandscape = new ObservableList<>();

    /**
     * Turns every server landscape of a new group into an entry carrying that group's category id.
     */
    private static List<LandscapeEntry> buildLandscapeItems(String categoryName, List<ServerLandscapeInfo> serverLandscapeInfoList) {
        List<LandscapeEntry> newLandscapes = new ArrayList<>();
        for (int i = 0; i < serverLandscapeInfoList.size(); i++) {
            ServerLandscapeInfo info = serverLandscapeInfoList.get(i);
            newLandscapes.add(ShowcaseViewItemRepository.createLandscapeItem(categoryName, info));
        }
        return newLandscapes;
    }

    /**
     * Landscape infos and groups listed by one composeItemList call, kept so they can be marked
     * notified later.
     */
    private static class PendingChanges {
        public List<LandscapeInfo> newLandscapeInfos = new ArrayList<>();
        public List<GroupEntity> newGroups = new ArrayList<>();

        public boolean isEmpty() {
            return newLandscapeInfos.isEmpty() && newGroups.isEmpty();
        }
    }
}
