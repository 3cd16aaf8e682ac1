/*
 * Maintains the ordered list of landscape categories shown to the user and publishes it through
 * LiveData. setLandscape must be called before loadItems. loadItems runs on the main thread, fills
 * the fixed categories synchronously and starts background reloads for "author" and "recent";
 * those reloads go through updateCategory and report their outcome through reloadResult. Showcase
 * categories come either at once from an already loaded result or later through categoryObserver.
 * categoriesById is shared between the main thread and the reload tasks, and stop detaches the
 * observer the constructor registers.
 */
package yo.host.ui.landscape.repository;

import android.Manifest;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.collect.CollectionUtils;
import rs.lib.locale.LocaleManager;
import rs.lib.task.TaskEvent;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeEntry;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.LandscapeViewModel;
import yo.host.ui.landscape.event.ObservableList;
import yo.host.ui.landscape.event.model.state.CategoryReloadResult;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.database.IOExecutorTask;

public class LandscapeViewItemRepository {
    /**
     * Merges showcase categories into the published list whenever the showcase data changes.
     * Loading states are ignored and an error counts as an empty result. A category whose id is
     * already known, or that has no landscapes, is skipped, so a repeated delivery adds nothing,
     * but the list is republished even then.
     */
    private final Observer<LoadResult<List<LandscapeViewModel>>> categoryObserver = new Observer<LoadResult<List<LandscapeViewModel>>>() {
        @Override
        public void onChanged(LoadResult<List<LandscapeViewModel>> loadResult) {
            if (loadResult.isLoading()) return;

            List<LandscapeViewModel> showcaseItems = loadResult.getData();
            if (loadResult.isError()) showcaseItems = Collections.emptyList();

            // Before loadItems has published its first list, showcase results are dropped here;
            // loadItems then reads them from the showcase LiveData value itself.
            if (categories.getValue() == null) return;

            List<LandscapeViewModel> newItems = new ArrayList<>(categories.getValue());
            boolean added = false;
            for (int i = 0; i < showcaseItems.size(); i++) {
                LandscapeViewModel model = showcaseItems.get(i);
                if (categoriesById.containsKey(model.categoryId)) continue;
                if (model.landscapes.isEmpty()) continue;
                added = true;
                categoriesById.put(model.categoryId, model);
                newItems.add(model);
            }

            categories.setValue(newItems);
        }
    };

    private final ImportedLandscapeRepository recentRepository;
    private final NativeLandscapeRepository nativeRepository;
    private final PhotoLandscapeRepository nearbyRepository;
    private final UserLandscapeRepository authorRepository;
    private final ShowcaseViewItemRepository showcaseRepository;
    private LandscapeOrganizerParams landscape;
    private Context context = Engine.getInstance().getContext();

    /**
     * Keyed by category id, and read and written from the background reload task through
     * getCategory and updateCategory, hence the synchronized map.
     */
    private Map<String, LandscapeViewModel> categoriesById = Collections.synchronizedMap(new HashMap<>());
    private MutableLiveData<List<LandscapeViewModel>> categories = new ObservableList<>();
    /**
     * Carries the outcome of each finished reload to observers; it is set from the task's
     * doFinish.
     */
    private MutableLiveData<CategoryReloadResult> reloadResult = new ObservableList<>();


    public LandscapeViewItemRepository () {
        // The constructor registers a forever observer, which LiveData allows only on the main
        // thread.
        ObjectUtils.assertMainThread();

        recentRepository = new ImportedLandscapeRepository(context);
        nativeRepository = new NativeLandscapeRepository(context);
        nearbyRepository = new PhotoLandscapeRepository();
        authorRepository = new UserLandscapeRepository(context);

        showcaseRepository = new ShowcaseViewItemRepository();
        // observeForever keeps this repository referenced by the showcase LiveData until stop
        // removes the observer.
        showcaseRepository.getItemsLiveData().observeForever(categoryObserver);
    }

    public void stop() {
        showcaseRepository.getItemsLiveData().removeObserver(categoryObserver);
    }

