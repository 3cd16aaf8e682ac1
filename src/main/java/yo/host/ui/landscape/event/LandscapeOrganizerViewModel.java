/*
 * Backs a screen for picking and managing landscapes by keeping the LiveData streams the screen
 * observes, sending its clicks and activity results to four controllers, and turning those results
 * back into state. The constructor subscribes to the item repository and the controllers, and
 * onCleared removes those subscriptions. Each time the category list loads, onItemsLoaded marks
 * the selected entry, enables categories and posts a single automatic scroll target. A choice goes
 * through selectLandscape, which either publishes a LandscapeOrganizerResult at once or first
 * shows a category dialog and defers the result to pendingAction. selectedLandscapeInfo is null
 * until onCreate sets it, and most methods dereference it.
 */
package yo.host.ui.landscape.event;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.DisplayConfig;
import rs.lib.core.BuildFlags;
import rs.lib.android.system.AppStorage;
import rs.lib.android.util.DeviceInfo;
import rs.lib.collect.CollectionUtils;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.locale.LocaleManager;
import rs.lib.util.HexFormatter;
import rs.lib.util.ObjectUtils;
import app.PermissionCallback;
import app.R;
import yo.host.Host;
import yo.host.migration.MoveLandscapesTask;
import yo.host.startup.LicenseManager;
import yo.host.settings.GmtCorrectionStore;
import yo.host.settings.UiSettings;
import yo.host.ui.landscape.LandscapeEntry;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.LandscapeViewModel;
import yo.host.ui.landscape.controllers.ActionModeController;
import yo.host.ui.landscape.controllers.CreateLandscapeController;
import yo.host.ui.landscape.controllers.ImportLandscapeController;
import yo.host.ui.landscape.controllers.LandscapeMigrationController;
import yo.host.ui.landscape.repository.LandscapeViewItemRepository;
import yo.host.ui.landscape.repository.LoadResult;
import yo.host.ui.landscape.repository.ShowcaseViewItemRepository;
import yo.host.ui.landscape.thumbnail.LandscapeFileInfoReader;
import yo.host.ui.landscape.event.model.ItemScrollState;
import yo.host.ui.landscape.event.model.LandscapeSelection;
import yo.host.ui.landscape.event.model.NavigationRequest;
import yo.host.ui.landscape.event.model.ActionModeState;
import yo.host.ui.landscape.event.model.ShowcaseState;
import yo.host.ui.landscape.event.model.ProgressState;
import yo.host.ui.landscape.event.model.DialogState;
import yo.host.ui.landscape.event.model.MessageState;
import yo.host.ui.landscape.event.model.state.CategoryReloadResult;
import yo.host.ui.landscape.event.model.edit.LandscapeEditRequest;
import yo.host.ui.landscape.event.model.events.FabState;
import yo.host.ui.landscape.event.model.state.ItemStateChange;
import yo.host.ui.landscape.organizer.model.result.LandscapeOrganizerResult;
import yo.host.ui.landscape.event.model.state.TopSectionVisibility;
import yo.host.ui.landscape.event.model.events.ViewModeState;
import yo.lib.gl.landscape.LandscapeIdUtil;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.LocationManager;

public class LandscapeOrganizerViewModel extends AndroidViewModel {
    /**
     * Delay of the one-tick dispose timer started when the fragment is hidden: one minute on
     * phones (60000 ms) and ten minutes on other devices (600000 ms).
     */
    public static final long DISPOSE_DELAY_MS = (DisplayConfig.isPhone ? TimeUnit.MINUTES.toMillis(1L) : TimeUnit.MINUTES.toMillis(10L));
    /**
     * Added to landscapeRepository.storageGranted in the constructor and removed in onCleared, so
     * a storage grant reloads the author and recent categories in restoring mode.
     */
    private final Listener restoreListener = event -> restoreLandscapes();
    /**
     * A URI picked through showcaseRepository is selected using its string form as the landscape
     * id, with no thumbnail and action -1.
     */
    private final Observer<Uri> uriListener = uri -> this.selectLandscape(uri.toString(), null, -1);
    /**
     * The string emitted by showcaseRepository's recent source is passed straight to
     * reloadCategoryItems as a category id, so only that one category reloads.
     */
    private final Observer<String> categorySelectListener = new Observer<String>() {
        @Override
        public void onChanged(String landscapeId) {
            landscapeItems.reloadCategoryItems(landscapeId);
        }
    };
    /**
     * Ignores the emitted list because onItemsLoaded reads the current category list from
     * landscapeItems itself.
     */
    private final Observer<List<LandscapeViewModel>> itemsLoadedObserver = list -> onItemsLoaded();
    /**
     * Each edited landscape reported by landscapeRepository sets modified and is then selected,
     * which publishes a result.
     */
    private final Observer<LandscapeEditRequest> pendingResultObserver = downloaded -> onDownloadedLandscape(downloaded);
    private final Observer<String> landscapeIdObserver = landscapeId -> onLandscapeRestore(landscapeId);
    /**
     * All four controllers are built in the constructor and handed some of this class's LiveData
     * fields, so their navigation, messages and progress reach the screen through the getters
     * below. More outputs are wired into categoryRepository later, in onCreate.
     */
    private final CreateLandscapeController landscapeRepository;
    private final ImportLandscapeController showcaseRepository;
    private final ActionModeController categoryRepository;
    private final LandscapeMigrationController permissionRepository;
    /**
     * Read once at construction. isSelectionChanged compares it with the current license state to
     * detect an unlock that happened after this view model was created.
     */
    private final boolean premiumEnabled;
    /**
     * Set by onCategorySelected when the chosen index differs from the index the open dialog was
     * showing.
     */
    public boolean categoryChanged;
    public int selectedCategory = 0;
    /**
     * Each output stream is created as an ObservableList, which is assigned to a MutableLiveData
     * field. Several are passed to controllers, which publish into them directly. fabState,
     * viewModeState, categoryChangeState and settingsEvent are often changed in place and set
     * again, so observers receive the same object with new fields.
     */
    private MutableLiveData<ShowcaseState> showcaseState = new ObservableList<>();
    private MutableLiveData<Boolean> enabledState = new ObservableList<>();
    private MutableLiveData<ItemStateChange> itemScrollEvent = new ObservableList<>();
    private MutableLiveData<CategoryReloadResult> categoryUpdates = new ObservableList<>();
    private MutableLiveData<ProgressState> showcaseStatus = new ObservableList<>();
    private MutableLiveData<LandscapeOrganizerResult> resultEvent = new ObservableList<>();
    private MutableLiveData<TopSectionVisibility> settingsEvent = new ObservableList<>();
    private MutableLiveData<FabState> fabState = new ObservableList<>();
    private MutableLiveData<LandscapeSelection> permissionRequest = new ObservableList<>();
    private MutableLiveData<NavigationRequest> navigationEvent = new ObservableList<>();
    private MutableLiveData<MessageState> alertEvent = new ObservableList<>();
    private MutableLiveData<ActionModeState> photoStatus = new ObservableList<>();
    private MutableLiveData<DialogState> dialogEvent = new ObservableList<>();
    private MutableLiveData<Integer> scrollToCategory = new ObservableList<>();
    private MutableLiveData<ItemScrollState> categoryScrollEvent = new ObservableList<>();
    private MutableLiveData<DialogState> categoryChangeState = new ObservableList<>();
    private MutableLiveData<Boolean> storageWarningEvent = new ObservableList<>();
    private MutableLiveData<ViewModeState> viewModeState = new ObservableList<>();
    private MutableLiveData<Boolean> restoringState = new ObservableList<>();
    private MutableLiveData<DialogState> exitEvent = new ObservableList<>();
    private MutableLiveData<ProgressState> loadingStatus = new ObservableList<>();
    private MutableLiveData<Boolean> disposeEvent = new ObservableList<>();
    /**
     * Parameters from the fragment arguments, replaced by onCreate and onNewArguments. It is null
     * before onCreate.
     */
    private LandscapeOrganizerParams selectedLandscapeInfo;
    /**
     * Deferred notify-and-result step built by selectLandscape when it opens the category dialog.
     * refreshCategory runs it, and so does onCategorySelected when the dialog has bindingEnabled
     * false. onOptionsDismissed drops it without running it, so no result is published.
     */
    private Runnable pendingAction;
    /**
     * Set when the user picks in the category dialog and cleared by onShowFragment. While it is
     * true, selectLandscape skips the dialog.
     */
    private boolean categoryChosen;
    /**
     * Starts true and becomes false once onItemsLoaded posts a scroll, so later reloads never
     * scroll the list on their own.
     */
    private boolean autoScrollEnabled = true;
    /**
     * Set when an edited landscape arrives. It makes selectLandscape take the direct path and is
     * copied into every later result.
     */
    private boolean modified;
    /**
     * Set by onLandscapeRestore before it selects, and copied into the result.
     */
    private boolean unlocked;
    /**
     * Non-null only between startDisposeTimer and cancelDisposeTimer.
     */
    private RsTimer disposeTimer;
    /**
     * Set by restoreLandscapes and cleared by onRestoringFinished. While it is true, onItemsLoaded
     * skips the automatic scroll and the next reload result seen by getMergedState shows the
     * restore message.
     */
    private boolean restoring;
    private LandscapeViewItemRepository landscapeItems = new LandscapeViewItemRepository();
    /**
     * The entry last clicked in onLandscapeClick. applyCategoryChange uses it to clear new markers
     * once that entry is chosen.
     */
    private LandscapeEntry pendingLandscape;
    /**
     * Still false during the enable loop of the first onItemsLoaded call. So, when no landscape is
     * selected, non-native categories start disabled and become enabled on the second load.
     */
    private boolean itemsLoaded;
    /**
     * Once true, onShowFragment no longer scrolls to the selected landscape.
     */
    private boolean scrollPerformed;

