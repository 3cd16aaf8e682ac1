/*
 * Guides the user through granting storage access for landscapes. Outside debug builds, start
 * finishes OK at once when access already exists; otherwise it shows a dialog whose text depends
 * on the mode. The dialog's Next button launches the storage access intent through the
 * ActivityResultController, and the result listener either hands the returned URI to
 * LandscapeStorage and finishes OK, or shows the dialog again. Cancelling finishes CANCELLED, and
 * every outcome reaches subscribers through resultDispatcher. The host fragment is held weakly, so
 * the dialog can be shown only while the fragment is alive and attached to an activity.
 */
package yo.host;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import kotlin.NoWhenBranchMatchedException;

import java.lang.ref.WeakReference;

import rs.lib.AppLog;
import rs.lib.android.util.IntentFactory;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Listener;
import rs.lib.event.EventDispatcher;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;
import app.ActivityResultController;
import app.R;
import yo.host.startup.AppConfig;
import yo.host.ui.landscape.LandscapeStorage;

public final class StoragePermissionWizard {
    /**
     * Held weakly so the wizard does not keep the fragment alive; each use reads it again and may
     * get null.
     */
    private final WeakReference<Fragment> hostRef;
    private WizardMode mode;
    /**
     * Whether the wizard should be offered again later. It starts true, is set false on success,
     * and otherwise follows the Remind Me Later checkbox; callers read it through isShowAgain.
     */
    private boolean showAgain = true;
    private AlertDialog dialog;
    private final ActivityResultController resultController;
    private final Listener<ActivityResultController.ActivityResult> activityResultListener = new Listener<ActivityResultController.ActivityResult>() {
        @Override
        public void onEvent(ActivityResultController.ActivityResult activityResult) {
            handleResult(activityResult);
        }

        // A missing or failed result, or one without a URI, sends the user back to the dialog
        // instead of ending the wizard. The loop therefore continues until a URI arrives or the
        // dialog is cancelled.
        public void handleResult(ActivityResultController.ActivityResult activityResult) {
            boolean resultOk = false;
            if (activityResult != null && activityResult.ok) {
                resultOk = true;
            }
            if (!resultOk || activityResult.data == null || activityResult.data.getData() == null) {
                StoragePermissionWizard.this.showDialog();
                return;
            }
            LandscapeStorage landscapeController = Host.getInstance().getModel().getLandscapeStorage();
            landscapeController.initializeWithUri(activityResult.data.getData());
            StoragePermissionWizard.this.showAgain = false;
            StoragePermissionWizard.this.finish(WizardResult.OK);
        }
    };
    public final EventDispatcher<WizardResult> resultDispatcher = new EventDispatcher<>();

    public final void start(WizardMode wizardMode) {
        ObjectUtils.assertMainThread();
        AppLog.logFormattedIfDebug("StoragePermissionWizard", "start", new Object[0]);
        this.mode = wizardMode;
        AppConfig model = Host.getInstance().getModel();
        LandscapeStorage landscapeController = model.getLandscapeStorage();
        // In debug builds the access check is skipped and the dialog always appears.
        if (!BuildFlags.debugMode && landscapeController.hasAccess()) {
            AppLog.logTagged("StoragePermissionWizard", "start: permissions already available");
            this.showAgain = false;
            finish(WizardResult.OK);
            return;
        }
        showDialog();
    }