    public void loadItems () {
        ObjectUtils.assertMainThread();

        AppLog.logFormatted("LandscapeViewItemRepository", "loadItems: showcaseEnabled=%b", LandscapeShowcaseRepository.sIsEnabled);
        long time = System.currentTimeMillis();
        List<LandscapeViewModel> topLevelCategories = new ArrayList<>();
        LandscapeViewModel nativeCategory = new LandscapeViewModel("native", LocaleManager.translate("Live landscapes"));
        // "native" is always the first category, even when it has no items.
        categoriesById.put(nativeCategory.categoryId, nativeCategory);
        nativeCategory.landscapes = nativeRepository.loadItems();
        topLevelCategories.add(nativeCategory);

        LandscapeViewModel nearCategory = new LandscapeViewModel("near", LocaleManager.translate("Nearby"));
        categoriesById.put(nearCategory.categoryId, nearCategory);
        // This reads the landscape params, so setLandscape must have been called before; otherwise
        // the dereference fails.
        nearbyRepository.setLocation(landscape.location);
        List<LandscapeEntry> nearItems = nearbyRepository.loadItems();
        // "near" is registered in categoriesById even when empty, but it is added to the shown
        // list only when it has items.
        if (!nearItems.isEmpty()) {
            nearCategory.landscapes = nearItems;
            topLevelCategories.add(nearCategory);
        }

        LandscapeViewModel authorCategory = new LandscapeViewModel("author", LocaleManager.translate("My landscapes"));
        authorCategory.showLink = false;
        authorCategory.showFindButton = true;
        authorCategory.showAddButton = true;
        authorCategory.landscapes = Collections.emptyList();
        // Storage access decides whether the author category starts in the refreshing state and
        // whether its reload starts at all. With verbose logging, access to the app's landscape
        // storage also counts.
        boolean hasStorageAccess = DeviceInfo.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (AppLog.verboseLogging) {
            hasStorageAccess |= Host.getInstance().getModel().getLandscapeStorage().hasAccess();
        }
        if (hasStorageAccess) {
            authorCategory.refreshing = true;
        }
        // On special devices neither "author" nor "recent" is added or reloaded.
        if (!DisplayConfig.isSpecialDevice) {
            topLevelCategories.add(authorCategory);
            putCategory(authorCategory);
            if (hasStorageAccess) {
                reloadCategoryItems("author");
            }
        }

        LandscapeViewModel recentCategory = new LandscapeViewModel("recent", LocaleManager.translate("Recent"));
        recentCategory.landscapes = Collections.emptyList();
        if (!DisplayConfig.isSpecialDevice) {
            recentCategory.refreshing = true;
        }
        if (!DisplayConfig.isSpecialDevice) {
            categoriesById.put(recentCategory.categoryId, recentCategory);
            topLevelCategories.add(recentCategory);
            // The reload finishes later on a background task; until then the category shows as
            // empty with refreshing set.
            reloadCategoryItems("recent");
        }

        // add showcase categories
        LoadResult<List<LandscapeViewModel>> result = showcaseRepository.getItemsLiveData().getValue();
        // Showcase categories are appended after the fixed ones only when the showcase is enabled
        // and a successful result already exists. With no result yet, loadMore(2) is requested and
        // the categories arrive through categoryObserver; an error result adds nothing here.
        if (LandscapeShowcaseRepository.sIsEnabled && result != null && result.isSuccess()) {
            List<LandscapeViewModel> showcaseCategories = result.getData();
            if (showcaseCategories != null) {
                for (int i = 0; i < showcaseCategories.size(); i++) {
                    LandscapeViewModel model = showcaseCategories.get(i);
                    categoriesById.put(model.categoryId, model);
                    topLevelCategories.add(model);
                }
            }
        } else if (LandscapeShowcaseRepository.sIsEnabled && result == null) {
            showcaseRepository.loadMore(2);
        }

        AppLog.logFormatted("LandscapeViewItemRepository", "loadItems: finished in %d ms", (System.currentTimeMillis() - time));
        // Published once, after all the synchronous steps; the reloads started above change
        // categories afterwards.
        categories.setValue(topLevelCategories);
    }

