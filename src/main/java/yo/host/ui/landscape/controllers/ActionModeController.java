/*
 * Runs the multi-select action mode of the landscape organizer. It keeps the list of selected
 * entries and reports everything through LiveData objects that the owner injects with setters;
 * those setters must run before any other method, because the fields stay null until then.
 * startSelection, toggleSelection and clearSelection maintain the selection and emit per-item
 * change events plus the action mode state. confirmDelete requests a confirmation dialog;
 * deleteSelected then deletes the files in a ThreadTask, and finishDelete updates the category
 * lists. shareSelected, editSelected and openSelected act on the first selected entry, and
 * finishRequest closes the mode after sharing.
 */
package yo.host.ui.landscape.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.collect.CollectionUtils;
import rs.lib.core.BuildFlags;
import rs.lib.task.TaskEvent;
import rs.lib.locale.LocaleManager;
import rs.lib.task2.ThreadTask;
import rs.lib.util.ObjectUtils;

import yo.host.ui.landscape.LandscapeEntry;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.LandscapeViewModel;
import yo.host.ui.landscape.event.ObservableList;
import yo.host.ui.landscape.event.model.DialogState;
import yo.host.ui.landscape.event.model.ActionModeState;
import yo.host.ui.landscape.event.model.ProgressState;
import yo.host.ui.landscape.event.model.NavigationRequest;
import yo.host.ui.landscape.event.model.state.CategoryReloadResult;
import yo.host.ui.landscape.event.model.state.ItemStateChange;
import yo.lib.gl.stage.landscape.LandscapeInfo;

public class ActionModeController {
    /**
     * Kept in selection order. Index 0 is the entry that single-item actions use and whose
     * category updateModeState checks.
     */
    private List<LandscapeEntry> selected = new ArrayList<>();
    private MutableLiveData<ActionModeState> modeState;
    private MutableLiveData<ItemStateChange> itemChange;
    private MutableLiveData<DialogState> deleteDialogState;
    private MutableLiveData<ProgressState> progressState;
    private MutableLiveData<NavigationRequest> shareRequest;
    private Map<String, LandscapeViewModel> controllers;
    private LandscapeOrganizerParams landscapeSelection;
    /**
     * Unlike the other LiveData fields, this one is created here and is only handed out read-only
     * through getDefaultLandscapeState.
     */
    private MutableLiveData<CategoryReloadResult> defaultLandscapeState = new ObservableList<>();
    /**
     * Non-null only while a delete is running. deleteSelected requires it to be null, and doFinish
     * and cancelDelete reset it.
     */
    private ThreadTask<List<LandscapeEntry>> deleteTask;
    private CreateLandscapeController itemActions;
    private Context context = Engine.getInstance().getContext();
    private Picasso picasso = Picasso.get();

    /**
     * Drops the task reference and clears the listeners on its finish signal, so the next
     * deleteSelected passes its null check.
     */
    public void cancelDelete() {
        if (deleteTask != null) {
            deleteTask.getOnFinishSignal().clear();
            deleteTask = null;
        }
    }

    /**
     * Starting a selection replaces any earlier one with this single item. checked is used here
     * as the item's selected flag.
     */
    public void startSelection(int index, LandscapeEntry item) {
        selected.clear();
        item.checked = true;
        selected.add(item);
        ActionModeState state = new ActionModeState(true);
        // The new state is filled in before it is published, so observers get the visibility flags
        // in the same event that opens action mode.
        updateModeState(state);
        modeState.setValue(state);
        ItemStateChange change = new ItemStateChange();
        change.categoryId = item.categoryId;
        change.position = index;
        change.updated = true;
        itemChange.setValue(change);
    }

    /**
     * The first selected entry's category decides the result. With exactly one entry selected,
     * edit, share and properties are all shown; with more than one, all are hidden. Edit and share
     * are then hidden again unless the category rule below holds. Example: one "recent" entry with
     * logging off shows properties only.
     */
    private void updateModeState(ActionModeState state) {
        boolean isAuthor = !selected.isEmpty() && "author".equals(selected.get(0).categoryId);
        boolean isRecent = !selected.isEmpty() && "recent".equals(selected.get(0).categoryId);

        if (selected.size() == 1) {
            state.editVisible = true;
            state.shareVisible = true;
            state.propsVisible = true;
        } else {
            state.editVisible = false;
            state.shareVisible = false;
            state.propsVisible = false;
        }

        if (!isAuthor && (!BuildFlags.loggingEnabled || !isRecent)) {
            // edit and share stay enabled only for author landscapes, or for recent ones when the flag is set
            state.editVisible = false;
            state.shareVisible = false;
        }
    }

