/*
 * Offers, through a storage permission wizard, to move photo landscapes out of the old
 * shared-storage directory. needsStorageMigration allows the offer only on Android Q or newer,
 * with the guide enabled, the move not yet done, read permission granted and at least one .yla
 * file in that directory. launch starts the wizard in migration mode and stamps the time.
 * wizardListener records whether to show the offer again and, on an OK result, finishes the guide
 * and starts MoveLandscapesTask.
 */
package yo.activity.guide;

import android.content.Context;
import android.os.Build;

import java.io.File;

import rs.lib.android.util.DeviceInfo;
import rs.lib.core.event.Listener;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

import yo.host.StoragePermissionWizard;
import yo.host.settings.GmtCorrectionStore;
import yo.host.migration.MoveLandscapesTask;
import yo.skyeraser.core.PhotoLandscapeHelper;

public class MigrationWizardGuide extends TimedGuide {
    private StoragePermissionWizard wizard;

    public MigrationWizardGuide(GuideController guideController) {
        super(guideController);
    }

    public static boolean needsStorageMigration(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        if (!GmtCorrectionStore.storageMigrationGuide.isEnabled()) {
            return false;
        }
        if (GmtCorrectionStore.getBoolean("landscape_moved_to_storage", false)) {
            return false;
        }
        long now = TimeUtils.getNow();
        long lastCheckTime = GmtCorrectionStore.storageMigrationGuide.getLastTime();
        // A zero last time means the offer was never made; otherwise it waits until 86400000 has
        // passed on the getNow clock.
        if (!TimeUtils.isZero(lastCheckTime) && now - lastCheckTime < 86400000L) {
            return false;
        }
        if (!DeviceInfo.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE")) {
            return false;
        }
        PhotoLandscapeHelper helper = new PhotoLandscapeHelper(context);
        // Type 1 is the old shared-storage landscape directory.
        String storagePath = helper.getDirectoryPath(1);
        File photoStorageDir = new File(storagePath);
        // listFiles returns null if the directory is missing or unreadable, so both null and an
        // empty array mean there is nothing to migrate.
        File[] landscapes = photoStorageDir.listFiles((dir, name) -> name.endsWith(".yla"));
        if (landscapes == null || landscapes.length == 0) {
            // With no landscapes left, the guide disables itself permanently instead of rechecking
            // the directory on every call.
            GmtCorrectionStore.storageMigrationGuide.setEnabled(false);
            return false;
        }
        return true;
    }

    @Override
    protected void launch() {
        // launch must not run while a wizard from an earlier launch is still held; both the
        // listener and cancel clear the field.
        ObjectUtils.assertNull(this.wizard, "Wizard NOT null");
        this.wizard = new StoragePermissionWizard(controller.getGuideActivity(), controller.getGuideActivity().getStoragePermissionController());
        this.wizard.resultDispatcher.addOnce(this.wizardListener);
        this.wizard.start(StoragePermissionWizard.WizardMode.MIGRATION);
        GmtCorrectionStore.storageMigrationGuide.setLastTime(TimeUtils.getNow());
    }

    @Override
    protected void cancel() {
        super.cancel();
        if (this.cancelled && this.wizard != null) {
            // Only a guide that is actually cancelled drops its wizard. If the wizard still
            // reports a result, the listener sees cancelled and does not finish.
            this.wizard.cancel();
            this.wizard = null;
        }
    }

    private void startMove() {
        new MoveLandscapesTask().start();
    }

    private Listener<StoragePermissionWizard.WizardResult> wizardListener = new Listener<StoragePermissionWizard.WizardResult>() {

        @Override
        public void onEvent(StoragePermissionWizard.WizardResult result) {
            // isShowAgain is read before the field is cleared, because it comes from the wizard
            // that just reported.
            GmtCorrectionStore.storageMigrationGuide.setEnabled(MigrationWizardGuide.this.wizard.isShowAgain());
            MigrationWizardGuide.this.wizard = null;
            if (MigrationWizardGuide.this.cancelled) return;
            MigrationWizardGuide.this.finish();
            // The move starts only after an OK result and only if the guide was not cancelled,
            // since the return above skips this step.
            if (StoragePermissionWizard.WizardResult.OK == result) {
                MigrationWizardGuide.this.startMove();
            }
        }
    };
}