    /**
     * The category observer is attached first. observeForever may deliver an existing value at
     * once, so the rest of this constructor must not depend on onItemsLoaded having run or not.
     */
    public LandscapeOrganizerViewModel(Application application) {
        super(application);
        landscapeItems.getCategories().observeForever(itemsLoadedObserver);
        landscapeItems.getShowcase().getItemsLiveData().observeForever(loadResult -> {
            // Loading is checked before error, so a result that reports both maps to
            // ShowcaseState.loading().
            ShowcaseState state = (loadResult.isLoading() ? ShowcaseState.loading(): loadResult.isError() ? ShowcaseState.error(): ShowcaseState.success());
            showcaseState.setValue(state);
        });

        // landscapeRepository publishes navigation, permission requests and messages into this
        // class's streams, and it receives landscapeItems so it can reach the item lists.
        landscapeRepository = new CreateLandscapeController(application);
        landscapeRepository.setNavigationState(navigationEvent);
        landscapeRepository.setPermissionRequests(permissionRequest);
        landscapeRepository.setMessageState(alertEvent);
        landscapeRepository.getEditedLandscapes().observeForever(pendingResultObserver);
        landscapeRepository.setDiscoveryTabs(landscapeItems);
        landscapeRepository.storageGranted.add(restoreListener);

        // showcaseRepository shares navigationEvent and alertEvent with landscapeRepository. Its
        // progress goes into showcaseStatus, which permissionRepository and categoryRepository
        // also write to.
        showcaseRepository = new ImportLandscapeController();
        showcaseRepository.setNavigationState(navigationEvent);
        showcaseRepository.setProgressState(showcaseStatus);
        showcaseRepository.getPickedUri().observeForever(uriListener);
        showcaseRepository.getRecentSource().observeForever(categorySelectListener);
        showcaseRepository.setMessageState(alertEvent);

        permissionRepository = new LandscapeMigrationController();
        permissionRepository.setViewState(showcaseStatus);
        // When a storage migration finishes, the author and recent categories are reloaded through
        // onRestoreDone.
        permissionRepository.finishedSignal.add(event -> onRestoreDone());

        categoryRepository = new ActionModeController();
        // Only the share output is wired here. categoryRepository gets its mode, item change,
        // dialog and progress outputs in onCreate.
        categoryRepository.setShareRequest(navigationEvent);


        premiumEnabled = Host.getInstance().getModel().getLicenseManager().isUnlocked();
    }

    /**
     * Observers added with observeForever and signal listeners are not tied to a lifecycle, so
     * each one added in the constructor is removed here. Pending deletes and migrations are also
     * cancelled, the item repository is stopped and any dispose timer is cancelled.
     */
    @Override
    protected void onCleared() {
        landscapeRepository.getEditedLandscapes().removeObserver(pendingResultObserver);
        showcaseRepository.getPickedUri().removeObserver(uriListener);
        showcaseRepository.getRecentSource().removeObserver(categorySelectListener);
        landscapeRepository.storageGranted.remove(restoreListener);

        categoryRepository.cancelDelete();

        landscapeItems.getCategories().removeObserver(itemsLoadedObserver);
        landscapeItems.stop();
        permissionRepository.cancelMigration();

        cancelDisposeTimer();
    }

    public void onFabClick() {
        toggleFabMenu();
    }

    /**
     * Saved state is restored into landscapeRepository before applyState pushes the new parameters
     * to the repository and controllers.
     */
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        selectedLandscapeInfo = LandscapeOrganizerParams.fromArgs(arguments);

        if (savedInstanceState != null) {
            landscapeRepository.onRestoreState(savedInstanceState);
        }

        // Defaults to category 1 and switches to 0 only when the location resolves to a real id.
        // For example, a null id or "#global" keeps 1, and any other id gives 0.
        selectedCategory = 1;
        String id = selectedLandscapeInfo.location.resolveLandscapeId();
        if (id != null && !"#global".equals(id)) {
            selectedCategory = 0;
        }
        applyState(selectedLandscapeInfo);

