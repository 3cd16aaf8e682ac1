/*
 * Runs the background-location permission flow and ends it in an integer result code.
 * requestBackgroundLocation takes one of three paths: it sends a blocked permission to a settings
 * dialog, accepts a permission already held at once, or otherwise shows a rationale dialog. That
 * dialog's Next button passes fine and background location to the host's requester, whose callback
 * reports a grant or falls back to the settings dialog. Every path ends in setResult, which stores
 * the code and fires resultSignal with a null payload, so listeners must read the outcome through
 * getResult. Both dialogs begin their text with the string given to setMessage, so it is set
 * before requesting.
 */
package yo.host;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import rs.lib.android.util.DeviceInfo;
import rs.lib.event.EventDispatcher;
import rs.lib.locale.LocaleManager;

import app.PermissionCallback;
import app.PermissionRequester;
import app.R;

public class BackgroundLocationPermission {

    private final PermissionRequester host;
    private final int requestCode;
    private String message;
    public EventDispatcher resultSignal = new EventDispatcher();
    /**
     * Public so callers can read the checkbox state after the flow; it changes only through the
     * rationale dialog's checkbox, which is shown only when remindEnabled is set.
     */
    public boolean remindLater = true;
    private boolean resolved = false;
    private boolean remindEnabled = false;
    /**
     * 0 until setResult runs. It becomes 1 when background location is held, 2 after an empty
     * permission result or a Skip tap, and 3 when a dialog is cancelled or the settings screen is
     * opened.
     */
    private int result = 0;

    public BackgroundLocationPermission(PermissionRequester host, int requestCode) {
        this.host = host;
        this.requestCode = requestCode;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public void requestBackgroundLocation() {
        // already denied? forward to settings.
        if (DeviceInfo.isPermissionBlocked(this.getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            // When DeviceInfo reports the permission blocked, no system prompt is attempted and
            // the user is sent straight to the settings dialog.
            showSettingsDialog(this.getActivity());
        } else if (DeviceInfo.hasPermission(this.getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            // Already fine? Let's go.
            this.setResult(1);
        } else {
            // The callback reads resultsArray[1], which matches the background permission's place
            // in this array, so the order of these two entries must stay as it is.
            this.showRationaleDialog(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            }, new PermissionCallback() {
                @Override
                public void onPermissionResult(int[] resultsArray) {
                    // An empty results array is how Android reports an interrupted permission
                    // request; it is recorded here as code 2.
                    if (resultsArray.length == 0) {
                        // canceled
                        BackgroundLocationPermission.this.setResult(2);
                    } else if (resultsArray[1] == PackageManager.PERMISSION_GRANTED) {
                        // ok
                        BackgroundLocationPermission.this.setResult(1);
                    } else {
                        // user checked never ask again?
                        showSettingsDialog(BackgroundLocationPermission.this.getActivity());
                    }
                }
            });
        }
    }

    public void onResume() {
    }

    /** The asker no longer waits: no result is delivered after this. */
    public void cancel() {
        // After this a later setResult still updates result, but the dispatch reaches no listener.
        this.resultSignal.removeAll();
    }

    private void setResult(int result) {
        this.resolved = true;
        this.result = result;
        // The payload is null, so a listener learns the outcome only through getResult.
        this.resultSignal.dispatch(null);
    }

    private void showRationaleDialog(final String[] permissionArray, final PermissionCallback callback) {
        View alertView = View.inflate(this.getActivity(), R.layout.alert_check_box, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        String title = LocaleManager.translate("Location permission required");
        builder.setMessage(this.message + " " + LocaleManager.translate("To grant location access, choose \"Allow all the time\" at the next step."));
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.ic_near_me_grey_24dp);
        builder.setView(alertView);

        CheckBox checkBox = (CheckBox) alertView.findViewById(R.id.alert_checkbox);
        // The inflated layout always contains the checkbox; with reminders off it is hidden and
        // remindLater keeps whatever value it had.
        checkBox.setVisibility(this.remindEnabled ? View.VISIBLE : View.GONE);
        if (this.remindEnabled) {
            checkBox.setChecked(true);
            checkBox.setOnCheckedChangeListener((CompoundButton button, boolean isChecked) -> {
                this.remindLater = checkBox.isChecked();
            });
            checkBox.setText(LocaleManager.translate("Remind Me Later"));
        }

        // Next only forwards to the host; the outcome arrives later through the callback passed
        // in, not here.
        builder.setPositiveButton(LocaleManager.translate("Next"), (DialogInterface dialog, int which) -> {
            this.host.requestPermissions(this.requestCode, permissionArray, callback);
        });
        // Because the dialog is cancelable, a back press or an outside tap ends the flow as code 3
        // without asking the system.
        builder.setOnCancelListener((DialogInterface dialog) -> {
            // Canceled
            setResult(3);
        });
        builder.create().show();
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private void showSettingsDialog(final Activity activity) {
        String title = LocaleManager.translate("Location permission required");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(this.message + " " + LocaleManager.translate("Enable location access in YoWindow system settings."));
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_near_me_grey_24dp);
        builder.setCancelable(true);
        builder.setNegativeButton(LocaleManager.translate("Skip"), (DialogInterface dialogInterface, int buttonId) -> {
            this.setResult(2);
        });
        // The settings screen cannot report what the user changes there, so the flow resolves to 3
        // right after the intent is launched.
        builder.setPositiveButton(LocaleManager.format("Open {0}", LocaleManager.getOptionsLabel()), (DialogInterface dialogInterface, int buttonId) -> {
            activity.startActivity(DeviceInfo.createAppSettingsIntent(activity));
            BackgroundLocationPermission.this.setResult(3);
        });
        builder.setOnCancelListener((DialogInterface dialog) -> {
            // Canceled
            this.setResult(3);
        });

        builder.create().show();
    }

    /**
     * The host's activity is looked up on each call rather than kept in a field.
     */
    private Activity getActivity() {
        return this.host.getActivity();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRemindEnabled(boolean flag) {
        this.remindEnabled = flag;
    }

    public int getResult() {
        return this.result;
    }
}