    /**
     * Loads or reloads the items of the given category in the background.
     */
    public void reloadCategoryItems (final String categoryId) {
        AppLog.logFormatted("LandscapeViewItemRepository", "reloadCategoryItems: %s", categoryId);
        ObjectUtils.assertMainThread();

        // The lookup happens before showCategory, so for a missing "recent" category this local
        // stays null and the refreshing notification below is not sent.
        final LandscapeViewModel category = getCategory(categoryId);
        if (category == null && "recent".equals(categoryId)) {
            // show the "Recent" category if it is missing
            showCategory(categoryId);
        }
        // Setting the same list instance again notifies observers so the refreshing flag is shown;
        // categories that already have items are not marked.
        if (category != null && category.landscapes.isEmpty() && categories.getValue() != null) {
            // mark the category as refreshing and notify observers
            category.refreshing = true;
            List<LandscapeViewModel> oldList = categories.getValue();
            categories.setValue(oldList);
        }
        IOExecutorTask<CategoryReloadResult> task = new IOExecutorTask<CategoryReloadResult>() {

            @Override
            protected void doRun() {
                // Looked up again inside the task so it sees the category as it is when the task
                // runs.
                LandscapeViewModel category = getCategory(categoryId);
                if (category != null) {
                    category.refreshing = false;
                    // The selected flag is remembered before updateCategory replaces the list,
                    // then restored on whichever entry now has that id.
                    LandscapeEntry selectedItem = CollectionUtils.find(category.landscapes, new CollectionUtils.Predicate<LandscapeEntry>() {
                        @Override
                        protected boolean condition() {
                            return item.selected;
                        }
                    });
                    updateCategory(categoryId);

                    if (selectedItem != null) {
                        LandscapeEntry item = findItemAnywhere(selectedItem.id);
                        if (item != null) {
                            item.selected = true;
                        }
                    }
                    CategoryReloadResult result = new CategoryReloadResult(categoryId);
                    // "author" is never removed, even when empty; other categories are removed
                    // when their list is empty after updating. For "recent", updateCategory keeps
                    // the old list when a reload is empty, so a category with 3 items that reloads
                    // to none keeps its 3 and stays.
                    if (!"author".equals(category.categoryId)) {
                        result.removed = category.landscapes.isEmpty();
                    }
                    // Every category that is kept is reported as needing a reload of its view.
                    if (!result.removed) {
                        result.needsReload = true;
                    }
                    setResult(result);
                }
            }

            @Override
            protected void doFinish(TaskEvent e) {
                CategoryReloadResult result = getResult();
                if (result != null) {
                    // Removal changes the published list in place without a new setValue, so list
                    // observers learn of it only through reloadResult.
                    if (result.removed) {
                        LandscapeViewModel category = categoriesById.remove(categoryId);
                        if (category != null) {
                            // remove from the category list
                            getCategories().getValue().remove(category);
                        }
                    }
                    reloadResult.setValue(result);
                }
            }
        };
        task.start();
    }

    /**
     * Only "recent" is handled, and other ids do nothing. The new category is placed by its sort
     * type index, so it appears in its usual position rather than at the end.
     */
    private void showCategory(String categoryId) {
        AppLog.logFormatted("LandscapeViewItemRepository", "showCategory: %s", categoryId);

        if ("recent".equals(categoryId)) {
            ObjectUtils.check(getCategory(categoryId) == null, String.format("%s category already shown ", categoryId));
            if (getCategory(categoryId) == null) {
                LandscapeViewModel recentCategory = new LandscapeViewModel("recent", LocaleManager.translate("Recent"));
                recentCategory.landscapes = Collections.emptyList();
                if (!DisplayConfig.isSpecialDevice) {
                    recentCategory.refreshing = true;
                }
                if (!DisplayConfig.isSpecialDevice) {
                    categoriesById.put(recentCategory.categoryId, recentCategory);


                    // Requires categories to have been published already; a null value here would
                    // make the copy fail.
                    List<LandscapeViewModel> newList = new ArrayList<>(categories.getValue());
                    newList.add(recentCategory);

                    // sort
                    Collections.sort(newList, (e1, e2) -> e1.getSortTypeIndex() - e2.getSortTypeIndex());
                    categories.setValue(newList);
                }
            }
        }
    }

