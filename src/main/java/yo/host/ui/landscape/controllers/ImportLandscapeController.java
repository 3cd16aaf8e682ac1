/*
 * Imports landscape archives either one file at a time or by scanning a picked folder, and reports
 * through LiveData holders that the owner must inject with the setters before any import starts. A
 * single file goes through startImport, which either loads it at once or stores it in pendingUri
 * and asks for a directory with navigation request 12; onActivityResult then resumes with that
 * pending URI, or on code 13 starts a folder import. Folder imports run ImportTask on a
 * LandscapeDirImportHelper and, when it finishes, publish progress, the source tab to show and a
 * toast message.
 */
package yo.host.ui.landscape.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.collect.CollectionUtils;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeImportTask;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.event.model.MessageState;
import yo.host.ui.landscape.event.model.NavigationRequest;
import yo.host.ui.landscape.event.model.ProgressState;
import yo.lib.model.location.database.IOExecutorTask;

/**
 * Business logic for landscape file(s) import.
 */
public class ImportLandscapeController {
    /**
     * Static, so it is shared by every instance; it is set when a folder import starts and cleared
     * on finish or in cancelImport.
     */
    private static boolean importInProgress;
    private MutableLiveData<NavigationRequest> navigationState;
    private MutableLiveData<Uri> pickedUriState = new MutableLiveData<>();
    private MutableLiveData<String> recentSourceState = new MutableLiveData<>();
    private ImportTask importTask;
    private MutableLiveData<ProgressState> progressState;
    /**
     * Holds the file URI across the directory request; it is read back when result code 12
     * arrives.
     */
    private Uri pendingUri;
    private MutableLiveData<MessageState> messageState;
    private Context context;

    public ImportLandscapeController() {
        context = Engine.getInstance().getContext();
    }