    /**
     * Flips the entry's checked flag and adds it to or removes it from the selection. It relies on
     * modeState already holding a state from startSelection, because that state object is mutated
     * and published again. When the selection becomes empty, the item change is sent first and the
     * closed mode state after it.
     */
    public void toggleSelection(int index, LandscapeEntry item) {
        boolean selectedNow = !item.checked;
        item.checked = selectedNow;
        if (selectedNow) {
            selected.add(item);
        }
        else {
            selected.remove(item);
        }

        if (!selected.isEmpty()) {
            ActionModeState state = modeState.getValue();
            updateModeState(state);
            modeState.setValue(state);
        }

        ItemStateChange change = new ItemStateChange();
        change.categoryId = item.categoryId;
        change.position = index;
        change.updated = true;
        itemChange.setValue(change);
        if (selected.isEmpty()) {
            // empty selection, close action mode
            modeState.setValue(new ActionModeState(false));
        }
    }

    /**
     * Needs at least one selected entry. One entry named "Beach" gives the message: Delete
     * landscape "Beach"?
     */
    public void confirmDelete() {
        String message;
        if (selected.size() > 1) {
            message = LocaleManager.translate("Delete landscapes?");
        }
        else {
            message = LocaleManager.format("Delete landscape \"{0}\"?", selected.get(0).name);
        }

        DialogState state = new DialogState(true);
        state.message = message;
        deleteDialogState.setValue(state);
    }

    public void deleteSelected() {
        // Progress start is published before the task exists. The check blocks a second delete
        // while one is still running.
        progressState.setValue(ProgressState.DELETE_START);
        ObjectUtils.check(deleteTask == null, "myDeleteTask NOT null!");
        deleteTask = new ThreadTask<List<LandscapeEntry>>() {
            private List<LandscapeEntry> deleted;
            private List<LandscapeEntry> failed;

            @Override
            protected void doRun() {
                AppLog.logFormatted("ActionModeController", "doRun: delete %d items", selected.size());
                List<LandscapeEntry> deletedItems = new ArrayList<>(selected.size());
                List<LandscapeEntry> failedItems = new ArrayList<>();
                collectDeletable(deletedItems, failedItems);
                deleted = deletedItems;
                failed = failedItems;
            }

            @Override
            protected void doFinish(TaskEvent event) {
                finishDelete(failed, deleted);
                deleteTask = null;
            }
        };
        deleteTask.start();
    }

    /**
     * Failed entries are unchecked and refreshed in place. Deleted entries are unchecked, removed
     * from their category list and reported as removed. If a deleted entry is the currently chosen
     * landscape, its category hides the edit button and an updated reload result goes out on
     * defaultLandscapeState. Action mode closes at the end whether or not anything failed.
     */
    private void finishDelete(List<LandscapeEntry> failed, List<LandscapeEntry> deleted) {
        progressState.setValue(ProgressState.DELETE_FINISH);
        for (int i = 0; i < failed.size(); i++) {
            // notify only failed items
            LandscapeEntry item = failed.get(i);
            item.checked = false;
            LandscapeViewModel controller = controllers.get(item.categoryId);
            ItemStateChange change = new ItemStateChange();
            change.categoryId = item.categoryId;
            change.position = controller.landscapes.indexOf(item);
            change.updated = true;
            itemChange.setValue(change);
        }

        for (int i = 0; i < deleted.size(); i++) {
            LandscapeEntry item = deleted.get(i);
            String category = item.categoryId;
            LandscapeViewModel controller = controllers.get(category);
            item.checked = false;
            ItemStateChange change = new ItemStateChange();
            change.categoryId = item.categoryId;
            // The position must be read before the entry is removed on the next lines; after
            // removal indexOf would return -1.
            change.position = controller.landscapes.indexOf(item);
            change.removed = true;
            controller.landscapes.remove(item);
            itemChange.setValue(change);

            if (item.id.equals(landscapeSelection.getSelectedLandscapeId())) {
                controller.showEditButton = false;
                CategoryReloadResult result = new CategoryReloadResult(controller.categoryId);
                result.updated = true;
                defaultLandscapeState.setValue(result);
            }
        }

        hideActionMode();
    }

    private void hideActionMode() {
        modeState.setValue(new ActionModeState(false));
    }

