/*
 * Test hooks that start Play Core update sessions through the fragment's AppUpdateController,
 * logging only the callback's error. Another hook opens the new-landscapes guide as if from a
 * notification.
 */
package yo.activity;

import com.google.android.play.core.install.model.AppUpdateType;

import rs.lib.AppLog;
import rs.lib.TaskError;
import rs.lib.core.BuildFlags;

import yo.activity.guide.GuideController;
import yo.activity.guide.NewLandscapesGuide;
import app.AppController;

public class UpdateTestController {
    private final MainFragment host;

    public UpdateTestController(MainFragment host) {
        this.host = host;
    }

    public void onStart() {
    }

    public void startUpdateTest() {
        // Requests a flexible update.
        requestUpdate(AppUpdateType.FLEXIBLE);
        if (BuildFlags.loggingEnabled) {

        }
        getHost().getThreadController().post(() -> {

        });
    }

    public void startFlexibleUpdateTest() {
        // Requests an immediate update with the same log-only callback.
        requestUpdate(AppUpdateType.IMMEDIATE);
    }

    private void requestUpdate(int updateType) {
        host.getAppUpdateController().startUpdateSession2(updateType, (TaskError error) -> AppLog.log("testAppUpdate(), callback, error=" + error));
    }

    public void showUpdateGuide() {
        GuideController manager = host.getGuideManager();
        NewLandscapesGuide guide = new NewLandscapesGuide(manager);
        guide.startImmediately = true;
        // Both flags are set before startGuide2, so the guide starts at once and is treated as
        // opened from a notification.
        guide.openedFromNotification = true;
        manager.startGuide2(guide);
    }

    private AppController getHost() {
        return host.getAppViewController();
    }
}
