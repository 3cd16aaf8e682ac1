/*
 * Decides whether the landscape showcase holds a group or landscape that is marked new but not yet
 * notified, and records that result for the notification flow. startWork waits for the host to
 * load. If the showcase repository is disabled, it succeeds at once; otherwise it hands the check
 * to an IO executor task whose doRun calls finish. finish logs the outcome as analytics events,
 * sets the pending-notification flag when something new exists, moves the next check time forward
 * and completes the future. The completer field links the load callback and finish, so it is
 * assigned before the IO task starts.
 */
package yo.host.worker;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.task.Task2;
import rs.lib.time.TimeUtils;

import yo.host.Host;
import yo.host.settings.GmtCorrectionStore;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;

public class CheckNewLandscapesWorker extends ListenableWorker {
    /**
     * Assigned inside the load callback and read by finish; it stays null on the disabled path,
     * which completes the future directly.
     */
    private CallbackToFutureAdapter.Completer<Result> completer;

    public static void enqueue(Context context) {
        AppLog.logTagged("CheckNewLandscapesWorker", "enqueue");
        WorkManager wm = WorkManager.getInstance(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckNewLandscapesWorker.class).build();
        // KEEP drops this request while another "show_whats_new" run is still enqueued or running,
        // so repeated calls never stack up duplicate checks.
        wm.beginUniqueWork("show_whats_new", ExistingWorkPolicy.KEEP, request).enqueue();
    }

    /**
     * Only assigned and started in startWork; nothing else in this class reads it.
     */
    private Task2 ioTask;

    public CheckNewLandscapesWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        AppLog.logTagged("CheckNewLandscapesWorker", "startWork");
        // The future completes only when completer.set is called, either directly on the disabled
        // path or later from finish; the returned worker serves as the future's debug tag.
        return CallbackToFutureAdapter.getFuture((completer) -> {
            Host.getInstance().requestLoad(() -> {
                if (!LandscapeShowcaseRepository.sIsEnabled) {
                    completer.set(Result.success());
                    return;
                }
                // Stored before the IO task is created so that finish, called from the task, finds
                // it set.
                this.completer = completer;
                ioTask = new IOExecutorTask() {
                    @Override
                    protected void doRun() {
                        CheckNewLandscapesWorker.this.finish();
                    }
                };
                ioTask.start();
            });
            return this;
        });
    }

    /**
     * Called from the IO task's doRun and relies on startWork having already assigned completer.
     */
    public void finish() {
        boolean check = hasNewLandscapes();
        Bundle params = new Bundle();
        params.putBoolean("have_new", check);
        Engine.getInstance().firebaseAnalytics.logEvent("new_landscapes_check", params);
        if (check) {
            // While this flag is true, CheckShowcaseVersionWorker.scheduleNewLandscapesCheck
            // returns early and enqueues no further checks.
            GmtCorrectionStore.putBoolean("new_landscapes_notification_pending", true);
            Engine.getInstance().firebaseAnalytics.logEvent("new_landscapes_notif_pending", null);
        }
        // Written whether or not anything new was found, so the next check falls due
        // newLandscapesCheckDelay after now; the showcase worker compares against this stored
        // time.
        GmtCorrectionStore.putLong("new_landscapes_check_gmt", TimeUtils.getNow() + GmtCorrectionStore.newLandscapesCheckDelay);
        completer.set(Result.success());
        AppLog.logTagged("CheckNewLandscapesWorker", "finished");
    }

    /**
     * Returns true if there is a new group or a new landscape that was not notified yet.
     */
    @WorkerThread
    private boolean hasNewLandscapes() {
        // Start time for the elapsed milliseconds logged at the end.
        long start = System.currentTimeMillis();

        YoRepository repo = YoRepository.geti();
        ShowcaseWithGroups showcase = repo.getShowcaseRepository().retrieveShowcase();
        boolean hasNew = false;
        LandscapeInfoCollection infos = LandscapeInfoCollection.geti();
        // Groups are scanned in order and the scan stops at the first hit. A group counts if it is
        // itself new and unnotified; otherwise each of its server landscapes is looked up in the
        // info collection. For example, with group 0 not new but its second landscape new and
        // unnotified, the result is true after two lookups. An empty group list gives false.
        for (int i = 0; i < showcase.groups.size(); i++) {
            GroupEntity group = showcase.groups.get(i);
            if (group.localInfo.isNew && !group.localInfo.isNotified) {
                hasNew = true;
                break;
            }

            for (int j = 0; j < group.serverInfo.landscapes.size(); j++) {
                // The numeric id is turned into its photo landscape URL, which is the key used for
                // the info collection; ids without an info entry are skipped.
                String key = LandscapeServer.resolvePhotoLandscapeUrl(Integer.toString(group.serverInfo.landscapes.get(j).id));
                LandscapeInfo info = infos.get(key);
                if (info != null && info.isNew() && !info.isNotified()) {
                    hasNew = true;
                    // Leaves only the inner loop; the hasNew test below then exits the outer one.
                    break;
                }
            }

            if (hasNew) {
                break;
            }
        }

        AppLog.logFormatted("CheckNewLandscapesWorker", "checkNewLandscapesAndGroups: hasNew=%b, %d ms", hasNew, System.currentTimeMillis() - start);
        return hasNew;
    }
}
