/*
 * Offers an in-app flexible update as a timed guide. needsUpdate checks for API level 21 or
 * higher, a remotely flagged new release, and a release code that was not already offered. launch
 * starts the update session and, whatever the outcome, records the offered release code before
 * finishing.
 */
package yo.activity.guide;

import android.os.Build;

import rs.lib.AppLog;

import yo.host.FeatureFlags;
import yo.host.Host;
import yo.host.settings.GmtCorrectionStore;

/**
 * Flexible app update in Android API >= 21
 */

public class FlexibleAppUpdateGuide extends TimedGuide {

    public FlexibleAppUpdateGuide(GuideController guideController) {
        super(guideController);
    }

    public static boolean needsUpdate() {
        boolean apiLevelSupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (!apiLevelSupport)
            return false; // flexible update works for android >= 21

        FeatureFlags features = Host.getInstance().getPreferences();
        AppLog.log("FlexibleAppUpdateGuide.need(), remoteConfig.isNewReleaseAvailable()=" + features.isNewReleaseAvailable() + ", release_version_code=" + features.getLong("release_version_code"));
        if (!features.isNewReleaseAvailable())
            return false; // update not available

        long updateVersionCode = features.getLong("release_version_code");
        long lastOfferVersionCode = GmtCorrectionStore.AppUpdate.getLastOfferVersionCode();
        AppLog.log("FlexibleAppUpdateGuide.need(), lastOfferVersionCode=" + lastOfferVersionCode);
        // Comparing with the last offered code means each release is offered only once: if
        // release_version_code is 500 and 500 is stored, nothing is shown.
        if (lastOfferVersionCode == updateVersionCode)
            return false; // ignore the same release update

        return true;
    }

    @Override
    protected void launch() {
        controller.getGuideActivity().getAppUpdateController().startUpdateSession2(0, error -> {
            AppLog.log("FlexibleAppUpdateGuide.UpdateSessionCallback(), error=" + error + ", myIsCancelled=" + cancelled);
            // The code is stored even on error, so a failed or declined offer is not repeated for
            // the same release.
            GmtCorrectionStore.AppUpdate.setLastOfferVersionCode(Host.getInstance().getPreferences().getLong("release_version_code"));
            // finish is skipped when the guide was cancelled while the session ran.
            if (!cancelled)
                finish();
        });
    }
}