    /**
     * Starts single file import.
     * Shows UI request to select path if needed.
     *
     * @param uri landscape archive file URI
     */
    public void startImport(Uri uri) {
        ObjectUtils.assertMainThread();
        LandscapeStorage landscapeStorage = Host.getInstance().getModel().getLandscapeStorage();
        // The file is loaded at once when verbose logging is off or storage already has access;
        // otherwise the code below asks the user to pick a directory first.
        if (!AppLog.verboseLogging || landscapeStorage.hasAccess()) {
            progressState.setValue(ProgressState.STARTED);
            loadLandscapeFromUri(uri);
            return;
        }
        pendingUri = uri;
        NavigationRequest request = new NavigationRequest();
        Bundle bundle = new Bundle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the picker opens at the primary external storage root.
            bundle.putParcelable(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("content://com.android.externalstorage.documents/root/primary"));
        }
        request.extras = bundle;
        request.requestCode = 12;
        navigationState.setValue(request);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ObjectUtils.assertMainThread();
        // Any result other than RESULT_OK, such as a cancelled picker, is dropped, and pendingUri
        // is kept.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 12) {
            loadLandscapeFromUri(pendingUri);
        } else if (requestCode == 13) {
            // Code 13 carries the picked folder tree URI in the intent data.
            importLandscapesFromUri(data.getData());
        }
    }

    public static boolean isImportInProgress() {
        return importInProgress;
    }

    /**
     * Called when request to import all landscapes from specified folder.
     * Finishes with the toast message notification for user.
     *
     * @param data uri data
     */
    public void importLandscapesFromUri(final Uri data) {
        AppLog.logFormatted("ImportLandscapeController", "importLandscapesFromUri: %s", data);
        ObjectUtils.assertMainThread();
        // Only one folder import may run at a time; both the task field and the static flag must
        // be clear.
        ObjectUtils.assertNull(importTask, "Ouch!");
        ObjectUtils.assertFalse(importInProgress, "Ouch!");
        importInProgress = true;
        progressState.setValue(new ProgressState(true, LocaleManager.translate("Please wait..."), true));
        ImportTask task = new ImportTask(data);
        task.getOnFinishSignal().addOnce(event -> {
            importInProgress = false;
            // Reads the result through the importTask field, which is why the task is stored
            // before start is called.
            List<LandscapeDirImportHelper.ImportData> importDataList = (List<LandscapeDirImportHelper.ImportData>) importTask.getResult();
            importTask = null;
            progressState.setValue(new ProgressState(false));
            boolean hasUserLandscapes = CollectionUtils.find(importDataList, new CollectionUtils.Predicate<LandscapeDirImportHelper.ImportData>() {
                @Override
                protected boolean condition() {
                    return ((LandscapeDirImportHelper.ImportData) item).targetDir.equals("my");
                }
            }) != null;
            boolean hasImportedLandscapes = CollectionUtils.find(importDataList, new CollectionUtils.Predicate<LandscapeDirImportHelper.ImportData>() {
                @Override
                protected boolean condition() {
                    return ((LandscapeDirImportHelper.ImportData) item).targetDir.equals("imported");
                }
            }) != null;
            // If both kinds are found, "recent" is set last and so is the value observers see.
            if (hasUserLandscapes) {
                recentSourceState.setValue("author");
            }
            if (hasImportedLandscapes) {
                recentSourceState.setValue("recent");
            }
            // An empty result, including one from a cancelled helper, reports "No landscapes
            // found".
            if (!hasUserLandscapes && !hasImportedLandscapes) {
                messageState.setValue(new MessageState(LocaleManager.translate("No landscapes found"), 1));
            } else {
                messageState.setValue(new MessageState(LocaleManager.translate("Your landscapes restored"), 1));
            }
        });
        importTask = task;
        task.start();
    }

    /**
     * Runs LandscapeImportTask on one file URI; the progress state always ends as FINISHED, but
     * the source and picked URI are published only when the task reports no error.
     */
    private void loadLandscapeFromUri(Uri uri) {
        ObjectUtils.assertMainThread();
        final LandscapeImportTask task = new LandscapeImportTask(uri);
        task.getOnFinishSignal().add(new Listener() {
            public void onEvent(Object e) {
                onFinish((Event) e);
            }

            public void onFinish(Event event) {
                // The listener removes itself so that it runs only once per task.
                task.getOnFinishSignal().remove(this);
                progressState.setValue(ProgressState.FINISHED);
                if (task.getError() == null) {
                    recentSourceState.setValue("recent");
                    pickedUriState.setValue(task.getResultUri());
                }
            }
        });
        task.start();
    }

    public void setNavigationState(MutableLiveData<NavigationRequest> navigationState) {
        this.navigationState = navigationState;
    }

    public void setProgressState(MutableLiveData<ProgressState> progressState) {
        this.progressState = progressState;
    }

    public void setMessageState(MutableLiveData<MessageState> messageState) {
        this.messageState = messageState;
    }

    /**
     * Must be called only while a folder import is running, because it dereferences importTask.
     * Clearing the finish signal first keeps the finish listener from running after the cancel.
     */
    public void cancelImport() {
        AppLog.logTagged("ImportLandscapeController", "onImportCancel");
        progressState.setValue(new ProgressState(false));
        importTask.getOnFinishSignal().clear();
        importTask.cancelTask();
        importTask = null;
        importInProgress = false;
    }

    public LiveData<Uri> getPickedUri() {
        return pickedUriState;
    }

    public LiveData<String> getRecentSource() {
        return recentSourceState;
    }

    /**
     * Runs LandscapeDirImportHelper.collectLandscapes on the given tree URI and stores the copied
     * entries as the task result.
     */
    private static class ImportTask extends IOExecutorTask<List<LandscapeDirImportHelper.ImportData>> {

        private final Uri uri;
        private LandscapeDirImportHelper helper;

        public ImportTask(Uri uri) {
            this.uri = uri;
            helper = new LandscapeDirImportHelper();
        }

        @Override
        protected void doRun() {
            setResult(helper.collectLandscapes(uri));
        }

        /**
         * The helper flag stops its loops at the next file check, and cancel stops the task
         * itself.
         */
        public void cancelTask() {
            helper.cancel();
            cancel();
        }
    }
}