    /** Runs on background thread */
    private void updateCategory(String categoryId) {
        List<LandscapeEntry> landscapes;
        // The category must already be in categoriesById; a missing one would fail when its fields
        // are set below.
        LandscapeViewModel model = categoriesById.get(categoryId);
        switch (categoryId) {
            case "author":
                landscapes = authorRepository.loadItems();
                // The link is shown only when the author has at least one landscape.
                model.showLink = !landscapes.isEmpty();
                model.showFindButton = true;
                model.landscapes = landscapes;
                // The find button is hidden when storage read permission is granted, unless verbose
                // logging is on.
                if (!AppLog.verboseLogging && DeviceInfo.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    model.showFindButton = false;
                }
                // The author entry with the selected id is marked, and the edit button enabled,
                // only when that id is among the freshly loaded items.
                if (landscape.getSelectedLandscapeId() != null) {
                    LandscapeEntry selectedItem = CollectionUtils.find(landscapes, new CollectionUtils.Predicate<LandscapeEntry>() {
                        @Override
                        protected boolean condition() {
                            return item.id.equals(landscape.getSelectedLandscapeId());
                        }
                    });
                    if (selectedItem != null) {
                        selectedItem.selected = true;
                        model.showEditButton = true;
                    }
                }
                // The add button is shown only when the selected landscape was not found among the
                // author items.
                model.showAddButton = !model.showEditButton;
                break;
            case "recent":
                landscapes = recentRepository.loadItems();
                // An empty reload keeps the previous items instead of clearing them.
                if (!landscapes.isEmpty()) {
                    model.landscapes = landscapes;
                }
                break;
            default:
                String message = "reloadCategoryItems NOT implemented for " + categoryId;
                AppLog.logSevere(message);
                // An unknown id is logged as severe and leaves the model unchanged.
                ObjectUtils.check(false, message);
                break;
        }
    }

    public ShowcaseViewItemRepository getShowcase() {
        return showcaseRepository;
    }

    public Map<String, LandscapeViewModel> getCategoriesById() {
        return categoriesById;
    }

    public LiveData<List<LandscapeViewModel>> getCategories() {
        return categories;
    }

    /**
     * Must come before loadItems and any author reload, because it feeds the native repository's
     * default entry and the author selection.
     */
    public void setLandscape(LandscapeOrganizerParams landscape) {
        this.landscape = landscape;
        nativeRepository.applyState(this.landscape);
        authorRepository.setLandscape(this.landscape);
    }

    /**
     * "author" ids are served from the author repository's id map, which requires the main thread.
     * Other categories are scanned in order, and the result is null when the category or the id is
     * unknown.
     */
    public LandscapeEntry findItem(String categoryId, String id) {
        LandscapeEntry result = null;
        switch (categoryId) {
            case "author":
                result = authorRepository.getItem(id);
                break;
            default:
                LandscapeViewModel category = categoriesById.get(categoryId);
                result = category == null ? null : CollectionUtils.find(category.landscapes, new CollectionUtils.Predicate<LandscapeEntry>() {
                    @Override
                    protected boolean condition() {
                        return item.id.equals(id);
                    }
                });
                break;
        }

        return result;
    }

    /**
     * Finds an item with the given id in any category.
     */
    public final LandscapeEntry findItemAnywhere(String id) {
        // Iterates a snapshot copy, so the synchronized map is not iterated while background tasks
        // may change it. The category holding the id is found first and then searched again for
        // the entry. When several categories hold the same id, HashMap iteration order decides
        // which category's entry is returned.
        List<LandscapeViewModel> list = new ArrayList<>(categoriesById.values());
        LandscapeViewModel category = CollectionUtils.find(list, new CollectionUtils.Predicate<LandscapeViewModel>() {
            @Override
            protected boolean condition() {
                LandscapeEntry found = CollectionUtils.find(item.landscapes, new CollectionUtils.Predicate<LandscapeEntry>() {
                    @Override
                    protected boolean condition() {
                        return item.id.equals(id);
                    }
                });
                return found != null;
            }
        });

        return category == null ? null : CollectionUtils.find(category.landscapes, new CollectionUtils.Predicate<LandscapeEntry>() {
            @Override
            protected boolean condition() {
                return item.id.equals(id);
            }
        });
    }

    /**
     * Synchronized on the repository in addition to the synchronized map.
     */
    public synchronized void putCategory(LandscapeViewModel category) {
        AppLog.logFormatted("LandscapeViewItemRepository", "putCategoryViewItem: %s", category.categoryId);
        categoriesById.put(category.categoryId, category);
    }

    public synchronized LandscapeViewModel getCategory(String categoryId) {
        return categoriesById.get(categoryId);
    }

    public LiveData<CategoryReloadResult> getReloadResult() {
        return reloadResult;
    }
}
