/*
 * Handles an intent opened from a notification. It logs a "notifications" analytics event with the
 * intent's id. It then either asks for an app update, offers to open a landscape, or starts one
 * guide chosen by id. The handler holds its MainFragment until dispose and gets the
 * GuideController from it.
 */
package yo.activity;

import android.content.Intent;
import android.os.Bundle;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.util.ObjectUtils;

import yo.activity.guide.EggHuntWelcomeGuide;
import yo.activity.guide.GuideController;
import yo.activity.guide.PhotoLandscapeGuide;
import yo.activity.guide.SaleGuide;

public class NotificationHandler {
    private static String photoLandscapeId = "photoLandscape";
    private static String easterEggHuntId = "easterEggHunt";
    private static String saleId = "sale";
    private MainFragment host;

    public NotificationHandler(MainFragment host) {
        this.host = host;
    }

    public void dispose() {
        this.host = null;
    }

    public void handleIntent(Intent intent) {
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String id = intent.getStringExtra("id");
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        Engine.getInstance().firebaseAnalytics.logEvent("notifications", bundle);
        int minVersionCode = -1;
        try {
            // A missing or non-numeric "versionCode" extra is logged and leaves -1, which means
            // there is no version requirement.
            minVersionCode = Integer.parseInt(intent.getStringExtra("versionCode"));
        } catch (NumberFormatException e) {
            AppLog.logException(e);
        }
        // Example: a minimum of 500 with an installed version code of 480 shows only the update
        // dialog. A version code of 500 or higher goes on to the landscape or guide checks.
        boolean needUpdate = minVersionCode != -1 && DeviceInfo.getVersionCode(host.getActivity()) < minVersionCode;
        GuideController manager = this.host.getGuideManager();
        String landscape;
        if (needUpdate) {
            manager.showUpdateDialog(title);
        } else {
            landscape = intent.getStringExtra("landscape");
            // A landscape extra takes priority over the id. An id matching none of the three known
            // values does nothing beyond the analytics event.
            if (landscape != null) {
                manager.showOpenDialog(title, message, landscape);
            } else if (id != null) {
                if (ObjectUtils.equal(id, photoLandscapeId)) {
                    PhotoLandscapeGuide guide = new PhotoLandscapeGuide(manager);
                    guide.startImmediately = true;
                    guide.start();
                } else if (ObjectUtils.equal(id, saleId)) {
                    SaleGuide guide = new SaleGuide(manager);
                    guide.startImmediately = true;
                    guide.start();
                } else if (ObjectUtils.equal(id, easterEggHuntId)) {
                    EggHuntWelcomeGuide guide = new EggHuntWelcomeGuide(manager);
                    guide.startImmediately = true;
                    guide.start();
                }
            }

        }
    }

}
