/*
 * Runs in-app updates through the Play Core AppUpdateManager on behalf of a MainFragment.
 * startUpdateSession2 asks for update info, then either fails the caller's callback at once or
 * starts the update flow. Starting the flow stores the pending type and info and registers
 * installListener. The flow's result later arrives through onUpdateResult, which unregisters the
 * listener, reports to the callback and clears the pending state. When a flexible update finishes
 * downloading, a snackbar offers a Restart that calls completeUpdate. resumeUpdate re-checks for a
 * finished download or an update already in progress. Start, success, failure and cancel are
 * logged as analytics events.
 */
package yo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.TaskError;
import rs.lib.locale.LocaleManager;

import app.R;

public class AppUpdateController {

    public interface UpdateCallback {
        void onResult(TaskError error);
    }

    private MainFragment host;
    /**
     * -1 means no flow is pending. It is set in startUpdateFlow2 and reset on a start failure or
     * in onUpdateResult.
     */
    private int pendingUpdateType = -1;
    private AppUpdateManager updateManager;
    private AppUpdateInfo updateInfo;
    /**
     * Set to null right after each call, so a stored callback fires at most once.
     */
    private UpdateCallback callback;
    /**
     * Acts only on DOWNLOADED, by offering a restart; every other install state is only logged.
     */
    private InstallStateUpdatedListener installListener = state -> {
        AppLog.log("AppUpdateController.onStateUpdate(), state.status=" + state.installStatus());

        if (state.installStatus() == InstallStatus.DOWNLOADING) {
        }

        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showRestartSnackbar();
        }
    };

    public AppUpdateController(MainFragment host) {
        this.host = host;
        updateManager = AppUpdateManagerFactory.create(Engine.getInstance().getContext());
    }

    public void dispose() {
        // Unregistering stops Play Core from calling into this controller. No method can be used
        // afterwards because updateManager is null.
        updateManager.unregisterListener(installListener);
        host = null;
        updateManager = null;
    }

    public void startUpdateSession2(int updateType, UpdateCallback callback) {
        AppLog.log("startUpdateSession(), updateType=" + updateType);
        this.callback = callback;
        // The check comes after the callback is stored, so on older devices the exception is
        // thrown and the callback is never called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new IllegalStateException("App update is only available starting from API 21");
        }

        // The listener runs asynchronously. A missing update or a disallowed type reports a
        // generic error and ends the session; anything else starts the flow.
        updateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                AppLog.log("AppUpdateController.onInfoTaskSuccess(), App update is not available, availability=" + info.updateAvailability());
                this.callback.onResult(new TaskError("error", LocaleManager.translate("Error")));
                this.callback = null;
            } else if (!info.isUpdateTypeAllowed(updateType)) {
                AppLog.logSevere("Update type is not allowed, updateType=" + updateType);
                this.callback.onResult(new TaskError("error", LocaleManager.translate("Error")));
                this.callback = null;
            } else {
                startUpdateFlow2(info, updateType);
            }
        });
    }

    private void startUpdateFlow2(AppUpdateInfo info, int updateType) {
        AppLog.log("startUpdateFlow(), updateType=" + updateType);
        Bundle bundle = new Bundle();
        Engine.getInstance().firebaseAnalytics.logEvent("app_update_start_flow", bundle);
        try {
            // Type and info are stored before starting, so onUpdateResult can retry a cancelled
            // immediate update with the same info.
            pendingUpdateType = updateType;
            updateInfo = info;
            FragmentActivity activity = host.getActivity();

            updateManager.registerListener(installListener);
            AppLog.log("Before startUpdateFlowForResult()");
            // Play Core opens the update screen on the host's activity for a result with request
            // code 18.
            updateManager.startUpdateFlowForResult(info, updateType, activity, 18);
        } catch (IntentSender.SendIntentException e) {
            AppLog.log("Exception...\n" + e);
            Crashlytics.logException(e);

            // A failed start undoes what the try block set up, so no pending type, info or
            // listener remains.
            updateManager.unregisterListener(installListener);
            if (callback != null) {
                callback.onResult(new TaskError("error", LocaleManager.translate("Error")));
            }
            callback = null;
            pendingUpdateType = -1;
            updateInfo = null;
        }
    }

    /**
     * Asks for the current update info. A finished download brings back the restart snackbar, and
     * a developer-triggered update in progress reopens the flow as IMMEDIATE.
     */
    public void resumeUpdate() {
        updateManager
            .getAppUpdateInfo()
            .addOnSuccessListener(
                appUpdateInfo -> {
                    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        showRestartSnackbar();
                    }
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        startUpdateFlow2(appUpdateInfo, AppUpdateType.IMMEDIATE);
                    }
                });
    }

    public void onUpdateResult(int resultCode) {
        AppLog.log("AppUpdateController.onUpdateComplete()");
        FragmentActivity activity = host.getActivity();

        updateManager.unregisterListener(installListener);
        // The pending values are copied to locals before being reset, because a cancelled
        // immediate update needs them to start again.
        int updateType = pendingUpdateType;
        AppUpdateInfo info = updateInfo;

        pendingUpdateType = -1;
        updateInfo = null;
        // The callback receives an error unless the result is RESULT_OK.
        if (callback != null) {
            callback.onResult(resultCode == Activity.RESULT_OK ? null : new TaskError("error", LocaleManager.translate("Error")));
        }
        callback = null;

        if (resultCode == Activity.RESULT_OK) {
            AppLog.log("ok");
            Toast.makeText(activity, "App update complete ok", Toast.LENGTH_LONG).show();
            Bundle bundle = new Bundle();
            Engine.getInstance().firebaseAnalytics.logEvent("app_update_success", bundle);
            return;
        }
        // Every result other than RESULT_OK falls through to the error toast below, including a
        // cancelled immediate update that is being restarted.
        if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
            AppLog.log("ActivityResult.RESULT_IN_APP_UPDATE_FAILED");
            Bundle bundle = new Bundle();
            Engine.getInstance().firebaseAnalytics.logEvent("app_update_failed", bundle);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            AppLog.log("Activity.RESULT_CANCELED");
            Bundle bundle = new Bundle();
            Engine.getInstance().firebaseAnalytics.logEvent("app_update_cancelled", bundle);
            if (updateType == AppUpdateType.IMMEDIATE) {
                // An immediate update was cancelled, start the flow again.
                startUpdateFlow2(info, updateType);
            }
        } else {
            AppLog.log("Unexpected resultCode=" + resultCode);
        }

        Toast.makeText(activity, "App update error, resultCode=" + resultCode, Toast.LENGTH_LONG).show();
    }

    private void showRestartSnackbar() {
        Snackbar snackbar =
            Snackbar.make(
                host.getActivity().findViewById(R.id.coordinatorLayout),
                LocaleManager.translate("YoWindow update has just been downloaded."),
                Snackbar.LENGTH_INDEFINITE);

        // The snackbar stays until the user acts because its length is indefinite; Restart
        // installs the download.
        snackbar.setAction(LocaleManager.translate("Restart").toUpperCase(), view -> updateManager.completeUpdate());
        snackbar.show();
    }

    /** Installs a downloaded flexible update: the app restarts into the new version. */
    public void completeUpdate() {
        updateManager.completeUpdate();
    }

    public void showUpdateDialog() {
        String title = LocaleManager.translate("Download new version!");
        String message = LocaleManager.translate("You need to update YoWindow");

        // The later setCancelable(false) overrides setCancelable(true), so the dialog cannot be
        // dismissed with back or an outside tap.
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
        builder.setMessage(message)
                .setCancelable(true)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(title)
                .setPositiveButton(LocaleManager.translate("Update"), null);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

        // The listener is set after show() because getButton returns the button only once the
        // dialog is shown. Setting it directly on the button also keeps the dialog open after a
        // click.
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        positive.setOnClickListener(v -> {
            host.openPlayStore();
        });
    }
}