        // These outputs are wired after applyState. setItemActions gives categoryRepository access
        // to landscapeRepository.
        categoryRepository.setModeState(photoStatus);
        categoryRepository.setItemChange(itemScrollEvent);
        categoryRepository.setDeleteDialogState(dialogEvent);
        categoryRepository.setProgressState(showcaseStatus);
        categoryRepository.setItemActions(landscapeRepository);
    }

    public void onEditClick() {
        showHint();
    }

    /**
     * Builds a fresh, collapsed FAB state that is hidden while the screen is in selection mode.
     */
    public void onHintRequested() {
        FabState fabState = createFabState();
        fabState.visible = !selectedLandscapeInfo.selectionMode;
        this.fabState.setValue(fabState);
    }

    /**
     * Replaces the parameters and pushes them again. Unlike onCreate, it keeps selectedCategory as
     * it is and does not restore saved state.
     */
    public void onNewArguments(Bundle newArguments) {
        LandscapeOrganizerParams previous = selectedLandscapeInfo;
        selectedLandscapeInfo = LandscapeOrganizerParams.fromArgs(newArguments);
        applyState(selectedLandscapeInfo);
    }

    public void onTipRequested() {
        showHint();
    }

    /**
     * The summary label is filled only when geo location is active. The section is shown only when
     * geo location is active and the device is not a special device.
     */
    public void updateSettings() {
        TopSectionVisibility event = new TopSectionVisibility();
        event.bindingVisible = selectedLandscapeInfo.geoLocationActive;
        if (event.bindingVisible) {
            event.summary = getSelectedLabel();
        }
        event.visible = !DisplayConfig.isSpecialDevice && event.bindingVisible;
        settingsEvent.setValue(event);
    }

    /**
     * If the menu is expanded, the same FabState object is collapsed and set again. Otherwise a
     * new expanded state is built.
     */
    public void toggleFabMenu() {
        FabState fabState = getFabState().getValue();
        if (fabState != null && fabState.expanded) {
            fabState.expanded = false;
            this.fabState.setValue(fabState);
            return;
        }

        fabState = createFabState();

        ViewModeState vmState = viewModeState.getValue();
        // While the view-mode hint is active, both FAB colors are replaced by one fixed color. A
        // pending hint moves to expanded the first time the menu opens and stays expanded after
        // that.
        if (vmState != null && vmState.active) {
            fabState.cameraColor = 0xff01ab59;
            fabState.galleryColor = 0xff01ab59;

            if (vmState.pending) {
                vmState.pending = false;
                vmState.expanded = true;

                viewModeState.setValue(vmState);
            }

        }

        fabState.expanded = true;
        this.fabState.setValue(fabState);
    }

    /**
     * Acts only when called with false: it clears the FAB state to null and turns off an active
     * view-mode hint.
     */
    public void onFloatingHidden(boolean hidden) {
        if (!hidden) {
            fabState.setValue(null);

            ViewModeState vmState = viewModeState.getValue();
            if (vmState != null && vmState.active) {
                vmState.active = false;
                viewModeState.setValue(vmState);
            }
        }
    }

    /**
     * Both colors start as R.color.fab_color. The gallery option needs API 19 or later and a
     * resolvable picker intent.
     */
    private FabState createFabState() {
        FabState event = new FabState();
        event.visible = true;
        event.expanded = false;
        event.openEnabled = selectedLandscapeInfo.openEnabled;
        event.openCameraEnabled = selectedLandscapeInfo.openCameraEnabled;
        event.galleryColor = ContextCompat.getColor(getApplication(), R.color.fab_color);
        event.cameraColor = ContextCompat.getColor(getApplication(), R.color.fab_color);
        event.galleryAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DeviceInfo.canResolveIntent(getApplication(), AppStorage.getPickerAction());
        return event;
    }

    public void reloadLandscapes() {
        landscapeItems.loadItems();
    }

    /**
     * The main-thread assertion matters because the dispose timer fields and LiveData setValue are
     * only touched from the main thread.
     */
    public void onDestroyFragment() {
        AppLog.logTagged("LandscapeOrganizerViewModel", "onDestroyFragment");
        ObjectUtils.assertMainThread();
        cancelDisposeTimer();
    }

    public void onFragmentAttached() {
        scrollPerformed = true;
    }

    public void onFragmentDetached() {
        this.scrollPerformed = true;
    }

    /**
     * Hiding starts the dispose countdown. If onShowFragment runs before the delay ends, the
     * countdown is cancelled.
     */
    public void onHideFragment() {
        AppLog.logTagged("LandscapeOrganizerViewModel", "onHideFragment");
        ObjectUtils.assertMainThread();
        startDisposeTimer();
    }

    public void onShowFragment() {
        AppLog.logTagged("LandscapeOrganizerViewModel", "onShowFragment");
        ObjectUtils.assertMainThread();
        categoryChosen = false;
        cancelDisposeTimer();
        // Scrolls only once per view model, and only when a landscape id is selected.
        if (!scrollPerformed && selectedLandscapeInfo.getSelectedLandscapeId() != null) {
            scrollPerformed = true;
            scrollToSelected();
        }
    }

    /**
     * Searches every category for the selected id, then converts the hit into a category position
     * in the list and an item position within that category. The event is sent with postValue, so
     * delivery happens later on the main thread.
     */
    private void scrollToSelected() {
        LandscapeEntry item = landscapeItems.findItemAnywhere(selectedLandscapeInfo.getSelectedLandscapeId());
        if (item == null) {
            AppLog.logFormatted("LandscapeOrganizerViewModel", "performScrollToSelected: %s NOT found", selectedLandscapeInfo.getSelectedLandscapeId());
            return;
        }
        LandscapeViewModel category = landscapeItems.getCategoriesById().get(item.categoryId);
        int catPosition = landscapeItems.getCategories().getValue().indexOf(category);
        int itemPosition = category.landscapes.indexOf(item);
        AppLog.logFormatted("LandscapeOrganizerViewModel", "performScrollToSelected: catPosition=%d, itemPosition=%d", catPosition, itemPosition);
        ItemScrollState event = new ItemScrollState(catPosition, itemPosition);
        categoryScrollEvent.postValue(event);
    }

    /**
     * The timer ticks once after DISPOSE_DELAY_MS, and the tick sets disposeEvent to true.
     */
    private void startDisposeTimer() {
        AppLog.logTagged("LandscapeOrganizerViewModel", "startDisposeTimer: ...");
        disposeTimer = new RsTimer(DISPOSE_DELAY_MS, 1);
        DisposeTimerListener listener = new DisposeTimerListener();
        disposeTimer.getTickSignal().add(listener);
        disposeTimer.start();
    }

    /**
     * Disposes the timer and clears its listeners, so a tick that is already scheduled no longer
     * reaches onDisposeTimeTick.
     */
    private void cancelDisposeTimer() {
        if (disposeTimer != null) {
            AppLog.logTagged("LandscapeOrganizerViewModel", "cancelDisposeTimer");
            disposeTimer.dispose();
            disposeTimer.getTickSignal().clear();
            disposeTimer = null;
        }
    }

    private void onDisposeTimeTick() {
        AppLog.logTagged("LandscapeOrganizerViewModel", "onDisposeTimeTick");
        disposeEvent.setValue(true);
    }

    /**
     * The native category shows index 0 in portrait and 1 in any other orientation. For example,
     * rotating from portrait to landscape changes 0 to 1 and posts an updated result for "native";
     * rotating back posts again, and a change that keeps the same orientation posts nothing.
     */
    public void onConfigurationChanged() {
        AppLog.logTagged("LandscapeOrganizerViewModel", "onConfigurationChanged");
        LandscapeViewModel nativeCategory = landscapeItems.getCategoriesById().get("native");
        int selectedIndex = getApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 1;
        boolean changed = nativeCategory.selectedIndex != selectedIndex;
        if (changed) {
            nativeCategory.selectedIndex = selectedIndex;
            CategoryReloadResult result = new CategoryReloadResult(nativeCategory.categoryId);
            result.updated = true;
            categoryUpdates.setValue(result);
        }
    }

    /**
     * Runs on every category list emission. It sets enable flags, marks the selected entry, finds
     * one scroll target, passes the category map to categoryRepository, sets the native
     * orientation index and edit button, publishes enabled, progress and showcase state, and may
     * post one automatic scroll.
     */
    private void onItemsLoaded() {
        long startTime;
        startTime = System.currentTimeMillis();

        List<LandscapeViewModel> categories = landscapeItems.getCategories().getValue();
        AppLog.logFormatted("LandscapeOrganizerViewModel", "onItemsLoaded: categories count %d", categories.size());

        String landscapeId = selectedLandscapeInfo.getSelectedLandscapeId();
        boolean noLandscapeSelected = landscapeId == null || LandscapeIdUtil.isDefaultId(landscapeId);

        if (noLandscapeSelected) {
            // when no landscape is selected, non-native categories are enabled once items were loaded before
            for (int i = 0; i < categories.size(); i++) {
                LandscapeViewModel category = categories.get(i);
                if (!"native".equals(category.categoryId)) {
                    category.enabled = itemsLoaded;
                }
            }
        }

        // scrollToLandscape, when set, is the only scroll target. Otherwise the first selected
        // entry is the target. For example, scrollToLandscape "x" found at category 2, position 5
        // gives (2, 5) and stops the search. If "x" is absent, both stay -1 and no scroll is
        // posted.
        int scrollCategory = -1;
        int scrollItem = -1;
        LandscapeEntry landscapeEntry = null;
        boolean scrollItemFound = false;
        for (int i = 0; i < categories.size(); i++) {
            LandscapeViewModel category = categories.get(i);
            for (int j = 0; j < category.landscapes.size(); j++) {
                LandscapeEntry item = category.landscapes.get(j);
                // With no selected id, every default entry is marked. With an id, only the entry
                // whose id matches is marked. The loop stops at the first scroll target, so
                // entries after it keep their previous flag.
                item.selected = (landscapeId == null && item.isDefault) || (landscapeId != null && landscapeId.equals(item.id));
                if (item.selected) {
                    landscapeEntry = item;
                }
                if (selectedLandscapeInfo.scrollToLandscape != null && selectedLandscapeInfo.scrollToLandscape.equals(item.id)) {
                    scrollItemFound = true;
                    scrollItem = j;
                    scrollCategory = i;
                } else if (item.selected && selectedLandscapeInfo.scrollToLandscape == null) {
                    scrollItemFound = true;
                    scrollItem = j;
                    scrollCategory = i;
                }
                if (scrollItemFound) {
                    break;
                }
            }

            if (scrollItemFound) {
                break;
            }
        }

        // Diagnostic output only. It does not change state.
        if (BuildFlags.loggingEnabled) {
            for (int i = 0; i < categories.size(); i++) {
                LandscapeViewModel category = categories.get(i);
                AppLog.logFormattedIfDebug("LandscapeOrganizerViewModel", "onItemsLoaded: category=%s, loaded=%b, item count=%d",
                        category.categoryId, !category.refreshing, category.landscapes.size());
            }
        }

        // Set only after the enable loop has run, which is why non-native categories are disabled
        // on the first load.
        itemsLoaded = true;
        Map<String, LandscapeViewModel> map = landscapeItems.getCategoriesById();
        categoryRepository.setControllers(map);
        // Same orientation rule as onConfigurationChanged, applied to the freshly loaded native
        // category.
        int nativeCategoryIndex = getApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 1;
        map.get("native").selectedIndex = nativeCategoryIndex;

        if (landscapeEntry != null && landscapeEntry.authored) {
            LandscapeViewModel selectedCategory = map.get(landscapeEntry.categoryId);
            // showEditButton is raised on the category of the marked entry, and only when that entry is
            // authored.
            selectedCategory.showEditButton = true;
        }

        AppLog.logFormatted("LandscapeOrganizerViewModel", "onItemsLoaded: items loading finished in %d ms", System.currentTimeMillis() - startTime);
        // The screen observes this stream through getVisibilityState.
        enabledState.setValue(true);

        // Progress is cleared unless an import is still running. In that case a visible progress
        // state with a fixed message is posted.
        if (!ImportLandscapeController.isImportInProgress()) {
            showcaseStatus.postValue(ProgressState.NONE);
        } else {
            ProgressState status = new ProgressState(true, "Подождите ...");
            showcaseStatus.postValue(status);
        }

        List<LandscapeViewModel> item = landscapeItems.getCategories().getValue();
        ShowcaseState value = showcaseState.getValue();
        // The showcase state is recomputed from the current load result using the same mapping as
        // the constructor, so a reload cannot leave a stale loading or error state.
        LoadResult<List<LandscapeViewModel>> itemsLiveData = landscapeItems.getShowcase().getItemsLiveData().getValue();
        if (itemsLiveData != null) {
            ShowcaseState state = (itemsLiveData.isLoading() ? ShowcaseState.loading(): (itemsLiveData.isError()? ShowcaseState.error() : ShowcaseState.success()));
            showcaseState.postValue(state);
        }

        // Skipped while restoring, because onRestoringFinished scrolls to the author category
        // itself, and skipped once a scroll has already been posted.
        if (!restoring && autoScrollEnabled) {
            boolean scrollToSelected = this.selectedLandscapeInfo.scrollToLandscape != null;
            // showNew replaces the target with the "near" category and its last entry flagged new.
            // It uses position 0 when no entry is new. Inside each predicate, item refers to the
            // element being tested.
            if (this.selectedLandscapeInfo.showNew) {
                int landscapeIndex = CollectionUtils.indexOf(item, new CollectionUtils.Predicate<LandscapeViewModel>() {
                    @Override
                    protected boolean condition() {
                        return "near".equals(item.categoryId);
                    }
                });
                int itemIndex = CollectionUtils.lastIndexOf(map.get("near").landscapes, new CollectionUtils.Predicate<LandscapeEntry>() {
                    @Override
                    protected boolean condition() {
                        return item.isNew;
                    }
                });

                scrollCategory = landscapeIndex;
                scrollItem = itemIndex == -1 ? 0 : itemIndex;
            }

            // The category is also scrolled into view when showNew is set, when an explicit target
            // was requested, or when the selected entry is in "author".
            boolean authorSelected = landscapeEntry != null && "author".equals(landscapeEntry.categoryId);
            boolean verticalScroll = this.selectedLandscapeInfo.showNew || scrollToSelected || authorSelected;
            AppLog.logFormatted("LandscapeOrganizerViewModel", "onItemsLoaded: scroll to cat=%d, pos=%d, verticalScroll=%b", scrollCategory, scrollItem, verticalScroll);
            // Both indices must be found. For example, (1, 3) posts one event and turns off
            // automatic scrolling.
            if (scrollCategory > -1 && scrollItem > -1) {
                autoScrollEnabled = false;
                ItemScrollState scrollEvent = new ItemScrollState(scrollCategory, scrollItem);
                scrollEvent.scrollCategory = verticalScroll;
                scrollEvent.centerCategory = this.selectedLandscapeInfo.scrollToMiddle;
                categoryScrollEvent.postValue(scrollEvent);
            }
        }

        AppLog.logFormatted("LandscapeOrganizerViewModel", "onItemsLoaded: finished in %d ms", System.currentTimeMillis() - startTime);
    }

    /**
     * Loads more only when the showcase is globally enabled, its state is neither loading nor
     * error, and the repository reports that more items exist. The state becomes loading even if a
     * load is already running and loadMore is skipped.
     */
    public void onShowcaseEnabled() {
        if (LandscapeShowcaseRepository.sIsEnabled) {
            ShowcaseState value = showcaseState.getValue();
            if ((value == null || !value.isLoading()) && (value == null || !value.isError())) {
                ShowcaseViewItemRepository showcaseRepository = landscapeItems.getShowcase();
                if (showcaseRepository.canLoadMore()) {
                    // do not load more if already loading
                    LoadResult<List<LandscapeViewModel>> itemsLiveData = showcaseRepository.getItemsLiveData().getValue();
                    if (itemsLiveData == null || !itemsLiveData.isLoading()) {
                        showcaseRepository.loadMore(2);
                    }
                    showcaseState.setValue(ShowcaseState.loading());
                    enabledState.postValue(true);
                }
            }
        }
    }

    /**
     * The retry path after an error: unlike onShowcaseEnabled, it ignores the error state. It
     * throws when nothing more can load, and it expects the items LiveData to already hold a
     * value.
     */
    public void onRetryShowcaseLoad() {
        AppLog.logTagged("LandscapeOrganizerViewModel", "onRetryShowcaseLoad");
        ShowcaseViewItemRepository showcaseRepository = landscapeItems.getShowcase();
        if (!showcaseRepository.canLoadMore()) {
            throw new IllegalStateException("No more items");
        }
        if (!showcaseRepository.getItemsLiveData().getValue().isLoading()) {
            showcaseRepository.loadMore(2);
        }
        showcaseState.setValue(ShowcaseState.loading());
        enabledState.postValue(true);
    }

    public LiveData<ProgressState> getShowcaseStatus() {
        return showcaseStatus;
    }

    public LiveData<List<LandscapeViewModel>> getLandscapes() {
        return landscapeItems.getCategories();
    }

    public LiveData<ShowcaseState> getShowcaseState() {
        return showcaseState;
    }

    /**
     * Enables each disabled category and sets a reload result for each one. For example, three
     * disabled categories produce three results, one after another.
     */
    public void markCategoriesShown() {
        List<LandscapeViewModel> list = landscapeItems.getCategories().getValue();

        for (int i = 0; i < list.size(); i++) {
            LandscapeViewModel category = list.get(i);
            if (!category.enabled) {
                category.enabled = true;
                CategoryReloadResult result = new CategoryReloadResult(category.categoryId);
                categoryUpdates.setValue(result);
            }
        }
    }

    /**
     * The tutorial address ends with the normalized current locale. The request goes out with code
     * 10.
     */
    public void onTutorialClick(LandscapeViewModel category) {
        NavigationRequest event = new NavigationRequest();
        String locale = LocaleManager.normalizeLocale(LocaleManager.getLocale());
        event.uri = Uri.parse("http://tutorials.example/tutorial/create_photo_landscape/" + locale);
        event.requestCode = 10;
        navigationEvent.setValue(event);
    }

    /**
     * Checks run in this order: selection mode toggles the entry; an updated entry while the
     * license is locked opens the exit dialog; anything else is selected with action -1.
     */
    public void onLandscapeClick(int position, LandscapeEntry item) {
        ActionModeState status = getPhotoStatus().getValue();
        // In selection mode, a click on a selectable entry toggles its selection instead of choosing
        // it.
        if (status != null && status.active && item.selectable) {
            categoryRepository.toggleSelection(position, item);
            return;
        }

        // The license is read at click time, not from premiumEnabled, so an unlock during the
        // session takes effect at once.
        LicenseManager licenseManager = Host.getInstance().getModel().getLicenseManager();
        if (item.updated && !licenseManager.isUnlocked()) {
            exitEvent.setValue(new DialogState(true));
            return;
        }

        String landscapeId = item.id;
        // A default entry is chosen as a null id, which is the same path the default choice uses.
        if (item.isDefault) {
            landscapeId = null;
        }
        String thumbnailUrl = item.thumbnailUrl;
        // Remembered so that applyCategoryChange can clear this entry's new marker after the
        // selection is applied.
        pendingLandscape = item;
        selectLandscape(landscapeId, thumbnailUrl, -1);
    }

    public boolean onLandscapeLongClick(int position, LandscapeEntry item) {
        ActionModeState status = getPhotoStatus().getValue();
        // A long click starts selection only for selectable entries and only when selection mode is
        // not already on. Returning false leaves the event to other handlers.
        if (item.selectable && (status == null || !status.active)) {
            categoryRepository.startSelection(position, item);
            return true;
        }

        return false;
    }

    /**
     * bindingEnabled is false for this dialog, which is how onCategorySelected knows to close it
     * and run a pending action.
     */
    public void showSortMenu() {
        DialogState event = new DialogState();
        event.visible = true;
        event.bindingEnabled = false;
        event.selectedIndex = selectedCategory;
        event.items = getCategoryLabels();
        categoryChangeState.setValue(event);
    }

    /**
     * Reads the dialog that is currently posted, so a dialog must have been shown first. For
     * example, with the sort menu at index 1, choosing 0 sets categoryChanged, sets
     * selectedCategory to 0, hides the dialog, refreshes the summary and runs any pending action.
     */
    public void onCategorySelected(int index) {
        DialogState state = categoryChangeState.getValue();
        categoryChanged = state.selectedIndex != index;

        selectedCategory = index;
        categoryChosen = true;
        // showSortMenu posts bindingEnabled false and selectLandscape posts it true.
        // Only the first kind is hidden here and runs the pending action. The second kind stays
        // open and only moves its selected index.
        boolean orientationChanged = !state.bindingEnabled;
        if (orientationChanged) {
            state.visible = false;
        }

        if (!orientationChanged && categoryChanged) {
            state.selectedIndex = index;
        }

        categoryChangeState.setValue(state);

        // Also dereferences settingsEvent's value, so updateSettings must have run before the
        // dialog is used.
        TopSectionVisibility event = settingsEvent.getValue();
        event.summary = getSelectedLabel();
        settingsEvent.setValue(event);

        if (orientationChanged && pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Confirms the index that the dialog currently shows. It hides either kind of dialog and runs
     * any pending action, which completes a selection that selectLandscape deferred.
     */
    public void refreshCategory() {
        DialogState state = categoryChangeState.getValue();
        int index = categoryChangeState.getValue().selectedIndex;
        categoryChanged = state.selectedIndex != index;

        selectedCategory = index;
        state.visible = false;

        categoryChangeState.setValue(state);

        TopSectionVisibility event = settingsEvent.getValue();
        event.summary = getSelectedLabel();
        settingsEvent.setValue(event);

        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Dropping the pending action means a selection that waited on the dialog is abandoned and no
     * result is published.
     */
    public void onOptionsDismissed() {
        TopSectionVisibility event = settingsEvent.getValue();
        event.summary = getSelectedLabel();
        settingsEvent.setValue(event);
        pendingAction = null;
    }

    /**
     * Index 0 gives the location name. Any other value gives the second label.
     */
    private String getSelectedLabel() {
        CharSequence[] labels = getCategoryLabels();
        return selectedCategory == 0 ? labels[0].toString() : labels[1].toString();
    }

    /**
     * The order of this array defines what selectedCategory 0 and 1 mean for the dialogs, the
     * summary and setResult.
     */
    private CharSequence[] getCategoryLabels() {
        return new CharSequence[]{selectedLandscapeInfo.location.getName(), LocaleManager.translate("Everywhere I go")};
    }

    public void onSettingsClick() {
        landscapeRepository.onEditClick();
    }

    /**
     * In gallery and camera discovery, the hint is cleared and an analytics event is logged before
     * the browse request is delegated.
     */
    public void onBrowseForPhoto() {
        if (landscapeRepository.isGalleryAndCameraDiscovery()) {
            hideHint();
            Engine.getInstance().firebaseAnalytics.logEvent("lo_discovery_browse_for_photo", new Bundle());
        }

        landscapeRepository.onBrowseForPhoto();
    }

    /**
     * Routes results by request code. Codes 2, 3, 5, 7, 8 and 9 go to landscapeRepository. Code 4,
     * which onCameraClick posts, goes to onLandscapeFileSelected, and 6 goes to
     * categoryRepository. Codes 11 and 12 set up storage and reload, and 12 also reaches
     * showcaseRepository. Code 13, which onOpenFileClick posts, goes to showcaseRepository. Other
     * codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 2:
            case 3:
            case 7:
            case 8:
            case 9:
                landscapeRepository.onActivityResult(requestCode, resultCode, intent);
                break;
            case 4:
                onLandscapeFileSelected(resultCode, intent);
                break;
            case 5:
                landscapeRepository.onActivityResult(requestCode, resultCode, intent);
                break;
            case 6:
                categoryRepository.finishRequest(resultCode, intent);
                break;
            case 11:
                onFileSelected(resultCode, intent);
                break;
            case 12:
                onFileSelected(resultCode, intent);
                showcaseRepository.onActivityResult(requestCode, resultCode, intent);
                break;
            case 13:
                Uri windowFolderUri = GmtCorrectionStore.getUri("storageYoWindowFolder");
                // Code 13 expects a storage folder URI to have been stored already. A null URI
                // is reported here.
                ObjectUtils.assertNotNull(windowFolderUri, "Ouch....");
                showcaseRepository.onActivityResult(requestCode, resultCode, intent);
                break;
            default:
                break;
        }
    }

    /**
     * Only a successful result with data counts. The returned URI becomes the landscape storage
     * root, then the author and recent categories are reloaded in restoring mode.
     */
    private void onFileSelected(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && (intent.getData() != null)) {
            Uri uri = intent.getData();
            Host.getInstance().getModel().getLandscapeStorage().initializeWithUri(uri);
            restoreLandscapes();
        }
    }

    /**
     * Tries three steps in order: collapse an expanded FAB and reset the hint, turn off an active
     * hint, or choose the default landscape with action 0, which publishes a result. It always
     * returns true, so the back press is consumed.
     */
    public boolean onBackPressed() {
        FabState state = fabState.getValue();
        if (state != null && state.expanded) {
            state.expanded = false;
            fabState.setValue(state);
            viewModeState.setValue(new ViewModeState(false));
        } else {
            ViewModeState vmstate = viewModeState.getValue();
            if (vmstate != null && vmstate.active) {
                vmstate.active = false;
                viewModeState.setValue(vmstate);
            } else {
                selectLandscape(null, null, 0);
            }
        }

        return true;
    }

    /**
     * These six handlers each forward to a single categoryRepository call and change no state in
     * this class.
     */
    public void onProviderAction() {
        categoryRepository.confirmDelete();
    }

    public void onLicenseAction() {
        categoryRepository.shareSelected();
    }

    public void onWeatherAction() {
        categoryRepository.editSelected();
    }

    public void onHelpAction() {
        categoryRepository.openSelected();
    }

    public void onDownloadAction() {
        categoryRepository.deleteSelected();
    }

    public void onPreviewAction() {
        categoryRepository.clearSelection();
    }

    /**
     * modified is set before selecting, so selectLandscape takes the direct path and the published
     * result carries modified true.
     */
    private void onDownloadedLandscape(LandscapeEditRequest downloaded) {
        modified = true;
        selectLandscape(downloaded.landscapeId, downloaded.thumbnailUrl, -1);
    }

    /**
     * The result of this request comes back through onActivityResult with code 4.
     */
    public void onCameraClick() {
        NavigationRequest event = new NavigationRequest();
        event.requestCode = 4;
        navigationEvent.setValue(event);
    }

    /**
     * Unrecognized files get a message. Landscape files are imported through showcaseRepository.
     * Any other recognized file is opened in the sky eraser with both flags false.
     */
    private void onLandscapeFileSelected(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            LandscapeFileInfoReader.FileInfo fileInfo = LandscapeFileInfoReader.getInfo(getApplication(), uri);
            if (fileInfo == null) {
                alertEvent.setValue(new MessageState(LocaleManager.translate("Landscape file must have an .yla or image extension?"), 0));
                return;
            }
            if (fileInfo.isLandscape) {
                showcaseRepository.startImport(uri);
            } else {
                landscapeRepository.openInSkyEraser(uri, false, false);
            }
        }
    }

    /**
     * Same discovery handling as onBrowseForPhoto, with its own analytics event.
     */
    public void onOpenCamera() {
        if (landscapeRepository.isGalleryAndCameraDiscovery()) {
            hideHint();
            Engine.getInstance().firebaseAnalytics.logEvent("lo_discovery_open_camera", new Bundle());
        }

        landscapeRepository.openCamera();
    }

    public void onShowcaseClick() {
        showcaseRepository.cancelImport();
    }

    /**
     * Tries four cases in order: storage access is already set, verbose logging is on (only a
     * warning is shown), write permission is granted, or permission must be requested. Only the
     * first and last cases can lead to a reload or import.
     */
    public void onOpenFileClick() {
        if (Host.getInstance().getModel().getLandscapeStorage().hasAccess()) {
            Uri uri = GmtCorrectionStore.getUri("storageYoWindowFolder");
            // The stored folder URI is URL-decoded, and its "tree/primary:/document/primary:"
            // segment is rewritten to "root/primary" so it can be compared with the app storage
            // URI. The import uses the original, undecoded URI.
            String s = HexFormatter.INSTANCE.urlDecode(uri.toString());
            s = s.replace("tree/primary:/document/primary:", "root/primary");
            Uri selectedUri = Uri.parse(s);
            Uri appStorageUri = AppStorage.getStorageUri(getApplication());

            if (appStorageUri.equals(selectedUri)) {
                showcaseRepository.importLandscapesFromUri(uri);
            } else {
                // A different folder is handled by sending the user to pick one with request code
                // 13, which onActivityResult passes to showcaseRepository.
                NavigationRequest event = new NavigationRequest();
                event.requestCode = 13;
                navigationEvent.setValue(event);
            }

        } else if (AppLog.verboseLogging) {
            storageWarningEvent.setValue(true);

        } else if (DeviceInfo.hasPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            List<LandscapeViewModel> list = landscapeItems.getCategories().getValue();
            LandscapeViewModel authorCategory = CollectionUtils.find(list, new CollectionUtils.Predicate<LandscapeViewModel>() {
                @Override
                protected boolean condition() {
                    return "author".equals(getItem().categoryId);
                }
            });
            // With permission granted, an empty author category shows a message, and a non-empty
            // one scrolls to that category's position in the list.
            if (authorCategory.landscapes.isEmpty()) {
                alertEvent.setValue(new MessageState(LocaleManager.translate("No landscapes found"), 1));

            } else {
                Integer categoryPosition = list.indexOf(authorCategory);
                scrollToCategory.setValue(categoryPosition);
            }

        } else {
            LandscapeSelection selection = new LandscapeSelection();
            selection.requestCode = 123;
            selection.permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            selection.message = LocaleManager.translate("A permission required to open files");
            // An empty grant array or a denial does nothing. A grant reloads the author and recent
            // categories in restoring mode.
            selection.callback = new PermissionCallback() {
                @Override
                public void onPermissionResult(int[] grantResults) {
                    if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        restoreLandscapes();
                    }
                }
            };

            permissionRequest.setValue(selection);
        }
    }

    /**
     * When landscapes must be moved first, the migration runs, and its finishedSignal triggers the
     * reload through onRestoreDone. Otherwise the reload starts at once.
     */
    public void onRequestStorage() {
        if (MoveLandscapesTask.isMoveNeeded(getApplication())) {
            permissionRepository.startMigration();

        } else {
            restoreLandscapes();
        }
    }

    private void onRestoreDone() {
        restoreLandscapes();
    }

    /**
     * restoring is set before the reloads start, so the reload result observed through
     * getMergedState sees it. Only the author and recent categories are reloaded.
     */
    private void restoreLandscapes() {
        restoring = true;
        landscapeItems.reloadCategoryItems("author");
        landscapeItems.reloadCategoryItems("recent");
    }

    /**
     * Each call builds a new mediator over three sources. MediatorLiveData observes its sources
     * only while it has an active observer, so restore completion is detected only while the
     * screen observes the returned LiveData.
     */
    public LiveData<CategoryReloadResult> getMergedState() {
        MediatorLiveData<CategoryReloadResult> mediator = new MediatorLiveData<>();
        mediator.addSource(categoryUpdates, (Observer<CategoryReloadResult>) result -> mediator.setValue(result));
        mediator.addSource(categoryRepository.getDefaultLandscapeState(), (Observer<CategoryReloadResult>) result -> mediator.setValue(result));
        mediator.addSource(landscapeItems.getReloadResult(), (Observer<CategoryReloadResult>) result -> {
            // onRestoringFinished clears restoring. So, of the two reloads started by
            // restoreLandscapes, only the first result to arrive triggers the restore message.
            if (restoring) {
                onRestoringFinished(landscapeItems.getCategories().getValue());
            }

            mediator.setValue(result);
        });
        return mediator;
    }

    /**
     * Reports "restored" when an author category exists and has entries, and "No landscapes found"
     * otherwise. Only in the first case does it also scroll to the author category. Updates use
     * postValue, and restoring is cleared last.
     */
    private void onRestoringFinished(List<LandscapeViewModel> categories) {
        AppLog.logTagged("LandscapeOrganizerViewModel", "onRestoringFinished:");
        LandscapeViewModel category = CollectionUtils.find(categories, new CollectionUtils.Predicate<LandscapeViewModel>() {
            @Override
            protected boolean condition() {
                return "author".equals(getItem().categoryId);
            }
        });
        String message;
        boolean uiChange = category != null && !category.landscapes.isEmpty();
        if (!uiChange) {
            message = LocaleManager.translate("No landscapes found");
        } else {
            message = LocaleManager.translate("Your landscapes restored");
        }

        MessageState event = new MessageState(message, 1);
        alertEvent.postValue(event);
        restoringState.postValue(false);
        if (uiChange) {
            Integer index = categories.indexOf(category);
            scrollToCategory.postValue(index);
        }

        restoring = false;
    }

    /**
     * A missing id is reported through the assertion. A found entry marks the session unlocked
     * before selecting, so the result carries unlocked true.
     */
    private void onLandscapeRestore(String landscapeId) {
        LandscapeEntry item = landscapeItems.findItemAnywhere(landscapeId);
        if (item == null) {
            String message = "can not find item for " + landscapeId;
            ObjectUtils.assertNotNull(item, message);
        } else {
            unlocked = true;
            selectLandscape(landscapeId, item.thumbnailUrl, -1);
        }
    }

    /**
     * Selects the default landscape with action 11 and sends a hidden exit dialog state to close
     * that dialog.
     */
    public void onDefaultClick() {
        selectLandscape(null, null, 11);
        exitEvent.setValue(new DialogState(false));
    }

    public LiveData<LandscapeOrganizerResult> getResultEvent() {
        return resultEvent;
    }

    public LiveData<TopSectionVisibility> getSettingsEvent() {
        return settingsEvent;
    }

    /**
     * Returns the mutable stream, so the caller can set FAB state directly, unlike the other
     * getters.
     */
    public MutableLiveData<FabState> getFabState() {
        return fabState;
    }

    public LiveData<ActionModeState> getPhotoStatus() {
        return photoStatus;
    }

    public LiveData<Boolean> getVisibilityState() {
        return enabledState;
    }

    public LiveData<ItemStateChange> getSelectionEvent() {
        return itemScrollEvent;
    }

    public LiveData<DialogState> getCategoryChanges() {
        return categoryChangeState;
    }

    public LiveData<LandscapeSelection> getPermissionEvent() {
        return permissionRequest;
    }

    public LiveData<NavigationRequest> getNavigationEvent() {
        return navigationEvent;
    }

    public LiveData<ViewModeState> getViewModeState() {
        return viewModeState;
    }

    public LiveData<MessageState> getAlertEvent() {
        return alertEvent;
    }

    public LiveData<ItemScrollState> getCategoryScrollEvent() {
        return categoryScrollEvent;
    }

    public LiveData<Integer> getScrollToCategory() {
        return scrollToCategory;
    }

    public LiveData<Boolean> getRestoringState() {
        return restoringState;
    }

    public LiveData<DialogState> getExitEvent() {
        return exitEvent;
    }

    public LiveData<DialogState> getDialogEvent() {
        return dialogEvent;
    }

    public LiveData<Boolean> getDisposeEvent() {
        return disposeEvent;
    }

    public LiveData<Boolean> getStorageWarningEvent() {
        return storageWarningEvent;
    }

    /**
     * Reflects the license at construction, not the current license.
     */
    public boolean isPremium() {
        return premiumEnabled;
    }

    /**
     * Shown only in gallery and camera discovery, and only when no hint is active. It starts as
     * pending, and toggleFabMenu later turns pending into expanded.
     */
    private void showHint() {
        if (landscapeRepository.isGalleryAndCameraDiscovery()) {
            ViewModeState state = viewModeState.getValue();
            if (state == null || !state.active) {
                ViewModeState viewModeState = new ViewModeState();
                viewModeState.active = true;
                viewModeState.pending = true;
                this.viewModeState.setValue(viewModeState);
            }
        }
    }

    /**
     * Sets null rather than an inactive state, so every reader of viewModeState checks for null.
     */
    private void hideHint() {
        viewModeState.setValue(null);
    }

    /**
     * Reports a change when there are no parameters yet, when the parameters differ, when the
     * license state changed since construction, or when a scroll target is requested. For example,
     * identical parameters, the same license and an empty scrollToLandscape return false.
     */
    public boolean isSelectionChanged(LandscapeOrganizerParams params) {
        if (selectedLandscapeInfo != null) {
            LicenseManager licenseManager = Host.getInstance().getModel().getLicenseManager();
            boolean same = !selectedLandscapeInfo.isDifferent(params)
                    && isPremium() == licenseManager.isUnlocked()
                    && TextUtils.isEmpty(params.scrollToLandscape);

            return !same;
        }

        return true;
    }

    /**
     * Applies the selection at once for the default (null) id, when geo location is off, after a
     * dialog choice, or after an edit. Otherwise it compares the nearby group of the new and
     * previous entries.
     */
    private void selectLandscape(String landscapeId, String thumbnailUrl, int action) {
        String prevLandscapeId = selectedLandscapeInfo.getSelectedLandscapeId();
        if (landscapeId == null || !selectedLandscapeInfo.geoLocationActive || categoryChosen || modified) {
            notifyLandscapeSelected(landscapeId);
            applyCategoryChange(landscapeId);
            setResult(landscapeId, thumbnailUrl, action);
            return;
        }

        LandscapeEntry selectedEntry = landscapeItems.findItemAnywhere(landscapeId);
        LandscapeEntry prevSelectedEntry = landscapeItems.findItemAnywhere(prevLandscapeId);
        // group 2 marks a landscape from the nearby group
        boolean newNearby = selectedEntry != null && selectedEntry.group == 2;
        boolean prevNearby = prevSelectedEntry != null && prevSelectedEntry.group == 2;

        // For example, moving from a group-2 entry to a group-1 entry changes the group and opens
        // the dialog at selectedCategory. Moving to a group-2 entry opens it at index 0. Two
        // entries from the same group skip the dialog unless the geo location is new.
        boolean nearbyChanged = newNearby != prevNearby;
        // the category dialog is shown only when the nearby group changes or the geo location is new
        if (!nearbyChanged && !selectedLandscapeInfo.isNewGeoLocation) {
            notifyLandscapeSelected(landscapeId);
            applyCategoryChange(landscapeId);
            setResult(landscapeId, thumbnailUrl, action);
            return;
        }

        // the result is set once the category dialog is closed
        int oldIndex = !newNearby ? selectedCategory : 0;
        // Captures the arguments, so the deferred result uses the values from this call even if
        // the state changes before the dialog closes.
        pendingAction = () -> {
            notifyLandscapeSelected(landscapeId);
            setResult(landscapeId, thumbnailUrl, action);
        };

        DialogState change = new DialogState();
        change.visible = true;
        change.bindingEnabled = true;
        change.selectedIndex = oldIndex;
        change.items = getCategoryLabels();
        // The dialog is posted with bindingEnabled set to true. onCategorySelected reads that flag to
        // tell this dialog apart from the one showSortMenu opens.
        categoryChangeState.setValue(change);
    }

    /**
     * Acts only on the entry clicked in onLandscapeClick, and only for a non-null id. A new entry
     * loses its flag and a row update is posted. Otherwise its category's new flag is cleared, an
     * updated reload result is posted and the group state is saved.
     */
    private void applyCategoryChange(String landscapeId) {
        if (landscapeId == null || pendingLandscape == null) {
            return;
        }

        boolean stateChanged = false;
        if (pendingLandscape.isNew) {
            pendingLandscape.isNew = false;
            stateChanged = true;
        }

        LandscapeViewModel category = landscapeItems.getCategoriesById().get(pendingLandscape.categoryId);
        if (!stateChanged) {
            // the category is reset only when the landscape was not marked as new
            if (category.isNew) {
                category.isNew = false;

                CategoryReloadResult result = new CategoryReloadResult(category.categoryId);
                result.updated = true;
                categoryUpdates.setValue(result);

                landscapeItems.getShowcase().saveGroupState(category);
            }

        } else if (stateChanged) {
            ItemStateChange event = new ItemStateChange();
            event.categoryId = pendingLandscape.categoryId;
            event.position = category.landscapes.indexOf(pendingLandscape);
            event.updated = true;
            itemScrollEvent.setValue(event);
        }
    }

    /**
     * A null id returns early, so choosing the default changes no row flags. Otherwise the
     * previously selected row is unmarked, the new row is marked, and the stored landscape info
     * loses its new flag and is applied.
     */
    private void notifyLandscapeSelected(String landscapeId) {
        if (landscapeId == null) return;

        LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
        if (landscapeId != null) {
            if (!landscapeId.equals(selectedLandscapeInfo.getSelectedLandscapeId())) {
                if (selectedLandscapeInfo.getSelectedLandscapeId() != null) {
                    setSelectedState(selectedLandscapeInfo.getSelectedLandscapeId(), false);
                }
            }
        }

        if (landscapeId != null) {
            setSelectedState(landscapeId, true);
        }

        if (landscapeInfo == null) {
            AppLog.logSevere("landscapeInfo is null");
        } else {
            landscapeInfo.setNew(false);
            landscapeInfo.apply();
            LandscapeInfoCollection.geti().apply();
        }
    }

    /**
     * When geo location is active, the resolved id of the current geo location is saved as the
     * last one used before the result is built.
     */
    private void setResult(String landscapeId, String thumbnailUrl, int action) {
        LandscapeOrganizerResult event = new LandscapeOrganizerResult();
        LocationManager manager;

        if (selectedLandscapeInfo.geoLocationActive) {
            manager = Host.getInstance().getModel().getLocationManager();
            String cityId = manager.getGeoLocationInfo().getLocationId();
            if (cityId != null) {
                cityId = manager.resolveCityId(cityId);
                UiSettings.setLastGeoLocationId(cityId);
            }
        }

        // Outside selection mode, category 1 asks the receiver to follow the geo location.
        if (selectedLandscapeInfo.geoLocationActive && !selectedLandscapeInfo.selectionMode) {
            // selectToGeoLocation is true only for category 1, and is set only outside selection
            // mode.
            event.selectToGeoLocation = selectedCategory == 1;
        }

        event.landscapeId = landscapeId;
        event.thumbnailUrl = thumbnailUrl;
        event.modified = modified;
        event.unlocked = unlocked;
        event.galleryDiscovery = landscapeRepository.isGalleryAndCameraDiscovery();
        // authorChanged is true when the selection enters or leaves the author category. For
        // example, no previous id and a new author entry gives true. An author entry replaced by a
        // non-author entry gives true. Two author entries give false, and a null id leaves it
        // false.
        if (landscapeId != null) {
            LandscapeEntry newEntry = landscapeItems.findItem("author", landscapeId);
            if (newEntry != null && selectedLandscapeInfo.getSelectedLandscapeId() == null) {
                event.authorChanged = true;
            }

            if (selectedLandscapeInfo.getSelectedLandscapeId() != null) {
                LandscapeEntry prevEntry = landscapeItems.findItem("author", selectedLandscapeInfo.getSelectedLandscapeId());
                if (prevEntry != null && newEntry == null) {
                    event.authorChanged = true;

                } else if (prevEntry == null && newEntry != null) {
                    event.authorChanged = true;
                }
            }
        }
        AppLog.logFormatted("LandscapeOrganizerViewModel", "setResult: %s, modified=%b, unlocked=%b", landscapeId, modified, unlocked);
        // The action chosen by the caller travels as the result code, for example -1 for a click,
        // 0 for back and 11 for the default button.
        event.resultCode = action;
        resultEvent.setValue(event);
    }

    /**
     * Ids that cannot be found are skipped. Otherwise the flag is set and a row update is posted
     * with the entry's position inside its category.
     */
    private void setSelectedState(String landscapeId, boolean selected) {
        LandscapeEntry item = landscapeItems.findItemAnywhere(landscapeId);
        if (item == null) return;

        item.selected = selected;

        LandscapeViewModel category = landscapeItems.getCategoriesById().get(item.categoryId);
        ItemStateChange event = new ItemStateChange();
        event.categoryId = item.categoryId;
        event.position = category.landscapes.indexOf(item);
        event.updated = true;
        itemScrollEvent.setValue(event);
    }

    /**
     * Only landscapeRepository keeps saved state, which matches what onCreate restores.
     */
    public void onSaveState(Bundle bundle) {
        landscapeRepository.onSaveState(bundle);
    }

    /**
     * Passes the timer's tick signal to onDisposeTimeTick. The event object is cast to Event and
     * not otherwise used.
     */
    protected class DisposeTimerListener implements Listener {
        @Override
        public void onEvent(Object e) {
            onDisposeTick((Event) e);
        }

        public void onDisposeTick(Event event) {
            onDisposeTimeTick();
        }
    }

    /**
     * Called from onCreate and onNewArguments, so the item repository and both controllers always
     * see the same parameters.
     */
    private void applyState(LandscapeOrganizerParams params) {
        landscapeItems.setLandscape(params);
        landscapeRepository.setLandscapeState(params);
        categoryRepository.setLandscapeSelection(params);
    }
}