    private void collectDeletable(List<LandscapeEntry> deleted, List<LandscapeEntry> failed) {
        for (LandscapeEntry item:selected) {
            LandscapeInfo info = item.info;
            boolean deleteOk;
            String localPath = info.getLocalPath();
            if (localPath != null) {
                File file = new File(localPath);
                deleteOk = file.delete();
                if (!deleteOk) {
                    failed.add(item);
                    continue;
                } else {
                    deleted.add(item);
                    // remove the cached thumbnail
                    File thumbFile = new File(item.thumbnailUrl.replace("file://", ""));
                    thumbFile.delete();
                    picasso.invalidate(thumbFile);
                    continue;
                }
            }
            else if (info.isContentUri()) {
                Uri uri = info.getUri();
                DocumentFile document = DocumentFile.fromSingleUri(context, uri);
                deleteOk = document.delete();
                if (!deleteOk) {
                    failed.add(item);
                    continue;
                } else {
                    deleted.add(item);
                    // remove the cached thumbnail
                    File thumbFile = new File(item.thumbnailUrl.replace("file://", ""));
                    thumbFile.delete();
                    picasso.invalidate(thumbFile);
                    continue;
                }
            }
            // Reached only when the entry has neither a local path nor a content URI.
            failed.add(item);
        }

    }

    /**
     * Shares the first selected entry by publishing a navigation request with request code 6. The
     * progress shown here stays up until finishRequest hides it. If the entry has neither a local
     * path nor a content URI, the request still goes out with empty extras.
     */
    public void shareSelected() {
        progressState.setValue(new ProgressState(true));

        LandscapeInfo info = selected.get(0).info;
        NavigationRequest request = new NavigationRequest();
        request.requestCode = 6;
        Bundle extras = new Bundle();

        ArrayList<Uri> imageUris = new ArrayList<>();
        if (info.getLocalPath() != null) {
            ArrayList<File> files = new ArrayList<>();
            files.add(new File(info.getLocalPath()));
            for (File file : files) {
                Uri uri;
                // Below Android N a plain file URI is used. From N on, the file is exposed through
                // the FileProvider authority, because the platform rejects file URIs passed to
                // other apps.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(file);
                }
                else {
                    uri = FileProvider.getUriForFile(context, "yo.app.fileprovider", file);
                }
                imageUris.add(uri);
            }
        }
        else if (info.isContentUri()) {
            imageUris.add(info.getUri());
        }
        // Only the first URI is attached, under the standard send-stream extra key.
        if (!imageUris.isEmpty()) extras.putParcelable("android.intent.extra.STREAM", imageUris.get(0));
        request.extras = extras;
        shareRequest.setValue(request);
    }

    /**
     * Edit and open both act on the first selected entry and close action mode afterwards.
     */
    public void editSelected() {
        LandscapeEntry item = selected.get(0);
        itemActions.onLandscapeItemClick(item);
        hideActionMode();
    }

    public void openSelected() {
        LandscapeEntry item = selected.get(0);
        itemActions.openLandscapeFile(item);
        hideActionMode();
    }

    public void clearSelection() {
        // The item field supplied by IndexedAction holds the current element. Each entry is
        // unchecked and reported at its position in its category list before the selection is
        // emptied.
        CollectionUtils.forEach(selected, new CollectionUtils.IndexedAction<LandscapeEntry>() {
            @Override
            public void run() {
                item.checked = false;
                LandscapeViewModel controller = controllers.get(item.categoryId);
                ItemStateChange change = new ItemStateChange();
                change.categoryId = item.categoryId;
                change.position = controller.landscapes.indexOf(item);
                change.updated = true;
                itemChange.setValue(change);
            }
        });
        selected.clear();
        // notify we have nothing selected to hide the action mode
        modeState.setValue(new ActionModeState(false));
    }

    public LiveData<CategoryReloadResult> getDefaultLandscapeState() {
        return defaultLandscapeState;
    }

    /**
     * These setters connect the LiveData objects and collaborators owned by the organizer; they
     * must all be set before selection, delete or share calls.
     */
    public void setDeleteDialogState(MutableLiveData<DialogState> state) {
        deleteDialogState = state;
    }

    public void setModeState(MutableLiveData<ActionModeState> state) {
        modeState = state;
    }

    public void setItemChange(MutableLiveData<ItemStateChange> state) {
        itemChange = state;
    }

    public void setProgressState(MutableLiveData<ProgressState> state) {
        progressState = state;
    }

    public void setShareRequest(MutableLiveData<NavigationRequest> state) {
        shareRequest = state;
    }

    public void setControllers(Map<String, LandscapeViewModel> value) {
        controllers = value;
    }

    public void setLandscapeSelection(LandscapeOrganizerParams value) {
        landscapeSelection = value;
    }

    public void setItemActions(CreateLandscapeController value) {
        itemActions = value;
    }

    /**
     * Runs when the share activity returns: it hides the progress that shareSelected showed and
     * closes action mode.
     */
    public void finishRequest(int requestCode, Intent data) {
        progressState.setValue(new ProgressState(false));
        modeState.setValue(new ActionModeState(false));
    }
}
