/*
 * Decides when to ask for background location access and shows that request as a timed guide.
 * needsBackgroundLocationGuide is the gate: it needs Android Q or newer, a missing permission, the
 * guide still enabled, a pause since the last showing, geo location turned on and a widget or
 * wallpaper running. launch builds a BackgroundLocationPermission dialog, starts the request and
 * stamps the show time. dialogListener stores whether to remind again and finishes the guide.
 * cancel tears the dialog down if the guide is cancelled first.
 */
package yo.activity.guide;

import android.app.Activity;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import rs.lib.core.event.Listener;
import rs.lib.locale.LocaleManager;
import rs.lib.time.TimeUtils;

import yo.host.BackgroundLocationPermission;
import yo.host.Host;
import yo.host.settings.GmtCorrectionStore;

public class BackgroundLocationGuide extends TimedGuide {
    private BackgroundLocationPermission backgroundLocationDialog;

    public BackgroundLocationGuide(GuideController guideController) {
        super(guideController);
    }

    public static boolean needsBackgroundLocationGuide(Activity context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        // Once the permission is granted, the stored show time is reset to zero, so if it is later
        // revoked the next check skips the waiting period.
        if (ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0) {
            GmtCorrectionStore.backgroundLocationGuide.setLastTime(0);
            return false;
        }
        if (!GmtCorrectionStore.backgroundLocationGuide.isEnabled()) {
            return false;
        }
        long now = TimeUtils.getNow();
        long lastCheckTime = GmtCorrectionStore.backgroundLocationGuide.getLastTime();
        // A zero last time means the guide was never shown; otherwise it waits until 172800000 has
        // passed on the getNow clock since launch last stamped the time.
        if (!TimeUtils.isZero(lastCheckTime) && now - lastCheckTime < 172800000L) {
            return false;
        }
        boolean widgetIsActive = !Host.getInstance().getWidget().getControllers().isEmpty();
        boolean wallpaperIsActive = Host.getInstance().isWallpaperActive();
        // Without geo location, or with neither a widget nor the wallpaper active, nothing would
        // use background location, so no guide is shown.
        if (!Host.getInstance().getModel().getLocationManager().isGeoLocationEnabled() || !widgetIsActive && !wallpaperIsActive) {
            return false;
        }

        return true;
    }

    @Override
    protected void launch() {
        this.backgroundLocationDialog = new BackgroundLocationPermission(controller.getGuideActivity().getLocationPermissionController(), 2);
        boolean widgetIsActive = !Host.getInstance().getWidget().getControllers().isEmpty();
        boolean wallpaperIsActive = Host.getInstance().isWallpaperActive();
        String message;
        // Widgets take precedence over the wallpaper when both are active; the throw is reached
        // only if neither is active by the time launch runs.
        if (widgetIsActive) {
            message = LocaleManager.translate("YoWindow widgets are not able to display your current location.");
        } else if (wallpaperIsActive) {
            message = LocaleManager.translate("YoWindow Wallpaper is not able to display your current location.");
        } else {
            throw new IllegalStateException("no wallpaper or widgets found");
        }
        this.backgroundLocationDialog.setMessage(message);
        this.backgroundLocationDialog.setRemindEnabled(true);
        // Because the listener is added with addOnce, it is dropped after the first result.
        this.backgroundLocationDialog.resultSignal.addOnce(this.dialogListener);
        this.backgroundLocationDialog.requestBackgroundLocation();
        long now = TimeUtils.getNow();
        GmtCorrectionStore.backgroundLocationGuide.setLastTime(now);
    }

    @Override
    protected void cancel() {
        super.cancel();
        if (this.cancelled && this.backgroundLocationDialog != null) {
            this.backgroundLocationDialog.cancel();
            this.backgroundLocationDialog = null;
        }
    }

    private Listener dialogListener = new Listener() {
        @Override
        public void onEvent(Object object) {
            // The guide stays enabled only if the user chose remind later; any other answer turns
            // it off for good.
            GmtCorrectionStore.backgroundLocationGuide.setEnabled(BackgroundLocationGuide.this.backgroundLocationDialog.remindLater);
            BackgroundLocationGuide.this.backgroundLocationDialog = null;
            // The dialog field is cleared even when the guide was cancelled, but finish runs only
            // for a guide that is still live.
            if (BackgroundLocationGuide.this.cancelled) return;
            BackgroundLocationGuide.this.finish();
        }
    };
}