    private void showDialog() {
        String title = LocaleManager.translate("Storage");
        FragmentActivity activity = null;
        Fragment host = this.hostRef.get();
        if (host != null) {
            activity = host.getActivity();
        }
        // If there is no activity, the assertion fires, the dialog is not shown, and no result is
        // dispatched.
        ObjectUtils.assertNotNull(activity, "Activity null");
        if (activity != null) {
            StringBuilder buildMessage = buildMessage(this.mode);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(buildMessage);
            builder.setTitle(title);
            builder.setIcon(R.drawable.ic_baseline_save_alt_grey_24px);
            View contentView = View.inflate(activity, R.layout.alert_check_box, null);
            builder.setView(contentView);
            final CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.alert_checkbox);
            // The "Remind Me Later" checkbox appears only in MIGRATION mode.
            checkBox.setVisibility(this.mode == WizardMode.MIGRATION ? View.VISIBLE : View.GONE);
            // The checkbox is checked, labelled and wired only while showAgain is still true. When
            // the dialog is shown again with showAgain false, no listener is attached, so
            // showAgain stays false.
            if (this.showAgain) {
                checkBox.setChecked(true);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        StoragePermissionWizard.this.showAgain = checkBox.isChecked();
                    }
                });
                checkBox.setText(LocaleManager.translate("Remind Me Later"));
            }
            builder.setCancelable(true);
            // Next does not finish the wizard; the outcome arrives later through
            // activityResultListener.
            builder.setPositiveButton(LocaleManager.translate("Next"), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    StoragePermissionWizard.this.openAppSettings();
                }
            });
            // Only cancelling the dialog, for example with the back key since it is cancelable,
            // ends the wizard as CANCELLED; pressing Next does not.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    StoragePermissionWizard.this.cancel();
                }
            });
            this.dialog = builder.create();
            this.dialog.show();
        }
    }

    /**
     * Each mode's message joins translated sentences with single spaces, and every mode ends with
     * the same request to grant access at the next step. An unmatched mode throws.
     */
    private StringBuilder buildMessage(WizardMode wizardMode) {
        switch (wizardMode) {
            case SAVE_LANDSCAPE:
                return new StringBuilder().append(LocaleManager.translate("YoWindow needs an access to the Storage to save the landscape.")).append(" ").append(LocaleManager.translate("Please grant a permission to access the Storage at the next step."));
            case MIGRATION:
                return new StringBuilder().append(LocaleManager.translate("The landscapes, that you have made, could be lost.")).append(" ").append(LocaleManager.translate("YoWindow needs an access to the Storage to preserve the landscapes.")).append(" ").append(LocaleManager.translate("Please grant a permission to access the Storage at the next step."));
            case RESTORATION:
                return new StringBuilder().append(LocaleManager.translate("YoWindow needs an access to the Storage to restore the landscapes.")).append(" ").append(LocaleManager.translate("Please grant a permission to access the Storage at the next step."));
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    private void openAppSettings() {
        // The listener is added with addOnce just before the launch, so it is tied to the result
        // of this launch.
        this.resultController.onResult.addOnce(this.activityResultListener);
        Intent intent = IntentFactory.createStorageAccessIntent();
        Fragment host = this.hostRef.get();
        this.resultController.startForResult(host, intent);
    }

    /**
     * Cancels the dialog created by showDialog and reports CANCELLED, so it expects a dialog to
     * have been shown first.
     */
    public final void cancel() {
        AppLog.logFormattedIfDebug("StoragePermissionWizard", "cancel", new Object[0]);
        this.dialog.cancel();
        finish(WizardResult.CANCELLED);
    }

    private void finish(WizardResult wizardResult) {
        AppLog.logFormattedIfDebug("StoragePermissionWizard", "finish: showAgain=%b, result=%s", Boolean.valueOf(this.showAgain), wizardResult);
        this.resultDispatcher.dispatch(wizardResult);
    }

    public final boolean isShowAgain() {
        return this.showAgain;
    }

    public StoragePermissionWizard(Fragment host, ActivityResultController resultController) {
        this.hostRef = new WeakReference<>(host);
        this.resultController = resultController;
    }

    public enum WizardMode {
        SAVE_LANDSCAPE(1),
        MIGRATION(2),
        RESTORATION(3);
        
        private final int value;

        private WizardMode(int value) {
            this.value = value;
        }
    }

    public enum WizardResult {
        OK(1),
        CANCELLED(2);
        
        private final int value;

        private WizardResult(int value) {
            this.value = value;
        }
    }
}
